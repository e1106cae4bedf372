/*
 * Lets the player pick a single-player mode: the classic and swap buttons each start their own
 * game activity. A back fragment is given "MenuActivity" as its target, and a network fragment
 * fills the missing_network container. updateUi keeps the two mode buttons enabled only while the
 * network fragment reports a connection.
 */
package com.application.simeon.tap4fun.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.Toast;

import com.application.simeon.tap4fun.R;
import com.application.simeon.tap4fun.fragments.BackButtonFragment;
import com.application.simeon.tap4fun.fragments.CheckInternetConnectionFragment;

public class GameActivity extends AppCompatActivity {

    private Context context;
    private CheckInternetConnectionFragment checkInternetConnectionFragment;
    private boolean isNetworkMessageShown = false;
    private Button classicModeBtnSinglePlayer;
    private Button swapModeBtnSinglePlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        context = this;

        // Open the back fragment
        BackButtonFragment backButtonFragment = BackButtonFragment.newInstance("MenuActivity");
        // Two separate transactions fill two different containers from the inflated layout, so the
        // layout must hold both ids.
        getSupportFragmentManager().beginTransaction().replace(R.id.navigation_fragment, backButtonFragment).commit();

        // Open the missing network fragment
        checkInternetConnectionFragment = CheckInternetConnectionFragment.newInstance(this.getClass().getSimpleName());
        getSupportFragmentManager().beginTransaction().replace(R.id.missing_network, checkInternetConnectionFragment).commit();

        // Find view by id
        classicModeBtnSinglePlayer = findViewById(R.id.classic_mode_btn_single_player);
        swapModeBtnSinglePlayer = findViewById(R.id.swap_mode_btn_single_player);

        // Event handling
        classicModeBtnSinglePlayer.setOnClickListener(v -> startActivity(new Intent(this
                , ClassicModeGameSinglePlayerActivity.class)));

        swapModeBtnSinglePlayer.setOnClickListener(v -> startActivity(new Intent(this
                , SwapModeGameSinglePlayerActivity.class)));

    }

    public void updateUi() {
        // A connected call clears the toast flag and re-enables both buttons. The first offline
        // call shows the toast and disables them. Later offline calls change nothing until a
        // connected call comes in, so the buttons stay disabled for the whole offline stretch.
        if(checkInternetConnectionFragment.isConnected()) {
            isNetworkMessageShown = false;

            classicModeBtnSinglePlayer.setEnabled(true);
            swapModeBtnSinglePlayer.setEnabled(true);


        } else {
            if(!isNetworkMessageShown) {
                Toast.makeText(context,
                        getResources().getString(R.string.you_are_not_connected),
                        Toast.LENGTH_SHORT)
                        .show();

                isNetworkMessageShown = true;

                classicModeBtnSinglePlayer.setEnabled(false);
                swapModeBtnSinglePlayer.setEnabled(false);

            }
        }

    }

}
