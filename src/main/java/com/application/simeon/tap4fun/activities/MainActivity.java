/*
 * Start screen offering guest play, sign-in, sign-up and quit, while a signed-in user is sent
 * straight to the menu. The network fragment sits in missing_network, and updateUi shows one
 * not-connected toast per offline stretch. Both the quit button and a double back press send the
 * user to the home screen instead of finishing the activity.
 */
package com.application.simeon.tap4fun.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.Toast;

import com.application.simeon.tap4fun.R;
import com.application.simeon.tap4fun.fragments.CheckInternetConnectionFragment;
import com.application.simeon.tap4fun.utilities.TimeoutBuilder;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class MainActivity extends AppCompatActivity {

    private FirebaseAuth authentication = FirebaseAuth.getInstance();
    /**
     * Read when the activity object is constructed; null means no user is signed in.
     */
    private FirebaseUser user = authentication.getCurrentUser();
    private int backButtonPressedCount = 0;
    private boolean isNetworkMessageShown = false;

    private CheckInternetConnectionFragment checkInternetConnectionFragment;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);

        context = this;

        if(user != null) {
            // onCreate keeps going after this, so the start screen is still built beneath the menu
            // and stays in the back stack.
            startActivity(new Intent(this, MenuActivity.class));
        }
        // Open the missing network fragment
        checkInternetConnectionFragment = CheckInternetConnectionFragment.newInstance(this.getClass().getSimpleName());
        getSupportFragmentManager().beginTransaction().replace(R.id.missing_network, checkInternetConnectionFragment).commit();

        //Buttons
        Button playAsGuestBtn = findViewById(R.id.play_as_guest);
        Button signInBtn = findViewById(R.id.sign_in_btn);
        Button signUpBtn = findViewById(R.id.sing_up_btn);
        Button quitBtn = findViewById(R.id.quit_btn);

        //Event handling
        playAsGuestBtn.setOnClickListener(v -> startActivity(new Intent(this, MenuActivity.class)));
        signInBtn.setOnClickListener(v -> startActivity(new Intent(this, SignInActivity.class)));
        signUpBtn.setOnClickListener(v -> startActivity(new Intent(this, SignUpActivity.class)));
        quitBtn.setOnClickListener(v -> {
            // A home intent moves the app to the background; the activity is not finished.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });
    }

    public void updateUi() {
        if(checkInternetConnectionFragment.isConnected()) {
            isNetworkMessageShown = false;

        } else {
            if(!isNetworkMessageShown) {
                Toast.makeText(context,
                        getResources().getString(R.string.you_are_not_connected),
                        Toast.LENGTH_SHORT)
                        .show();

                isNetworkMessageShown = true;

            }
        }
    }
    @Override
    public void onBackPressed() {
        backButtonPressedCount++;



        // Example: a press at 0 s sets the count to 1 and schedules a reset at 2 s. A second press
        // at 1.5 s reaches 2 and goes home. A press at 2.5 s finds the count reset, makes it 1 and
        // shows the prompt again.
        if(backButtonPressedCount >= 2) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        else {

            // Each first press schedules its own reset, which returns the count to 0 two seconds
            // later.
            TimeoutBuilder.setTimeout(() -> backButtonPressedCount = 0, 2000);
            Toast.makeText(this, R.string.press_again_for_quit, Toast.LENGTH_SHORT).show();
        }

    }
}
