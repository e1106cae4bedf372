/*
 * Signs a player in by email and password or through Google Sign-In backed by Firebase
 * Authentication, then opens MenuActivity. Each button first checks the connection fragment. A
 * Google sign-in either reuses the cached account or launches the account picker, whose result
 * comes back through onActivityResult and handleSignInResult into firebaseAuthWithGoogle. A
 * first-time Google user gets a unique transliterated username and a default record under
 * users/<uid>, and the name is appended to the shared comma-separated usernames list. The fields
 * user and progressBar are shared across these asynchronous callbacks.
 */
package com.application.simeon.tap4fun.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.application.simeon.tap4fun.R;
import com.application.simeon.tap4fun.fragments.BackButtonFragment;
import com.application.simeon.tap4fun.fragments.CheckInternetConnectionFragment;
import com.github.ybq.android.spinkit.style.Circle;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.MessageFormat;
import java.util.Objects;

public class SignInActivity extends AppCompatActivity {

    /**
     * Log tag taken from the runtime class name, so subclasses log under their own name.
     */
    private final String TAG = getClass().getSimpleName();

    private FirebaseAuth authentication = FirebaseAuth.getInstance();
    private FirebaseDatabase database = FirebaseDatabase.getInstance();
    /**
     * Set after each successful sign-in and read later by the database callbacks and addLocale,
     * which need it to be non-null.
     */
    private FirebaseUser user;

    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code that onActivityResult matches to recognise the Google picker's result.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Holds either the cached Google account or the one returned by the picker, before it is
     * exchanged for a Firebase credential.
     */
    private GoogleSignInAccount account;

    private Context context;
    private EditText emailET, passwordET;
    private ProgressBar progressBar;

    private SignInButton signInButtonWithGoogle;
    private Button signInBtn;
    private TextView forgotPasswordTV;

    private CheckInternetConnectionFragment checkInternetConnectionFragment;
    /**
     * Makes updateUi toast the offline message once per disconnected spell; it is reset when the
     * connection returns.
     */
    private boolean isNetworkMessageShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        context = this;

        progressBar = findViewById(R.id.progress);
        Circle circle = new Circle();
        progressBar.setIndeterminateDrawable(circle);
        // Draws the spinner above the form views it overlaps; it stays hidden until a request
        // starts.
        progressBar.bringToFront();
        progressBar.setVisibility(View.INVISIBLE);

        BackButtonFragment backButtonFragment = BackButtonFragment.newInstance("MainActivity");
        getSupportFragmentManager().beginTransaction().replace(R.id.navigation_fragment, backButtonFragment).commit();

        // Passes this class's simple name, the same string as TAG.
        checkInternetConnectionFragment = CheckInternetConnectionFragment.newInstance(getClass().getSimpleName());
        getSupportFragmentManager().beginTransaction().replace(R.id.missing_network, checkInternetConnectionFragment).commit();

        emailET = findViewById(R.id.et_email);
        passwordET = findViewById(R.id.et_password);
        forgotPasswordTV = findViewById(R.id.tv_forgot_password);
        signInBtn = findViewById(R.id.submit_btn);

        signInButtonWithGoogle = findViewById(R.id.sign_in_button);


        // A password reset needs a connection and a non-blank trimmed email; a blank email only
        // marks the field with an error and sends nothing.
        forgotPasswordTV.setOnClickListener(view -> {
            if (checkInternetConnectionFragment.isConnected()) {
                if (emailET.getText().toString().trim().equals("")) {
                    emailET.setError(getResources().getString(R.string.first_write_your_email));
                } else {
                    authentication.sendPasswordResetEmail(emailET.getText().toString().trim()).addOnCompleteListener(task1 -> {
                        if (task1.isSuccessful()) {
                            Toast.makeText(context, getResources().getString(R.string.we_have_sent_you_instructions_to_reset_your_password), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, getResources().getString(R.string.failed_to_send_reset_email), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } else Toast.makeText(context, getResources().getString(R.string.you_are_not_connected),Toast.LENGTH_SHORT).show();
        });

        // The spinner is shown before either path; the failure branches of the callbacks are what
        // hide it again.
        signInButtonWithGoogle.setOnClickListener(view -> {
            if (checkInternetConnectionFragment.isConnected()) {
                progressBar.setVisibility(View.VISIBLE);
                // A cached Google account skips the picker and goes straight to the Firebase
                // credential exchange.
                account = GoogleSignIn.getLastSignedInAccount(this);
                if (account != null) {
                    firebaseAuthWithGoogle(account);
                } else signIn();
            } else Toast.makeText(context,getResources().getString(R.string.you_are_not_connected),Toast.LENGTH_SHORT).show();
        });

        // If either trimmed field is empty, nothing happens and no message is shown. The password
        // is trimmed too, so its leading and trailing spaces are dropped before it is checked.
        signInBtn.setOnClickListener(view -> {
            if (checkInternetConnectionFragment.isConnected()) {
                String email = emailET.getText().toString().trim();
                String password = passwordET.getText().toString().trim();
                if (!email.equals("") && !password.equals("")) {
                    progressBar.setVisibility(View.VISIBLE);

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // getSystemService can return null, so the keyboard is hidden only when the
                    // manager exists.
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                    authentication.signInWithEmailAndPassword(email, password).addOnCompleteListener(task1 -> {
                        // Hidden as soon as authentication answers, before any database read.
                        progressBar.setVisibility(View.INVISIBLE);
                        if (task1.isSuccessful()) {
                            user = authentication.getCurrentUser();
                            if (user != null) {
                                if (user.isEmailVerified()) {
                                    Toast.makeText(context, getResources().getString(R.string.successfully_signed_in), Toast.LENGTH_SHORT).show();
                                    // Reads users/<uid>/name once to fill in a missing profile
                                    // display name.
                                    DatabaseReference refUsername = database.getReference().child("users").child(user.getUid()).child("name");
                                    refUsername.addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            // An existing profile display name is left unchanged;
                                            // only a missing one is copied from the database.
                                            if (user.getDisplayName() == null) {
                                                user.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(String.valueOf(dataSnapshot.getValue())).build());
                                            }
                                            addLocale();
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                            Log.e(TAG, databaseError.toString());
                                        }
                                    });
                                    // Starts the menu right after registering the listener,
                                    // without waiting for the read. The name update and addLocale
                                    // run whenever the read completes.
                                    context.startActivity(new Intent(context, MenuActivity.class));
                                } else {
                                    Toast.makeText(context, getResources().getString(R.string.your_email_is_not_verified), Toast.LENGTH_SHORT).show();
                                    // An unverified account gets the verification email again and
                                    // is signed out, so the next attempt starts from no signed-in
                                    // user.
                                    user.sendEmailVerification();
                                    authentication.signOut();
                                }
                            }
                        } else Toast.makeText(context, R.string.unsuccessful_login, Toast.LENGTH_SHORT).show();
                    });
                }
            } else Toast.makeText(context, getResources().getString(R.string.you_are_not_connected), Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Enables or disables all three sign-in controls according to the connection state. When
     * connected it rebuilds the Google client. signIn depends on that client, so this must have
     * run while connected before the picker can be launched.
     */
    public void updateUi() {
        if(checkInternetConnectionFragment.isConnected()) {
            isNetworkMessageShown = false;
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                    .requestEmail()
                    .build();
            mGoogleSignInClient = GoogleSignIn.getClient(context, gso);
            // Signs the Google client out, so a later press of the Google button is less likely to
            // find a cached account and will show the picker.
            mGoogleSignInClient.signOut();
            forgotPasswordTV.setEnabled(true);
            signInBtn.setEnabled(true);
            signInButtonWithGoogle.setEnabled(true);
        } else {
            forgotPasswordTV.setEnabled(false);
            signInBtn.setEnabled(false);
            signInButtonWithGoogle.setEnabled(false);
            if(!isNetworkMessageShown) {
                Toast.makeText(context, getResources().getString(R.string.you_are_not_connected), Toast.LENGTH_SHORT).show();
                isNetworkMessageShown = true;
            }
        }
    }

    private void signIn() {
        // Uses mGoogleSignInClient, which is assigned only in updateUi.
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code only hides the spinner.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when the picker fails or is cancelled. That path hides
            // the spinner and logs the status code joined to the message.
            account = completedTask.getResult(ApiException.class);
            firebaseAuthWithGoogle(account);
        } catch (ApiException e) {
            progressBar.setVisibility(View.INVISIBLE);
            Log.w(TAG, String.valueOf(e.getStatusCode() + e.getMessage()));
        }
    }

    private void firebaseAuthWithGoogle(GoogleSignInAccount account) {
        // Only the Google ID token is passed; the access token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        // Binding the listener to this activity makes the Tasks library drop it when the activity
        // stops.
        authentication.signInWithCredential(credential).addOnCompleteListener(SignInActivity.this, task1 -> {
            if (task1.isSuccessful()) {
                user = authentication.getCurrentUser();
                Toast.makeText(context, R.string.successfully_signed_in, Toast.LENGTH_SHORT).show();
                if (user != null) {
                    // A one-element array lets the nested anonymous listeners replace the name. A
                    // null given name stays null through castCyrillicToLatin.
                    final String[] username = {castCyrillicToLatin(account.getGivenName())};
                    DatabaseReference refCurrentUser = database.getReference().child("users");
                    // Reads the whole users node once, only to test whether this uid already has a
                    // record.
                    refCurrentUser.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // Only a user with no record is set up here; existing users take the
                            // else branch.
                            if (!dataSnapshot.hasChild(user.getUid())) {
                                final DatabaseReference refUsernames = database.getReference().child("usernames");
                                // With no given name, no record is written and this callback ends
                                // here.
                                if (username[0] != null) {
                                    refUsernames.addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            progressBar.setVisibility(View.VISIBLE);
                                            boolean usernameIsUnique = true;
                                            // A missing usernames node becomes "", so the first
                                            // name stored turns the value into, for example,
                                            // "ivan,".
                                            String usernamesString = Objects.toString(dataSnapshot.getValue(), "");
                                            // The list is stored as names each followed by a
                                            // comma. split drops the trailing empty entry, so
                                            // "ivan,ivan1," gives ["ivan", "ivan1"].
                                            String[] usernamesArr = usernamesString.split(",");
                                            for (String usernameFromDatabase : usernamesArr) {
                                                if (username[0].equals(usernameFromDatabase)) {
                                                    usernameIsUnique = false;
                                                    break;
                                                }
                                            }
                                            // Example: "ivan" is taken, so one "1" is appended and
                                            // the check runs again. "ivan1" is also taken, so the
                                            // result is "ivan11". The check only covers names in
                                            // this snapshot.
                                            StringBuilder username1 = new StringBuilder(username[0]);
                                            if (!usernameIsUnique) {
                                                // Keep appending "1" until the name is not taken
                                                while (!usernameIsUnique) {
                                                    username1.append("1");
                                                    usernameIsUnique = true;
                                                    for (String usernameFromDatabase : usernamesArr) {
                                                        if (username1.toString().equals(usernameFromDatabase)) {
                                                            usernameIsUnique = false;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            // The final name is used for the profile, the record
                                            // and the usernames list alike.
                                            username[0] = String.valueOf(username1);
                                            DatabaseReference refUserData = database.getReference().child("users").child(user.getUid());
                                            // The display name, the name field and the usernames
                                            // entry are all set to this same string.
                                            user.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(username[0]).build());
                                            refUserData.child("name").setValue(username[0]);
                                            refUserData.child("email").setValue(user.getEmail());
                                            // The item and effect lists use the same
                                            // comma-terminated format as the usernames list.
                                            refUserData.child("bought_items").setValue("Deer,Snowflake,Christmas Tree,");
                                            refUserData.child("selected_items").setValue("Deer,Snowflake,Christmas Tree,");
                                            refUserData.child("bought_click_effects").setValue("Yellow,");
                                            refUserData.child("selected_click_effects").setValue("Yellow,");
                                            // The coin balance and both high scores start at zero.
                                            refUserData.child("money").setValue(0);
                                            refUserData.child("highscore_classic").setValue(0);
                                            refUserData.child("highscore_swap").setValue(0);
                                            // Relies on user being set, which the successful
                                            // sign-in above guarantees here.
                                            addLocale();
                                            // Writes back the list read in this snapshot with the
                                            // new name and a trailing comma appended, which keeps
                                            // the format the split above expects.
                                            refUsernames.setValue(MessageFormat.format("{0}{1},", usernamesString, username[0]));
                                            progressBar.setVisibility(View.INVISIBLE);
                                            context.startActivity(new Intent(context, MenuActivity.class));
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                            progressBar.setVisibility(View.INVISIBLE);
                                            Log.e(TAG, databaseError.toString());
                                        }
                                    });
                                }
                            } else {
                                // A returning Google user goes straight to the menu; the profile
                                // and record are left as they are.
                                progressBar.setVisibility(View.INVISIBLE);
                                context.startActivity(new Intent(context, MenuActivity.class));
                            }
                        }
                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            progressBar.setVisibility(View.INVISIBLE);
                            Log.e(TAG, databaseError.toString());
                        }
                    });
                }
            } else {
                // A failed credential exchange ends here, and no database read is made.
                progressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(context, getResources().getString(R.string.authentication_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Transliterates letter by letter after lowercasing, so the output is always lowercase. The
     * Cyrillic letters listed are replaced by Latin ones. Any other character, including Latin
     * letters, digits and spaces, is kept as it is, lowercased. A missing name stays null.
     */
    private String castCyrillicToLatin(String cyrillicStr) {
        if (cyrillicStr == null) {
            return null;
        }
        StringBuilder latinStr = new StringBuilder();
        // Splitting on the empty pattern gives one string per char, so each case compares a single
        // letter.
        String[] cyrillicStrArr = cyrillicStr.split("");
        for (String aCyrillicStrArr : cyrillicStrArr) {
            // Lowercasing before the switch lets uppercase letters match the same cases. For
            // example, "Иван" becomes "ivan".
            switch (aCyrillicStrArr.toLowerCase()) {
                case "а":
                    latinStr.append("a");
                    break;
                case "б":
                    latinStr.append("b");
                    break;
                case "в":
                    latinStr.append("v");
                    break;
                case "г":
                    latinStr.append("g");
                    break;
                case "д":
                    latinStr.append("d");
                    break;
                case "е":
                    latinStr.append("e");
                    break;
                case "ж":
                    latinStr.append("j");
                    break;
                case "з":
                    latinStr.append("z");
                    break;
                case "и":
                    latinStr.append("i");
                    break;
                // "й" gives the same "i" as "и", so names that differ only in these letters
                // produce the same result.
                case "й":
                    latinStr.append("i");
                    break;
                case "к":
                    latinStr.append("k");
                    break;
                case "л":
                    latinStr.append("l");
                    break;
                case "м":
                    latinStr.append("m");
                    break;
                case "н":
                    latinStr.append("n");
                    break;
                case "о":
                    latinStr.append("o");
                    break;
                case "п":
                    latinStr.append("p");
                    break;
                case "р":
                    latinStr.append("r");
                    break;
                case "с":
                    latinStr.append("s");
                    break;
                case "т":
                    latinStr.append("t");
                    break;
                case "у":
                    latinStr.append("u");
                    break;
                case "ф":
                    latinStr.append("f");
                    break;
                case "х":
                    latinStr.append("h");
                    break;
                case "ц":
                    latinStr.append("ts");
                    break;
                case "ч":
                    latinStr.append("ch");
                    break;
                case "ш":
                    latinStr.append("sh");
                    break;
                case "щ":
                    latinStr.append("sht");
                    break;
                case "ъ":
                    latinStr.append("y");
                    break;
                // "ю" gives "u", as "у" does. "ь" has no case, so it falls through to the default
                // and is copied as it is.
                case "ю":
                    latinStr.append("u");
                    break;
                case "я":
                    latinStr.append("ya");
                    break;
                default:
                    latinStr.append(aCyrillicStrArr.toLowerCase());
                    break;
            }
        }
        return latinStr.toString();
    }

    private void addLocale() {
        // Takes the country display name of the current configuration's locale; a locale without a
        // country yields an empty string, which is still stored.
        String locale = context.getResources().getConfiguration().locale.getDisplayCountry();
        if (locale != null) {
            // Stored under users/<uid>/locale, so the user field must already hold the signed-in
            // user.
            DatabaseReference refLocale = database.getReference().child("users").child(user.getUid()).child("locale");
            refLocale.setValue(locale);
        }
    }

}
