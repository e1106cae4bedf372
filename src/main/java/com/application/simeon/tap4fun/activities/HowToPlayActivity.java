/*
 * Shows the how-to-play layout, with a back fragment aimed at "MenuActivity" and a network
 * fragment in the missing_network container. updateUi shows a not-connected toast when the
 * fragment reports no connection.
 */
package com.application.simeon.tap4fun.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.application.simeon.tap4fun.R;
import com.application.simeon.tap4fun.fragments.BackButtonFragment;
import com.application.simeon.tap4fun.fragments.CheckInternetConnectionFragment;

public class HowToPlayActivity extends AppCompatActivity {

    private Context context;
    private CheckInternetConnectionFragment checkInternetConnectionFragment;
    private boolean isNetworkMessageShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_how_to_play);

        context = this;

        // Open the back fragment
        BackButtonFragment backButtonFragment = BackButtonFragment.newInstance("MenuActivity");
        // The back and network fragments go into separate containers, so the layout must define
        // both navigation_fragment and missing_network.
        getSupportFragmentManager().beginTransaction().replace(R.id.navigation_fragment, backButtonFragment).commit();

        // Open the missing network fragment
        checkInternetConnectionFragment = CheckInternetConnectionFragment.newInstance(this.getClass().getSimpleName());
        getSupportFragmentManager().beginTransaction().replace(R.id.missing_network, checkInternetConnectionFragment).commit();
    }

    public void updateUi() {
        // Only the first call in an offline stretch shows the toast, because only a connected call
        // clears the flag.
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
}
