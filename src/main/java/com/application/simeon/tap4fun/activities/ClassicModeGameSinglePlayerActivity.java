/*
 * Runs the single-player classic game screen, building its layout in code: a full-screen game view
 * sized to the display, with a pause button layered over it, plus a network-status fragment added
 * in onStart. The playing flag ties the pause button to the lifecycle. The button toggles the flag
 * and calls onPause or onResume directly, and onResume restarts the game view only while the flag
 * is true. updateUi shows a not-connected toast once per offline stretch and depends on onStart
 * having created the network fragment.
 */
package com.application.simeon.tap4fun.activities;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.application.simeon.tap4fun.R;
import com.application.simeon.tap4fun.fragments.CheckInternetConnectionFragment;
import com.application.simeon.tap4fun.views.ClassicModeGameSinglePlayerView;

public class ClassicModeGameSinglePlayerActivity extends AppCompatActivity {

    private ClassicModeGameSinglePlayerView classicModeGameView;
    private Context context;
    private CheckInternetConnectionFragment checkInternetConnectionFragment;
    private RelativeLayout mainLayout;
    /**
     * True unless the pause button has paused the game; onResume reads it to decide whether the
     * game view restarts.
     */
    private volatile boolean playing = true;
    private boolean isNetworkMessageShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        mainLayout = new RelativeLayout(this);
        LinearLayout controlsLayout = new LinearLayout(this);
        ImageButton pauseGameBtn = new ImageButton(this);

        //UI
        mainLayout.setBackground(getResources().getDrawable(R.drawable.background_full));
        pauseGameBtn.setBackgroundResource(R.drawable.pause);

        //Event Handling
        pauseGameBtn.setOnClickListener(v -> {
            if (playing) {
                playing = false;
                // Calling the lifecycle method directly runs both super.onPause and the game
                // view's pause, as happens when the activity leaves the screen.
                onPause();
            } else {
                playing = true;
                onResume();
            }
        });

        // Initialize display and game
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The view receives the display size in pixels, so the game area spans the whole screen.
        classicModeGameView = new ClassicModeGameSinglePlayerView(this, size.x, size.y);
        classicModeGameView.setBackground(getResources().getDrawable(R.drawable.background));

        //Add components on the main layout
        controlsLayout.addView(pauseGameBtn);
        controlsLayout.bringToFront();
        mainLayout.addView(classicModeGameView);
        // Added after the game view, so the RelativeLayout draws the controls on top of it.
        mainLayout.addView(controlsLayout);
        setContentView(mainLayout);
    }

    public void updateUi() {
        // The flag is cleared only when a connected check comes back, so repeated calls while
        // offline show a single toast.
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
    protected void onStart() {
        super.onStart();
        // The network status is added once, not again when the activity comes back
        if (checkInternetConnectionFragment != null) {
            return;
        }
        FrameLayout frameLayout = new FrameLayout(this);

        frameLayout.setId(R.id.missing_network);
        // The container is attached before its layout params are read. addView without params lets
        // the RelativeLayout assign its own params type, which makes the cast below valid.
        mainLayout.addView(frameLayout);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)frameLayout.getLayoutParams();

        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.setMargins(5, 5, 5, 5);

        frameLayout.setLayoutParams(layoutParams);

        checkInternetConnectionFragment = CheckInternetConnectionFragment.newInstance(this.getClass().getSimpleName());
        // replace finds the container through the id set above, so the container must already be
        // in the view hierarchy at this point.
        getSupportFragmentManager().beginTransaction().replace(R.id.missing_network, checkInternetConnectionFragment).commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The pause button also reaches this, in which case the game view pauses while the
        // activity stays visible.
        classicModeGameView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A game paused with the button stays paused until the button is tapped again
        if (playing) {
            classicModeGameView.resume();
        }
    }
}
