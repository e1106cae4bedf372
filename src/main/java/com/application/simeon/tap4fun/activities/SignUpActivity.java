/*
 * Registers a new player account in several steps. A tap on the sign-up button validates the form
 * and reads the shared comma-separated username list from the Realtime Database to reject
 * duplicates. It then creates the Firebase Auth account and writes the player's starting record.
 * Next it appends the name to that list and sends a verification email, then signs out and opens
 * the sign-in screen. The network fragment's isConnected result gates both the button's enabled
 * state in updateUi and each tap.
 */
package com.application.simeon.tap4fun.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.application.simeon.tap4fun.R;
import com.application.simeon.tap4fun.fragments.BackButtonFragment;
import com.application.simeon.tap4fun.fragments.CheckInternetConnectionFragment;
import com.application.simeon.tap4fun.utilities.CheckInputData;
import com.github.ybq.android.spinkit.style.Circle;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.MessageFormat;
import java.util.Objects;

public class SignUpActivity extends AppCompatActivity {

    /**
     * Simple class name, used as the log tag when a database read is cancelled.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Holds the activity itself, so that the anonymous listeners below can build toasts and
     * intents, where this would be the listener.
     */
    private Context context;

    private FirebaseAuth authentication = FirebaseAuth.getInstance();
    private FirebaseDatabase database = FirebaseDatabase.getInstance();

    /**
     * Lets updateUi toast once per disconnect; it is cleared again as soon as a check reports a
     * connection.
     */
    private boolean isNetworkMessageShown = false;
    /**
     * Kept as a field because both the click handler and updateUi ask it whether the device is
     * online.
     */
    private CheckInternetConnectionFragment checkInternetConnectionFragment;
    /**
     * A field rather than a local so that updateUi can enable or disable it.
     */
    private Button signUpBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        // Must be set before any listener runs, since every toast and the sign-in intent use it.
        context = this;

        // Setting up progress bar
        final ProgressBar progressBar = findViewById(R.id.progress);
        Circle circle = new Circle();
        progressBar.setIndeterminateDrawable(circle);
        // Draws the spinner above the form fields that share its parent.
        progressBar.bringToFront();
        // Stays hidden until a submitted form passes validation, and is hidden again on every
        // outcome.
        progressBar.setVisibility(View.INVISIBLE);

        // Setting up back button (Back button)
        BackButtonFragment backButtonFragment = BackButtonFragment.newInstance("MainActivity");
        getSupportFragmentManager().beginTransaction().replace(R.id.navigation_fragment, backButtonFragment).commit();

        // Setting up network message (Missing network message)
        checkInternetConnectionFragment = CheckInternetConnectionFragment.newInstance(getClass().getSimpleName());
        getSupportFragmentManager().beginTransaction().replace(R.id.missing_network, checkInternetConnectionFragment).commit();

        // Setting up fields and button (registration form)
        final EditText usernameET = findViewById(R.id.et_username);
        final EditText emailET = findViewById(R.id.et_email);
        final EditText passwordET = findViewById(R.id.et_password);
        final EditText passwordAgainET = findViewById(R.id.et_password_again);
        signUpBtn = findViewById(R.id.submit_btn);

        // Setting up OnClickListener for SignUp button
        signUpBtn.setOnClickListener(view -> {

            // Checked again on each tap, because the button may be pressed before updateUi has
            // disabled it.
            if (checkInternetConnectionFragment.isConnected()) {

                // All four values are trimmed, so " ann " is checked and stored as "ann", and a
                // password's outer spaces are dropped.
                final String username = usernameET.getText().toString().trim();
                final String email = emailET.getText().toString().trim();
                final String password = passwordET.getText().toString().trim();
                final String passwordAgain = passwordAgainET.getText().toString().trim();

                // Checking fields from the registration form for errors/exceptions
                if (CheckInputData.checkUsername(SignUpActivity.this, username, usernameET) &&
                        CheckInputData.checkEmail(SignUpActivity.this, email, emailET) &&
                        CheckInputData.checkPassword(SignUpActivity.this, password, passwordET, passwordAgain, passwordAgainET)) {

                    // Reached only if all three checks pass; && stops at the first failing check,
                    // so later fields are not checked on that tap.
                    progressBar.setVisibility(View.VISIBLE);

                    // Hide keyboard after submit button is pressed
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // The returned manager is checked for null before use, and the tapped button's
                    // window token identifies the keyboard to close.
                    if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    // Sign out, if the user was logged in
                    if (authentication.getCurrentUser() != null)
                        authentication.signOut();

                    // Creating user in database
                    final DatabaseReference refUsernames = database.getReference().child("usernames");
                    // Reads the whole usernames node once, with no lasting listener, and keeps the
                    // reference so the same node can be overwritten on success.
                    refUsernames.addListenerForSingleValueEvent(new ValueEventListener() {

                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            // A missing node yields "" instead of null. After a successful
                            // sign-up, this string plus the new name and a comma is written back,
                            // so "ann,bob," becomes "ann,bob,cid,".
                            final String usernamesString = Objects.toString(dataSnapshot.getValue(), "");
                            // Trailing empty strings are dropped by split, so "ann,bob," gives
                            // ["ann", "bob"] and "" gives [""].
                            String[] usernamesArr = usernamesString.split(",");

                            boolean isUsernameUnique = true;

                            // Checking for duplicate username
                            for (String usernameFromDatabase : usernamesArr) {
                                // Exact, case-sensitive comparison: "Ann" does not match a stored
                                // "ann".
                                if (username.equals(usernameFromDatabase)) {
                                    Toast.makeText(context, getResources().getString(R.string.duplicate_username), Toast.LENGTH_LONG).show();
                                    isUsernameUnique = false;
                                    progressBar.setVisibility(View.INVISIBLE);
                                    // One match is enough; the account is not created and the form
                                    // stays open for another try.
                                    break;
                                }
                            }

                            // If there is no username in the database
                            if (isUsernameUnique) {

                                // Creating the account also signs the new user in, which the
                                // success branch relies on to get the uid.
                                authentication.createUserWithEmailAndPassword(email, password).addOnCompleteListener(task -> {

                                    // If registration is not successful
                                    if (!task.isSuccessful()) {
                                        // Hidden before the exception is sorted, so each failure
                                        // type below ends with the spinner gone.
                                        progressBar.setVisibility(View.INVISIBLE);

                                        // Rethrows the task's exception so that the catch clauses
                                        // can choose a message by its type.
                                        try {
                                            assert task.getException() != null;
                                            throw task.getException();

                                        } catch (FirebaseAuthWeakPasswordException e) {
                                            // Must stay before the invalid-credentials clause,
                                            // because the weak-password exception is a subclass of
                                            // it.
                                            Toast.makeText(context, getResources().getString(R.string.weak_password), Toast.LENGTH_LONG).show();

                                        } catch (FirebaseAuthInvalidCredentialsException e) {
                                            Toast.makeText(context, getResources().getString(R.string.malformed_email), Toast.LENGTH_LONG).show();

                                        } catch (FirebaseAuthUserCollisionException e) {
                                            // The email already belongs to an account; the
                                            // username list was not changed.
                                            Toast.makeText(context, getResources().getString(R.string.exist_email), Toast.LENGTH_LONG).show();

                                        } catch (Exception e) {
                                            // Any other failure, such as a network error. The
                                            // progress bar was already hidden above.
                                            Toast.makeText(context, getResources().getString(R.string.please_try_again), Toast.LENGTH_LONG).show();
                                        }

                                    // If registration is successful
                                    } else {
                                        // Each user's data lives under users/<uid>.
                                        DatabaseReference refUserData = database.getReference().child("users").child(authentication.getCurrentUser().getUid());

                                        // Updating user data
                                        authentication.getCurrentUser().updateProfile(
                                                new UserProfileChangeRequest.Builder().setDisplayName(username).build());
                                        // The name is written to the database and also set as the
                                        // Auth display name above, which the profile screen reads.
                                        refUserData.child("name").setValue(username);
                                        refUserData.child("email").setValue(email);
                                        // Owned and selected items start as the same
                                        // comma-terminated list, using the same format as the
                                        // username list.
                                        refUserData.child("bought_items").setValue("Deer,Snowflake,Christmas Tree,");
                                        refUserData.child("selected_items").setValue("Deer,Snowflake,Christmas Tree,");
                                        refUserData.child("bought_click_effects").setValue("Yellow,");
                                        refUserData.child("selected_click_effects").setValue("Yellow,");
                                        // Money and both high scores start at zero for every new
                                        // account.
                                        refUserData.child("money").setValue(0);
                                        refUserData.child("highscore_classic").setValue(0);
                                        refUserData.child("highscore_swap").setValue(0);

                                        // Updating usernames list
                                        refUsernames.setValue(MessageFormat.format("{0}{1},", usernamesString, username));

                                        // Called while the new user is still signed in; the
                                        // sign-out only happens once the email has been sent.
                                        sendEmailVerification(authentication.getCurrentUser());
                                        // Hidden when the request is issued, not when it finishes,
                                        // so the spinner is already gone when the outcome toast
                                        // appears.
                                        progressBar.setVisibility(View.INVISIBLE);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            // A failed read creates no account.
                            Log.e(TAG, databaseError.toString());
                            // If the read fails, no account is created and no data is written; the
                            // user can simply tap again.
                            progressBar.setVisibility(View.INVISIBLE);
                            Toast.makeText(context, getResources().getString(R.string.please_try_again), Toast.LENGTH_LONG).show();
                        }
                    });
                }

            // No network connection
            } else {
                // Shown on a tap while offline, apart from the one-off toast in updateUi.
                Toast.makeText(context, getResources().getString(R.string.you_are_not_connected), Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Updating UI elements depending on network connection status
    public void updateUi() {
        // Sets the button state from the fragment's latest connection result each time it is
        // called.
        if (checkInternetConnectionFragment.isConnected()) {
            isNetworkMessageShown = false;
            signUpBtn.setEnabled(true);
        } else {
            signUpBtn.setEnabled(false);

            // Repeated offline results produce a toast only on the first one until the device
            // reconnects.
            if (!isNetworkMessageShown) {
                Toast.makeText(context, getResources().getString(R.string.you_are_not_connected), Toast.LENGTH_SHORT).show();
                isNetworkMessageShown = true;
            }
        }
    }

    // Sending email for email verification
    private void sendEmailVerification(FirebaseUser user) {
        // The task's listener runs later, after the caller has already hidden the progress bar.
        user.sendEmailVerification()
                .addOnCompleteListener(task -> {
                    // The user is signed out only after the email has been sent. If sending fails,
                    // the new user remains signed in and this screen stays open.
                    if (task.isSuccessful()) {
                        // Signing out and opening the sign in screen
                        authentication.signOut();
                        Toast.makeText(context, getResources().getString(R.string.verification_email_was_sent) + " " + user.getEmail(), Toast.LENGTH_LONG).show();
                        // Started from the stored context, and this activity is not finished here.
                        context.startActivity(new Intent(context, SignInActivity.class));
                    } else
                        Toast.makeText(context, getResources().getString(R.string.failed_to_send_verification_email), Toast.LENGTH_SHORT).show();
                });
    }
}
