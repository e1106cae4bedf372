/*
 * Shows the result of a finished game and, when online, records the player's highscore in
 * Firebase. onCreate only wires the play-again and quit buttons and adds the network fragment.
 * Everything else waits for the first updateUi call that finds a connection. That call reads the
 * game values from the launching intent, fills the text views and schedules a screenshot for the
 * share and send buttons. For a signed-in user whose intent carried no highscore, it also chains
 * two single reads (stored highscore, then name) before writing. isUiAlreadyLoaded keeps this
 * setup to one run.
 */
package com.application.simeon.tap4fun.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.application.simeon.tap4fun.R;
import com.application.simeon.tap4fun.fragments.CheckInternetConnectionFragment;
import com.application.simeon.tap4fun.utilities.TimeoutBuilder;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.SendButton;
import com.facebook.share.widget.ShareButton;
import com.github.ybq.android.spinkit.style.Circle;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class GameOverActivity extends AppCompatActivity {

    private Context context;

    /**
     * Log tag for the database read failures below.
     */
    private final String TAG = getClass().getSimpleName();

    private CheckInternetConnectionFragment checkInternetConnectionFragment;
    /**
     * Set on the first connected updateUi call, so the screenshot, the database work and the view
     * filling happen once.
     */
    private boolean isUiAlreadyLoaded = false;
    private boolean isNetworkMessageShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_over);

        //Variables
        context = this;

        // Open the missing network fragment
        checkInternetConnectionFragment = CheckInternetConnectionFragment.newInstance(this.getClass().getSimpleName());
        getSupportFragmentManager().beginTransaction().replace(R.id.missing_network, checkInternetConnectionFragment).commit();

        //Progress bar
        ProgressBar progressBar = findViewById(R.id.progress);
        Circle circle = new Circle();
        progressBar.setIndeterminateDrawable(circle);
        progressBar.bringToFront();
        progressBar.setVisibility(View.INVISIBLE);

        //Buttons
        Button playAgainBtn = findViewById(R.id.play_again_btn);
        Button quitBtn = findViewById(R.id.back_btn);

        //Event Handler
        playAgainBtn.setOnClickListener(v -> startActivity(new Intent(this, GameActivity.class)));
        quitBtn.setOnClickListener(v -> startActivity(new Intent(this, MenuActivity.class)));

        //Hide the progress bar
        progressBar.setVisibility(View.INVISIBLE);
    }

    public void updateUi() {
        if (checkInternetConnectionFragment.isConnected()) {
            if (!isUiAlreadyLoaded) {
                isNetworkMessageShown = false;

                //Take screenshot of the game
                TimeoutBuilder.setTimeout(() -> runOnUiThread(this::takeScreenshot), 100);

                //Call the method only once
                isUiAlreadyLoaded = true;

                //GET the game argument
                int highscore = getIntent().getIntExtra("HIGHSCORE", 0);
                int score = getIntent().getIntExtra("SCORE", 0);
                int money = getIntent().getIntExtra("MONEY", 0);
                boolean isPuzzleFull = getIntent().getBooleanExtra("PUZZLE_FULL", false);
                String gameMode = getIntent().getStringExtra("GAME_MODE");

                FirebaseAuth authentication = FirebaseAuth.getInstance();
                FirebaseUser user = authentication.getCurrentUser();
                FirebaseDatabase database = FirebaseDatabase.getInstance();


                // A highscore extra of 0 (absent or zero) together with a signed-in user selects
                // the database path. The connection is tested again here, although the enclosing
                // branch already checked it.
                if(checkInternetConnectionFragment.isConnected() && highscore == 0 && user != null) {
                    //Read the stored highscore of the user for this game mode
                    DatabaseReference refHighscore = database.getReference().child("users").child(user.getUid()).child("highscore_" + gameMode);
                    refHighscore.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            //Get player highscore
                            int highscoreFromDatabase = Integer.parseInt(String.valueOf(dataSnapshot.getValue()));

                            //Get username
                            DatabaseReference refUsername = database.getReference().child("users").child(user.getUid()).child("name");
                            // Nested so that the name read starts only after the highscore is
                            // known, because the leaderboard write needs both values.
                            refUsername.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {

                                    String username = String.valueOf(dataSnapshot.getValue());
                                    int highscore = highscoreFromDatabase;

                                    //Compare score and highscore
                                    if(score > highscoreFromDatabase) {
                                        highscore = score;
                                        refHighscore.setValue(score);
                                    }

                                    //Save highscore
                                    DatabaseReference refHighscores = database.getReference().child("highscores_" + gameMode).child(username);
                                    refHighscores.setValue(highscore);

                                    Toast.makeText(context,
                                            getResources().getString(R.string.highscore_is_uploaded),
                                            Toast.LENGTH_SHORT)
                                            .show();
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    // Failures are only logged, with no toast and no retry.
                                    Log.e(TAG, databaseError.toString());
                                }
                            });
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Log.e(TAG, databaseError.toString());
                        }
                    });
                }

                //Find views
                TextView tvScore = findViewById(R.id.score);
                TextView tvHighScore = findViewById(R.id.highscore);
                TextView tvMoney = findViewById(R.id.money);
                TextView tvPuzzleFull = findViewById(R.id.puzzle_full);
                TextView tvPuzzleFull2 = findViewById(R.id.puzzle_full2);

                //OUTPUT
                tvScore.setText(String.valueOf(score));
                // The shown highscore is the larger of the score and the intent's highscore, not
                // the database value. With no highscore extra and a score of 40, it shows 40.
                if(score > highscore)
                    tvHighScore.setText(String.valueOf(score));
                else
                    tvHighScore.setText(String.valueOf(highscore));


                tvMoney.setText(String.valueOf(money));


                // With a full puzzle, both notices size to their text. Otherwise their height is
                // set to 0 so they take no space.
                if(isPuzzleFull) {
                    tvPuzzleFull.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    tvPuzzleFull2.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    tvPuzzleFull.setText(R.string.your_puzzle_is_full);
                    tvPuzzleFull2.setText(R.string.claim_your_reward);

                }
                else {
                    tvPuzzleFull.setHeight(0);
                    tvPuzzleFull2.setHeight(0);
                }


            }
        } else {
            // The toast flag is reset only inside the first-load branch above.
            if (!isNetworkMessageShown) {
                Toast.makeText(context,
                        getResources().getString(R.string.you_are_not_connected),
                        Toast.LENGTH_SHORT)
                        .show();

                isNetworkMessageShown = true;

            }
        }
    }

    private void takeScreenshot() {


        //Get the view to screenshot

        View view = getWindow().getDecorView().getRootView();
        // Enables the drawing cache of the window's root view, so getDrawingCache returns its
        // rendered bitmap.
        view.setDrawingCacheEnabled(true);

        // The bitmap is copied before the cache is disabled, because disabling it releases the
        // cached bitmap.
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());

        view.setDrawingCacheEnabled(false);

        //Build the content for the share button and the send button
        SharePhoto sharePhoto = new SharePhoto.Builder()
                .setBitmap(bitmap)
                .build();

        // One photo content carrying the hashtag is handed to both the share button and the send
        // button.
        SharePhotoContent sharePhotoContent = new SharePhotoContent.Builder()
                .addPhoto(sharePhoto)
                .setShareHashtag(new ShareHashtag.Builder()
                .setHashtag("#Tap4Fun")
                .build())
                .build();

        ShareButton shareFacebookBtn = findViewById(R.id.share_facebook_btn);
        SendButton sendFacebookBtn = findViewById(R.id.send_facebook_btn);

        shareFacebookBtn.setShareContent(sharePhotoContent);
        sendFacebookBtn.setShareContent(sharePhotoContent);

    }
}
