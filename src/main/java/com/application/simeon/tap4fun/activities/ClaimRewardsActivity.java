/*
 * Shows reward progress as a puzzle image, read from the integer "PUZZLE_PARTS" in the "DATA"
 * preferences. At 9 or more parts the full picture shows and the counter is hidden; below that a
 * hidden picture and a "label: n/9" counter appear. All of this happens once in onCreate, so the
 * view does not change while the screen is open. updateUi only manages the one-time offline toast.
 */
package com.application.simeon.tap4fun.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.application.simeon.tap4fun.R;
import com.application.simeon.tap4fun.fragments.BackButtonFragment;
import com.application.simeon.tap4fun.fragments.CheckInternetConnectionFragment;
import com.github.ybq.android.spinkit.style.Circle;

import java.text.MessageFormat;

public class ClaimRewardsActivity extends AppCompatActivity {
    private Context context;
    private CheckInternetConnectionFragment checkInternetConnectionFragment;

    private boolean isNetworkMessageShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claim_rewards);
        context = this;

        // The spinner is kept local because it only covers the setup in onCreate and is hidden at
        // its end.
        ProgressBar progressBar = findViewById(R.id.progress);
        Circle circle = new Circle();
        progressBar.setIndeterminateDrawable(circle);
        progressBar.bringToFront();

        // The back button returns to "MenuActivity" by name.
        BackButtonFragment backButtonFragment = BackButtonFragment.newInstance("MenuActivity");
        getSupportFragmentManager().beginTransaction().replace(R.id.navigation_fragment, backButtonFragment).commit();

        checkInternetConnectionFragment = CheckInternetConnectionFragment.newInstance(getClass().getSimpleName());
        getSupportFragmentManager().beginTransaction().replace(R.id.missing_network, checkInternetConnectionFragment).commit();

        RelativeLayout puzzle = findViewById(R.id.claim_rewards_view);
        TextView puzzleParts = findViewById(R.id.puzzle_parts);

        SharedPreferences settings = getSharedPreferences("DATA", 0);

        // A missing key counts as 0 parts; any count of 9 or more, including above 9, shows the
        // full puzzle.
        if (settings.getInt("PUZZLE_PARTS", 0) >= 9) {
            puzzle.setBackgroundResource(R.drawable.puzzle_full);
            puzzleParts.setVisibility(View.INVISIBLE);
        } else {
            puzzle.setBackgroundResource(R.drawable.puzzle_hidden);
            puzzleParts.setVisibility(View.VISIBLE);
            // Argument {1} is the label and {0} the count, so 4 parts render as "label: 4/9".
            puzzleParts.setText(MessageFormat.format("{1}: {0}/9", settings.getInt("PUZZLE_PARTS", 0), getResources().getText(R.string.parts)));
        }

        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Nothing here depends on the network; connectivity only decides whether the offline toast
     * shows, and it shows once per disconnection.
     */
    public void updateUi() {
        if (checkInternetConnectionFragment.isConnected()) {
            isNetworkMessageShown = false;
        } else {
            if (!isNetworkMessageShown) {
                Toast.makeText(context, getResources().getString(R.string.you_are_not_connected), Toast.LENGTH_SHORT).show();
                isNetworkMessageShown = true;
            }
        }
    }
}
