/*
 * Entry screen for the shop, with two buttons that open BuyItemsListViewActivity. Each button sets
 * the "WHAT_TO_BUY" extra, to "click_effects" or "falling_items", which tells the list screen
 * which category to show. updateUi has nothing to load and only manages the one-time offline
 * toast.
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

public class BuyItemsActivity extends AppCompatActivity {
    private Context context;
    private CheckInternetConnectionFragment checkInternetConnectionFragment;

    private boolean isNetworkMessageShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_items);
        context = this;

        // The back button is told by name to return to "MainActivity".
        BackButtonFragment backButtonFragment = BackButtonFragment.newInstance("MainActivity");
        getSupportFragmentManager().beginTransaction().replace(R.id.navigation_fragment, backButtonFragment).commit();

        checkInternetConnectionFragment = CheckInternetConnectionFragment.newInstance(getClass().getSimpleName());
        getSupportFragmentManager().beginTransaction().replace(R.id.missing_network, checkInternetConnectionFragment).commit();

        // Both buttons share one Intent; putExtra overwrites the same key on each tap, so the
        // extra always holds the last button's value.
        Intent intent = new Intent(this, BuyItemsListViewActivity.class);
        Button buyClickEffectsBtn = findViewById(R.id.buy_click_effects_btn);
        Button buyFallingItemsBtn = findViewById(R.id.buy_falling_items_btn);

        buyClickEffectsBtn.setOnClickListener((view) -> {
            intent.putExtra("WHAT_TO_BUY", "click_effects");
            startActivity(intent);
        });
        buyFallingItemsBtn.setOnClickListener((view) -> {
            intent.putExtra("WHAT_TO_BUY", "falling_items");
            startActivity(intent);
        });

    }

    /**
     * Connectivity only decides whether the offline toast shows; the toast appears once per
     * disconnection and is re-armed when a connected call comes in.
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
