/*
 * Drives the account screens under Robolectric against the app's Firebase auth and database, and
 * checks started intents, toasts, field errors and stored records. The @Before hook signs out
 * before every test. Names come from unique because accounts and database contents last for the
 * whole run. Forms are filled through Host's type and click, which idle the main looper so
 * callbacks have run before the asserts. Google sign-in is simulated by building a picked account
 * and delivering it as the picker's activity result.
 */
package com.application.simeon.tap4fun;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.application.simeon.tap4fun.activities.MainActivity;
import com.application.simeon.tap4fun.activities.MenuActivity;
import com.application.simeon.tap4fun.activities.SignInActivity;
import com.application.simeon.tap4fun.activities.SignUpActivity;
import com.application.simeon.tap4fun.activities.UserDataActivity;
import com.application.simeon.tap4fun.utilities.CheckInputData;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;
import java.util.Map;

import static com.application.simeon.tap4fun.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign up, sign in (email and Google), forgot password, user data, change password and sign out.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * getInstance gives the default auth object, the same one the activities use, so the tests
     * read and change the session the screens see.
     */
    private final FirebaseAuth auth = FirebaseAuth.getInstance();

    @Before
    public void signedOut() {
        // Without this, a user left signed in by an earlier test could make a refused sign-in look
        // successful or open the menu.
        auth.signOut();
    }

    /**
     * Compares started screens by class name; the intent passed in must not be null, or this
     * throws.
     */
    private static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /**
     * Types the four strings exactly as given and submits; click idles, so sign-up's callbacks
     * have run when this returns.
     */
    private SignUpActivity fillSignUp(String name, String email, String password, String passwordAgain) {
        SignUpActivity signUp = start(SignUpActivity.class);
        type(signUp, R.id.et_username, name);
        type(signUp, R.id.et_email, email);
        type(signUp, R.id.et_password, password);
        type(signUp, R.id.et_password_again, passwordAgain);
        click(signUp, R.id.submit_btn);
        return signUp;
    }

    /**
     * Same pattern for the sign-in form; the outcome is read afterwards from toasts, nextStarted
     * and the current user.
     */
    private SignInActivity signIn(String email, String password) {
        SignInActivity signIn = start(SignInActivity.class);
        type(signIn, R.id.et_email, email);
        type(signIn, R.id.et_password, password);
        click(signIn, R.id.submit_btn);
        return signIn;
    }

    @Test
    public void signUpWritesTheRecordSendsTheMailAndOpensSignIn() {
        String name = unique("ann");
        // The address is padded with spaces, and the asserts below expect the unpadded form in the
        // toast and in the record, so sign-up must trim it.
        fillSignUp(name, " " + name + "@example.com ", "secret1", "secret1");

        // Sign-up ends on the sign-in screen with nobody signed in, so a new account must verify
        // before it can use the menu.
        assertEquals(SignInActivity.class.getName(), className(nextStarted()));
        assertNull(auth.getCurrentUser());
        assertTrue(toast().endsWith(name + "@example.com"));
        // usernames is one comma-terminated string, and endsWith shows the new name was appended
        // last as name plus comma.
        assertTrue(((String) read("usernames")).endsWith(name + ","));

        // Signing in through auth directly skips the app's verification check, so the user and
        // record can be read while isEmailVerified is still false.
        auth.signInWithEmailAndPassword(name + "@example.com", "secret1");
        idle();
        FirebaseUser user = auth.getCurrentUser();
        assertFalse(user.isEmailVerified());
        assertEquals(name, user.getDisplayName());
        @SuppressWarnings("unchecked")
        Map<String, Object> record = (Map<String, Object>) read("users/" + user.getUid());
        assertEquals(name, record.get("name"));
        assertEquals(name + "@example.com", record.get("email"));
        // A new record starts with the three default items and the Yellow effect, both bought and
        // selected, each list comma-terminated; money and both scores read back as Long zero.
        assertEquals("Deer,Snowflake,Christmas Tree,", record.get("bought_items"));
        assertEquals("Deer,Snowflake,Christmas Tree,", record.get("selected_items"));
        assertEquals("Yellow,", record.get("bought_click_effects"));
        assertEquals("Yellow,", record.get("selected_click_effects"));
        assertEquals(0L, record.get("money"));
        assertEquals(0L, record.get("highscore_classic"));
        assertEquals(0L, record.get("highscore_swap"));
    }

    @Test
    public void signUpRefusesATakenNameAnAddressInUseAndAMalformedAddress() {
        String name = unique("bob");
        fillSignUp(name, name + "@example.com", "secret1", "secret1");
        // Drains the sign-in screen this first sign-up opened, so the later
        // assertNull(nextStarted()) checks only the refused attempts.
        nextStarted();

        // Same name with a new address is refused with the duplicate-name message, and no screen
        // opens.
        fillSignUp(name, unique("other") + "@example.com", "secret1", "secret1");
        assertEquals(string(R.string.duplicate_username), toast());
        assertNull(nextStarted());

        // New name with an address that already has an account gets its own message.
        fillSignUp(unique("carl"), name + "@example.com", "secret1", "secret1");
        assertEquals(string(R.string.exist_email), toast());

        // Passes CheckInputData, but has no top-level domain
        fillSignUp(unique("dan"), "dan@example", "secret1", "secret1");
        assertEquals(string(R.string.malformed_email), toast());
        assertNull(nextStarted());
    }

    /**
     * Each check sets the error of the first rule that fails on the field passed in, so the order
     * of the asserts shows which rule wins for each input.
     */
    @Test
    public void checkInputDataSetsTheErrorOfTheFirstBrokenRule() {
        Activity context = start(SignUpActivity.class);
        EditText field = new EditText(context);
        EditText again = new EditText(context);

        assertFalse(CheckInputData.checkUsername(context, "", field));
        assertEquals(string(R.string.field_cannot_be_blank), field.getError().toString());
        // abc fails on length before the character rule is reached, and ab cd is long enough, so
        // its space trips the character rule.
        assertFalse(CheckInputData.checkUsername(context, "abc", field));
        assertEquals(string(R.string.username_must_have_at_least), field.getError().toString());
        assertFalse(CheckInputData.checkUsername(context, "ab cd", field));
        assertEquals(string(R.string.username_can_only_contain), field.getError().toString());
        assertTrue(CheckInputData.checkUsername(context, "ab_c1", field));

        // An upper-case letter after the @ fails the address check, while the dot and hyphen
        // before it pass.
        assertFalse(CheckInputData.checkEmail(context, "a@Example.com", field));
        assertEquals(string(R.string.email_is_invalid), field.getError().toString());
        assertTrue(CheckInputData.checkEmail(context, "a.b-c@example.com", field));

        // Password errors land on different fields: blank repeat and mismatch on the second field,
        // characters and length on the first.
        assertFalse(CheckInputData.checkPassword(context, "secret1", field, "", again));
        assertEquals(string(R.string.field_cannot_be_blank), again.getError().toString());
        assertFalse(CheckInputData.checkPassword(context, "sec ret1", field, "sec ret1", again));
        assertEquals(string(R.string.password_can_only_contain), field.getError().toString());
        assertFalse(CheckInputData.checkPassword(context, "12345", field, "12345", again));
        assertEquals(string(R.string.password_must_have_at_least), field.getError().toString());
        assertFalse(CheckInputData.checkPassword(context, "secret1", field, "secret2", again));
        assertEquals(string(R.string.passwords_must_be_equal), again.getError().toString());
        assertTrue(CheckInputData.checkPassword(context, "secret1", field, "secret1", again));
    }

    @Test
    public void verifiedSignInFillsTheNameStoresTheLocaleAndOpensTheMenu() {
        String name = unique("eve");
        String email = name + "@example.com";
        // An account without a display name, as one made outside this app
        auth.createUserWithEmailAndPassword(email, "secret1");
        // idle lets the create task finish, so getCurrentUser returns the new account.
        idle();
        FirebaseUser user = auth.getCurrentUser();
        // Only the name node is written; the assert below expects sign-in to copy this stored name
        // into the empty display name.
        write("users/" + user.getUid() + "/name", name);
        user.sendEmailVerification();
        // Applying the mailed code before signing out lets the form sign-in pass the
        // verified-address check.
        verifyLastMail();
        auth.signOut();

        signIn(email, "secret1");

        assertEquals(string(R.string.successfully_signed_in), toast());
        assertEquals(MenuActivity.class.getName(), className(nextStarted()));
        assertEquals(user, auth.getCurrentUser());
        assertEquals(name, user.getDisplayName());
        // The expected locale is derived the same way, from the display country of the app's
        // configured locale, so no country is hard-coded.
        assertEquals(RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.getDisplayCountry(),
                read("users/" + user.getUid() + "/locale"));
    }

    @Test
    public void unverifiedWrongAndBlankSignInsDoNotOpenTheMenu() {
        String name = unique("fay");
        fillSignUp(name, name + "@example.com", "secret1", "secret1");
        nextStarted();
        // Counts FirebaseAuth log lines first; one more after the attempt shows that an unverified
        // sign-in sends a new verification mail.
        int mails = ShadowLog.getLogsForTag("FirebaseAuth").size();

        signIn(name + "@example.com", "secret1");
        assertEquals(string(R.string.your_email_is_not_verified), toast());
        // The unverified user is signed out again and left with no current user.
        assertNull(auth.getCurrentUser());
        assertEquals(mails + 1, ShadowLog.getLogsForTag("FirebaseAuth").size());
        assertNull(nextStarted());

        // Verifying now separates the wrong-password case from the unverified one.
        verifyLastMail();
        signIn(name + "@example.com", "wrong12");
        assertEquals(string(R.string.unsuccessful_login), toast());
        assertNull(auth.getCurrentUser());

        // A blank password is stopped before any request: the unchanged toast count, no started
        // screen and no user show that nothing was sent.
        int toasts = ShadowToast.shownToastCount();
        signIn(name + "@example.com", "  ");
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertNull(nextStarted());
        assertNull(auth.getCurrentUser());
    }

    @Test
    public void forgotPasswordNeedsAnAddressAndSendsTheMail() {
        String name = unique("gus");
        fillSignUp(name, name + "@example.com", "secret1", "secret1");

        // The email field starts empty, so the first click flags that field and sends nothing.
        SignInActivity signIn = start(SignInActivity.class);
        click(signIn, R.id.tv_forgot_password);
        assertEquals(string(R.string.first_write_your_email), ((EditText) signIn.findViewById(R.id.et_email)).getError().toString());

        type(signIn, R.id.et_email, name + "@example.com");
        click(signIn, R.id.tv_forgot_password);
        assertEquals(string(R.string.we_have_sent_you_instructions_to_reset_your_password), toast());
        // The sent mail shows only as a FirebaseAuth log line that names the address.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAuth").stream().anyMatch(log -> log.msg.equals("Password reset mail to " + name + "@example.com")));

        // An address with no account gets the failure toast instead.
        type(signIn, R.id.et_email, unique("nobody") + "@example.com");
        click(signIn, R.id.tv_forgot_password);
        assertEquals(string(R.string.failed_to_send_reset_email), toast());
    }

    /** What Play services' account picker hands back: the account, with a JWT as its ID token. */
    private static Intent pickedAccount(String sub, String givenName) throws Exception {
        // The token has three dot-separated parts; the middle one is URL-safe, unpadded Base64 of
        // a JSON payload whose sub and email come from the sub argument.
        String payload = "{\"sub\":\"" + sub + "\",\"email\":\"" + sub + "@gmail.com\"}";
        String token = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes()) + ".sig";
        // expirationTime is in seconds since the epoch, one hour ahead, and givenName is left out
        // of the JSON when null to model an account without one.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"" + sub + "\",\"tokenId\":\"" + token
                + "\",\"email\":\"" + sub + "@gmail.com\"" + (givenName == null ? "" : ",\"givenName\":\"" + givenName + "\"")
                + ",\"expirationTime\":" + (System.currentTimeMillis() / 1000 + 3600)
                + ",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"" + sub + "\"}");
        // The account goes into the result intent under the extra key that the test delivers back
        // as the picker's answer.
        return new Intent().putExtra("googleSignInAccount", account);
    }

    private SignInActivity signInWithGoogle(Intent result) {
        SignInActivity signIn = start(SignInActivity.class);
        // SignInButton hands the clicks of the button it holds to its listener
        ((ViewGroup) signIn.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        // Keeps the intent the click launched, so the result can be delivered against that same
        // request.
        Intent picker = shadowOf(signIn).getNextStartedActivityForResult().intent;
        // Discards the next started intent, so later nextStarted calls see what the sign-in itself
        // opens.
        nextStarted();
        // Delivers the prepared intent as a RESULT_OK answer; idle then runs the auth and database
        // callbacks it sets off.
        shadowOf(signIn).receiveResult(picker, Activity.RESULT_OK, result);
        idle();
        return signIn;
    }

    @Test
    public void googleSignInGivesANewAccountAUniqueNameAndARecord() throws Exception {
        String given = unique("John");
        String taken = given.toLowerCase();
        // The lower-cased given name is appended to usernames first, so the new account must take
        // it with a 1 added: if given is John5ab, taken is john5ab and the display name is
        // john5ab1.
        write("usernames", read("usernames") + taken + ",");

        signInWithGoogle(pickedAccount(unique("sub"), given));

        FirebaseUser user = auth.getCurrentUser();
        assertEquals(MenuActivity.class.getName(), className(nextStarted()));
        assertEquals(taken + "1", user.getDisplayName());
        assertEquals(taken + "1", read("users/" + user.getUid() + "/name"));
        assertEquals(0L, read("users/" + user.getUid() + "/money"));
        // Both names close the usernames string in order, so the suffixed name was appended after
        // the seeded one.
        assertTrue(((String) read("usernames")).endsWith(taken + "," + taken + "1,"));
    }

    @Test
    public void googleSignInOfAReturningAccountKeepsItsRecord() throws Exception {
        String sub = unique("sub");
        // The Cyrillic given name is expected to produce a display name that starts with ivan, as
        // the next assert checks.
        signInWithGoogle(pickedAccount(sub, "Иван"));
        FirebaseUser user = auth.getCurrentUser();
        assertTrue(user.getDisplayName().startsWith("ivan"));
        // Money 7 marks the record; the second sign-in with the same sub must leave it and the
        // usernames string unchanged.
        write("users/" + user.getUid() + "/money", 7);
        auth.signOut();
        // Drains the menu opened by the first sign-in before the second one starts.
        nextStarted();
        String usernames = (String) read("usernames");

        signInWithGoogle(pickedAccount(sub, "Иван"));
        assertEquals(user, auth.getCurrentUser());
        assertEquals(MenuActivity.class.getName(), className(nextStarted()));
        assertEquals(7L, read("users/" + user.getUid() + "/money"));
        assertEquals(usernames, read("usernames"));
    }

    @Test
    public void googleSignInOfAnAccountWithoutAGivenNameSignsIn() throws Exception {
        // givenName is left out of the account JSON; the test only requires the success toast and
        // a signed-in user.
        signInWithGoogle(pickedAccount(unique("sub"), null));
        assertEquals(string(R.string.successfully_signed_in), toast());
        assertNotNull(auth.getCurrentUser());
    }

    @Test
    public void googleSignInWithAnUnreadableTokenFails() throws Exception {
        Intent result = pickedAccount(unique("sub"), "Kim");
        GoogleSignInAccount account = result.getParcelableExtra("googleSignInAccount");
        // Keeps the id of a valid picked account but sets the token to a string that is not three
        // Base64 parts, so it can't be read as a token.
        Intent broken = new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(
                "{\"id\":\"1\",\"tokenId\":\"not a token\",\"expirationTime\":" + (System.currentTimeMillis() / 1000 + 3600)
                        + ",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"" + account.getId() + "\"}"));

        signInWithGoogle(broken);
        assertEquals(string(R.string.authentication_failed), toast());
        assertNull(auth.getCurrentUser());
        assertNull(nextStarted());
    }

    @Test
    public void userDataShowsTheAccountAndChangesThePassword() {
        String name = unique("hal");
        // signedInUser goes through the real sign-up, so the record holds the defaults; only
        // highscore_swap is overwritten to show a non-zero score.
        FirebaseUser user = signedInUser(name);
        write("users/" + user.getUid() + "/highscore_swap", 12);

        UserDataActivity userData = start(UserDataActivity.class);
        // Each row is the label resource, a colon and a line break, then the value.
        assertEquals(string(R.string.email) + ":\n" + name + "@example.com", text(userData, R.id.tv_email));
        assertEquals(string(R.string.username) + ":\n" + name, text(userData, R.id.tv_username));
        assertEquals(string(R.string.highscore_classic) + ":\n0", text(userData, R.id.tv_highscore_classic));
        assertEquals(string(R.string.highscore_swap) + ":\n12", text(userData, R.id.tv_highscore_swap));

        // Opens the change-password form; its three fields exist only after this click.
        click(userData, R.id.tv_change_password);
        type(userData, R.id.et_old_password, "wrong12");
        type(userData, R.id.et_change_password, "newpass1");
        type(userData, R.id.et_change_password_again, "newpass1");
        click(userData, R.id.submit_btn);
        assertEquals(string(R.string.wrong_old_password), toast());
        // A wrong old password clears only that field and keeps the new ones, so the retry below
        // retypes just the old password.
        assertEquals("", text(userData, R.id.et_old_password));
        assertEquals("newpass1", text(userData, R.id.et_change_password));

        type(userData, R.id.et_old_password, "secret1");
        click(userData, R.id.submit_btn);
        assertEquals(string(R.string.password_successfully_changed), toast());
        // Success closes the form and removes its fields from the view tree.
        assertNull(userData.findViewById(R.id.et_old_password));
        auth.signOut();
        // A direct sign-in with the new password shows the change reached the account.
        assertTrue(auth.signInWithEmailAndPassword(name + "@example.com", "newpass1").isSuccessful());
    }

    @Test
    public void leavingWhileThePasswordChangesStillShowsTheOutcome() {
        signedInUser(unique("kit"));
        // Built with Robolectric directly instead of start, so the controller is kept to drive the
        // lifecycle.
        ActivityController<UserDataActivity> screen = Robolectric.buildActivity(UserDataActivity.class).setup();
        idle();
        UserDataActivity userData = screen.get();
        click(userData, R.id.tv_change_password);
        type(userData, R.id.et_old_password, "secret1");
        type(userData, R.id.et_change_password, "newpass1");
        type(userData, R.id.et_change_password_again, "newpass1");

        // No idle after the click, so the old-password check is still pending while the screen is
        // torn down.
        userData.findViewById(R.id.submit_btn).performClick();
        screen.pause().stop().destroy();
        idle();
        // Leaving empties the form, which the change reads again once the old password is checked
        assertEquals(string(R.string.please_try_again), toast());
    }

    @Test
    public void changePasswordTogglesTheSameFormAfterTheNetworkCheck() {
        signedInUser(unique("ida"));
        UserDataActivity userData = start(UserDataActivity.class);

        click(userData, R.id.tv_change_password);
        assertNotNull(userData.findViewById(R.id.et_old_password));
        // What the network check does every 5 seconds
        userData.updateUi();
        // The second click closes the form opened before updateUi, so the refresh must keep the
        // form's open state.
        click(userData, R.id.tv_change_password);
        assertNull(userData.findViewById(R.id.et_old_password));
    }

    @Test
    public void signOutOpensTheMainScreenSignedOut() {
        signedInUser(unique("jo"));
        MenuActivity menu = start(MenuActivity.class);

        // Sign-out clears the current user and returns to MainActivity.
        click(menu, R.id.sign_out_label);
        assertNull(auth.getCurrentUser());
        assertEquals(MainActivity.class.getName(), className(nextStarted()));
    }
}
