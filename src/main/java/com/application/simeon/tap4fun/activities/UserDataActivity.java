package com.application.simeon.tap4fun.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.application.simeon.tap4fun.R;
import com.application.simeon.tap4fun.fragments.BackButtonFragment;
import com.application.simeon.tap4fun.fragments.ChangePasswordFragment;
import com.application.simeon.tap4fun.fragments.CheckInternetConnectionFragment;
import com.github.ybq.android.spinkit.style.Circle;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Account screen. It shows email, username and both highscores, and toggles a change-password
 * form.
 */
public class UserDataActivity extends AppCompatActivity {

    private final String TAG = getClass().getSimpleName();

    private Context context;

    private FirebaseAuth authentication = FirebaseAuth.getInstance();
    /**
     * Read once when the activity is constructed. updateUi requires a signed-in user here.
     */
    private FirebaseUser user = authentication.getCurrentUser();
    private FirebaseDatabase database = FirebaseDatabase.getInstance();

    private ProgressBar progressBar;
    private CheckInternetConnectionFragment checkInternetConnectionFragment;

    /**
     * Tracks whether the change-password fragment is currently added.
     */
    private boolean isChangePasswordFormVisible = false, isNetworkMessageShown = false;
    /**
     * Built once, so that the form a tap shows is the one the next tap removes, also after the
     * network check has called updateUi again.
     */
    private final ChangePasswordFragment changePasswordFragment = ChangePasswordFragment.newInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_data);

        context = this;

        // Setting up progress bar
        progressBar = findViewById(R.id.progress);
        Circle circle = new Circle();
        progressBar.setIndeterminateDrawable(circle);
        progressBar.bringToFront();
        // Stays visible until the highscore reads finish or fail.
        progressBar.setVisibility(View.VISIBLE);

        // Setting up back button (Back button)
        BackButtonFragment backButtonFragment = BackButtonFragment.newInstance("MenuActivity");
        getSupportFragmentManager().beginTransaction().replace(R.id.navigation_fragment, backButtonFragment).commit();

        // Setting up network message (Missing network message)
        checkInternetConnectionFragment = CheckInternetConnectionFragment.newInstance(getClass().getSimpleName());
        getSupportFragmentManager().beginTransaction().replace(R.id.missing_network, checkInternetConnectionFragment).commit();
    }

    // Updating UI elements depending on network connection status
    public void updateUi() {
        // All content is loaded here, and only while connected. Each call re-binds the toggle
        // and issues new reads.
        if (checkInternetConnectionFragment.isConnected()) {
            isNetworkMessageShown = false;

            // Initializing textviews for email, username, "change password" button and textviews for highscores
            // Each text view gets the form "<label>:<line break><value>", e.g. "Email:" and the
            // address on the next line.
            TextView emailTV = findViewById(R.id.tv_email);
            TextView usernameTV = findViewById(R.id.tv_username);
            TextView changePasswordTV = findViewById(R.id.tv_change_password);
            final TextView highscoreClassicTV = findViewById(R.id.tv_highscore_classic);
            final TextView highscoreSwapTV = findViewById(R.id.tv_highscore_swap);

            // Updating textview for email
            emailTV.setText(String.format("%s:%n%s", getResources().getString(R.string.email), user.getEmail()));

            // Setting up OnClickListener for "change password" button. If the form for changing password is not visible -> it becomes visible and so on
            changePasswordTV.setOnClickListener(view -> {
                if (isChangePasswordFormVisible) {
                    // Detaching and removing hides the form. The next tap adds it back.
                    getSupportFragmentManager().beginTransaction().detach(changePasswordFragment).remove(changePasswordFragment).commit();
                    isChangePasswordFormVisible = false;
                } else {
                    // The form is placed in fl_change_password.
                    getSupportFragmentManager().beginTransaction().attach(changePasswordFragment).add(R.id.fl_change_password, changePasswordFragment).commit();
                    isChangePasswordFormVisible = true;
                }
            });

            // Setting username in the textview for username
            usernameTV.setText(String.format("%s:%n%s", getResources().getString(R.string.username), user.getDisplayName()));

            // Retrieve and add highscore classic game mode to the corresponding textview
            DatabaseReference refHighscoreClassic = database.getReference().child("users").child(user.getUid()).child("highscore_classic");
            // The reads are chained. The swap highscore is requested only after the classic one
            // returns, so the progress bar hides after both or on the first failure.
            refHighscoreClassic.addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // A missing value is shown as the text "null".
                    highscoreClassicTV.setText(String.format("%s:%n%s", getResources().getString(R.string.highscore_classic), String.valueOf(dataSnapshot.getValue())));

                    // Retrieve and add highscore swap game mode to the corresponding textview
                    DatabaseReference refHighscoreSwap = database.getReference().child("users").child(user.getUid()).child("highscore_swap");
                    refHighscoreSwap.addListenerForSingleValueEvent(new ValueEventListener() {

                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            highscoreSwapTV.setText(String.format("%s:%n%s", getResources().getString(R.string.highscore_swap), String.valueOf(dataSnapshot.getValue())));
                            // The last step of the chain hides the progress bar.
                            progressBar.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            Log.e(TAG, databaseError.toString());
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    });
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    Log.e(TAG, databaseError.toString());
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });

        // Show network message if not already shown
        } else {
            // While offline nothing is loaded. The toast appears once until the connection
            // returns.
            if (!isNetworkMessageShown) {
                Toast.makeText(context, getResources().getString(R.string.you_are_not_connected), Toast.LENGTH_SHORT).show();
                isNetworkMessageShown = true;
            }
        }
    }
}
