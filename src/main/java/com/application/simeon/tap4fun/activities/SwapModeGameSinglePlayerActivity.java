package com.application.simeon.tap4fun.activities;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.application.simeon.tap4fun.R;
import com.application.simeon.tap4fun.fragments.CheckInternetConnectionFragment;
import com.application.simeon.tap4fun.views.SwapModeGameSinglePlayerView;

/**
 * Single-player swap mode. The layout is built in code, with the game view filling the screen and
 * a pause button over it.
 */
public class SwapModeGameSinglePlayerActivity extends AppCompatActivity {

    private SwapModeGameSinglePlayerView swapModeGameView;
    private RelativeLayout mainLayout;

    private Context context;

    private CheckInternetConnectionFragment checkInternetConnectionFragment;

    /**
     * Volatile, so a read from another thread sees the latest write.
     */
    private volatile boolean playing = true;
    private boolean isNetworkMessageShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // Setting up main layout, game view and controls (pause)
        mainLayout = new RelativeLayout(this);
        LinearLayout controlsLayout = new LinearLayout(this);
        ImageButton pauseGameBtn = new ImageButton(this);
        mainLayout.setBackground(getResources().getDrawable(R.drawable.background_full));
        pauseGameBtn.setBackgroundResource(R.drawable.pause);

        // Setting up OnClickListener for pause button
        pauseGameBtn.setOnClickListener(view -> {
            // The button toggles the game by calling onPause/onResume directly, which pause and
            // resume the game view.
            if (playing) {
                playing = false;
                onPause();
            } else{
                playing = true;
                onResume();
            }
        });

        // Setting up the size of the screen
        Display display = getWindowManager().getDefaultDisplay();
        // The display size in pixels is passed to the game view as its drawing area.
        Point size = new Point();
        display.getSize(size);

        // Creating game view
        swapModeGameView = new SwapModeGameSinglePlayerView(this, size.x, size.y);
        swapModeGameView.setBackground(getResources().getDrawable(R.drawable.background));

        // Adding the views to the main layout
        controlsLayout.addView(pauseGameBtn);
        controlsLayout.bringToFront();
        mainLayout.addView(swapModeGameView);
        // Added after the game view, so the controls draw on top of it.
        mainLayout.addView(controlsLayout);
        setContentView(mainLayout);
    }

    // Updating UI elements depending on network connection status
    public void updateUi(){
        // Relies on onStart having created the fragment.
        if (checkInternetConnectionFragment.isConnected())
            isNetworkMessageShown = false;
        else {
            if (!isNetworkMessageShown) {
                Toast.makeText(context, getResources().getString(R.string.you_are_not_connected), Toast.LENGTH_SHORT).show();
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

        // Adding containing layout for network message in the lower right corner
        FrameLayout frameLayout = new FrameLayout(this);
        // Must match R.id.missing_network so the replace() below finds this container.
        frameLayout.setId(R.id.missing_network);
        // Adding it without params gives it RelativeLayout.LayoutParams, which makes the cast
        // below valid.
        mainLayout.addView(frameLayout);

        // Positioning the layout for network message (Missing network message)
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) frameLayout.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        // Margins are in pixels.
        layoutParams.setMargins(5, 5, 5, 5);
        frameLayout.setLayoutParams(layoutParams);

        // Setting up network message (Missing network message)
        checkInternetConnectionFragment = CheckInternetConnectionFragment.newInstance(getClass().getSimpleName());
        getSupportFragmentManager().beginTransaction().replace(R.id.missing_network, checkInternetConnectionFragment).commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This also runs when the system pauses the activity, so the game always stops with it.
        swapModeGameView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A game paused with the button stays paused until the button is tapped again
        if (playing) {
            swapModeGameView.resume();
        }
    }
}
