/*
 * Shows the main menu of the game and prepares the item lists that other screens read from the
 * shared preferences file "DATA". With a signed-in user, onCreate starts two chains of Firebase
 * listeners through generateItemTypesAndClickEffects. Each chain reads a catalog of names and
 * prices, then the user's bought list, then the selected list, and its innermost callback writes a
 * JSON array of "name,id,selected,bought,price" strings under ITEM_TYPES or CLICK_EFFECTS. Without
 * a user, onCreate writes a fixed three-item ITEM_TYPES list instead. listen keeps one listener
 * per node in a map that onDestroy detaches, and updateUi toggles the game and shop buttons by
 * connection state.
 */
package com.application.simeon.tap4fun.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.application.simeon.tap4fun.R;
import com.application.simeon.tap4fun.fragments.BackButtonFragment;
import com.application.simeon.tap4fun.fragments.CheckInternetConnectionFragment;
import com.application.simeon.tap4fun.fragments.SignOutFragment;
import com.application.simeon.tap4fun.utilities.LowerCaseWithUnderscoreString;
import com.application.simeon.tap4fun.utilities.SortMap;
import com.application.simeon.tap4fun.utilities.TimeoutBuilder;
import com.github.ybq.android.spinkit.style.Circle;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class MenuActivity extends AppCompatActivity {
    /**
     * Log tag for the database errors reported in the onCancelled callbacks.
     */
    private final String TAG = getClass().getSimpleName();
    private FirebaseAuth authentication = FirebaseAuth.getInstance();
    /**
     * Read once when the activity object is built; the sign-in checks and the user ids in the
     * database paths use this value, so a later sign-in or sign-out does not change it for this
     * instance.
     */
    private FirebaseUser user = authentication.getCurrentUser();
    private FirebaseDatabase database = FirebaseDatabase.getInstance();

    private Context context;

    /**
     * Opened in onCreate for signed-out users and in generateItemTypesAndClickEffects for
     * signed-in ones, so it is set before the shop button can read MONEY from it.
     */
    private SharedPreferences settings;

    private CheckInternetConnectionFragment checkInternetConnectionFragment;

    /**
     * Counts back presses; a second press before the scheduled reset sets it back to 0 sends the
     * user to the home screen.
     */
    private int backButtonPressedCount = 0;

    /**
     * Limits the not-connected toast to one per stretch without a connection; cleared when
     * updateUi sees a connection again.
     */
    private boolean isNetworkMessageShown = false;

    private Button startGameBtn;

    private Button buyItemsBtn;

    /**
     * The database listeners of this menu, one for each node, so that a list read again replaces
     * its listener instead of adding one. They are removed when the menu is destroyed.
     */
    private final Map<DatabaseReference, ValueEventListener> listeners = new HashMap<>();

    @SuppressLint("ApplySharedPref")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        context = this;

        ProgressBar progressBar = findViewById(R.id.progress);
        Circle circle = new Circle();
        progressBar.setIndeterminateDrawable(circle);
        progressBar.bringToFront();
        // The spinner covers only the synchronous setup below; it is hidden at the end of
        // onCreate, before the database callbacks have answered.
        progressBar.setVisibility(View.VISIBLE);

        checkInternetConnectionFragment = CheckInternetConnectionFragment.newInstance(getClass().getSimpleName());
        this.getSupportFragmentManager().beginTransaction().replace(R.id.missing_network, checkInternetConnectionFragment).commit();

        // Fixed for this creation of the activity; most click handlers below capture it instead of
        // checking user again.
        final boolean isUserSignedIn = (user != null);

        if (isUserSignedIn) {
            // Two independent chains, one per catalog: item_types feeds ITEM_TYPES and
            // click_effects feeds CLICK_EFFECTS, each paired with the user's own bought and
            // selected nodes.
            generateItemTypesAndClickEffects("ITEM_TYPES", "item_types", "bought_items", "selected_items");
            generateItemTypesAndClickEffects("CLICK_EFFECTS", "click_effects", "bought_click_effects", "selected_click_effects");

            SignOutFragment newFragment = SignOutFragment.newInstance();
            this.getSupportFragmentManager().beginTransaction().replace(R.id.navigation_fragment, newFragment).commit();
        } else {
            settings = this.getSharedPreferences("DATA", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            // Each entry: name, id, selected, bought, price
            String[] thingsTypesArr = {
                    MessageFormat.format("{0},{1},{2},{3},{4}", "Deer", "deer", true, true, 10),
                    MessageFormat.format("{0},{1},{2},{3},{4}", "Snowflake", "snowflake", true, true, 15),
                    MessageFormat.format("{0},{1},{2},{3},{4}", "Christmas Tree", "christmas_tree", true, true, 20),
            };

            // Stored in the same JSON-array-of-strings format that the database path writes, e.g.
            // "Deer,deer,true,true,10"; all three entries are marked selected and bought.
            JSONArray thingsTypesJSONArr = new JSONArray(Arrays.asList(thingsTypesArr));
            editor.putString("ITEM_TYPES", String.valueOf(thingsTypesJSONArr));
            // commit writes before returning, so the list is in place before any screen opened
            // from this menu can read it.
            editor.commit();

            // Signed-out users get a back-button fragment in the navigation slot where signed-in
            // users get the sign-out fragment.
            BackButtonFragment sendingFragment = BackButtonFragment.newInstance("MainActivity");
            this.getSupportFragmentManager().beginTransaction().replace(R.id.navigation_fragment, sendingFragment).commit();
        }

        TextView userDataBtn = findViewById(R.id.user_data_btn);
        Button claimRewardsBtn = findViewById(R.id.claim_rewards_btn);
        Button bestHighscoresBtn = findViewById(R.id.best_highscores_btn);
        Button howToPlayBtn = findViewById(R.id.how_to_play_btn);
        Button quitBtn = findViewById(R.id.quit_btn);
        startGameBtn = findViewById(R.id.start_game_btn);
        buyItemsBtn = findViewById(R.id.buy_items_btn);

        userDataBtn.setOnClickListener((View view) -> {
            if (user != null) {
                Intent intent = new Intent(MenuActivity.this, UserDataActivity.class);
                startActivity(intent);
            } else {
                Toast.makeText(MenuActivity.this, R.string.first_sign_in, Toast.LENGTH_SHORT).show();
            }
        });

        startGameBtn.setOnClickListener((View view) -> {
            Intent intent = new Intent(MenuActivity.this, GameActivity.class);
            startActivity(intent);
        });

        buyItemsBtn.setOnClickListener((View view) -> {
            if (isUserSignedIn) {
                Intent intent = new Intent(MenuActivity.this, BuyItemsActivity.class);
                // The balance comes from MONEY in DATA, or 0 when absent; settings is non-null
                // here because the signed-in path opened it in generateItemTypesAndClickEffects.
                intent.putExtra("MONEY", settings.getInt("MONEY", 0));
                startActivity(intent);
            } else {
                firstSignInToast(this);
            }
        });

        claimRewardsBtn.setOnClickListener((View view) -> {
            if (isUserSignedIn) {
                Intent intent = new Intent(MenuActivity.this, ClaimRewardsActivity.class);
                startActivity(intent);
            } else {
                firstSignInToast(this);
            }
        });

        bestHighscoresBtn.setOnClickListener((View view) -> {
            if (isUserSignedIn) {
                Intent intent = new Intent(MenuActivity.this, BestRecordsActivity.class);
                startActivity(intent);
            } else {
                firstSignInToast(this);
            }
        });

        howToPlayBtn.setOnClickListener((View view) -> {
            Intent intent = new Intent(MenuActivity.this, HowToPlayActivity.class);
            startActivity(intent);
        });

        quitBtn.setOnClickListener((View view) -> {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Launching the home intent puts the app in the background; this call does not finish
            // the activity.
            startActivity(intent);
        });

        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Enables the game and shop buttons only while the connection fragment reports a connection.
     * On the first check without one it also shows a single toast, which stays suppressed until a
     * connected check resets the flag.
     */
    public void updateUi() {
        if (checkInternetConnectionFragment.isConnected()) {
            isNetworkMessageShown = false;
            startGameBtn.setEnabled(true);
            buyItemsBtn.setEnabled(true);
        } else {
            startGameBtn.setEnabled(false);
            buyItemsBtn.setEnabled(false);
            if (!isNetworkMessageShown) {
                Toast.makeText(context, getResources().getString(R.string.you_are_not_connected), Toast.LENGTH_SHORT).show();
                isNetworkMessageShown = true;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // First press: count becomes 1, a toast shows and a reset is scheduled through
        // TimeoutBuilder with 2000. Second press before that reset runs: count becomes 2 and the
        // home intent is sent.
        backButtonPressedCount++;
        if (backButtonPressedCount >= 2) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            final Runnable resetBackButtonPressedCount = () -> backButtonPressedCount = 0;
            TimeoutBuilder.setTimeout(resetBackButtonPressedCount, 2000);
            Toast.makeText(this, R.string.press_again_for_quit, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches every listener registered through listen, nested ones included, so the
        // callbacks stop writing preferences once the menu is gone.
        for (Map.Entry<DatabaseReference, ValueEventListener> entry : listeners.entrySet()) {
            entry.getKey().removeEventListener(entry.getValue());
        }
    }

    /**
     * Registers listener on reference after removing the listener already stored under an equal
     * key, so a node re-subscribed from an outer callback keeps only its newest listener.
     * addValueEventListener returns the listener it was given, which is what the map stores.
     */
    private void listen(DatabaseReference reference, ValueEventListener listener) {
        if (listeners.containsKey(reference)) {
            reference.removeEventListener(listeners.get(reference));
        }
        listeners.put(reference, reference.addValueEventListener(listener));
    }

    private void firstSignInToast(Context context) {
        Toast.makeText(context, R.string.first_sign_in, Toast.LENGTH_LONG).show();
    }

    @SuppressLint("ApplySharedPref")
    private void generateItemTypesAndClickEffects(String whereToSave, String databaseReference, String boughtReference, String selectedReference) {
        settings = this.getSharedPreferences("DATA", MODE_PRIVATE);
        // One editor is shared by every callback of this chain; each commit writes only the
        // whereToSave key.
        SharedPreferences.Editor editor = settings.edit();

        DatabaseReference refThings = database.getReference().child(databaseReference);
        listen(refThings, new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                GenericTypeIndicator<Map<String, Long>> typeIndicator = new GenericTypeIndicator<Map<String, Long>>() {};
                // Names map to prices; the iteration order of the map that SortMap.sortByValue
                // returns becomes the order of the stored array.
                Map<String, Long> map = SortMap.sortByValue(dataSnapshot.getValue(typeIndicator));

                DatabaseReference refCurrentUserBoughtThings = database.getReference().child("users").child(user.getUid()).child(boughtReference);
                listen(refCurrentUserBoughtThings, new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // A comma-separated string of display names; null when the node does not
                        // exist, which later counts as nothing bought.
                        String boughtThings = dataSnapshot.getValue(String.class);

                        DatabaseReference refCurrentUserSelectedThings = database.getReference().child("users").child(user.getUid()).child(selectedReference);
                        listen(refCurrentUserSelectedThings, new ValueEventListener() {
                            @Override
                            @SuppressLint("ApplySharedPref")
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                String selectedThings = dataSnapshot.getValue(String.class);

                                // Matching is by exact token: a bought string "Deer,Snowflake"
                                // marks Deer and Snowflake, but a token " Snowflake" with a
                                // leading space would match nothing.
                                String[] boughtThingTypes = new String[0];
                                if (boughtThings != null) {
                                    boughtThingTypes = boughtThings.split(",");
                                }

                                String[] selectedThingTypes = new String[0];
                                if (selectedThings != null) {
                                    selectedThingTypes = selectedThings.split(",");
                                }

                                assert map != null;
                                String[] thingTypes = new String[map.size()];

                                int i = 0;
                                // First pass builds "name,id" for each catalog entry, with the id
                                // derived from the name by LowerCaseWithUnderscoreString.
                                for (Object name : map.keySet()) {
                                    thingTypes[i] = MessageFormat.format("{0},{1}", name, LowerCaseWithUnderscoreString.from(name.toString()));
                                    i++;
                                }
                                i = 0;
                                // Second pass walks values() in step with keySet() through index
                                // i, relying on a map's key and value views iterating in the same
                                // order.
                                for (Object price : map.values()) {
                                    boolean selected = false;
                                    for (String selectedThingType : selectedThingTypes) {
                                        // Compares the name part before the first comma, not the
                                        // id, against the user's tokens.
                                        if (thingTypes[i].split(",")[0].equals(selectedThingType)) {
                                            selected = true;
                                        }
                                    }

                                    boolean bought = false;
                                    for (String boughtThingType : boughtThingTypes) {
                                        if (thingTypes[i].split(",")[0].equals(boughtThingType)) {
                                            bought = true;
                                        }
                                    }

                                    // Example: catalog {Snowflake=15}, bought "Snowflake" and
                                    // selected null give "Snowflake,id,false,true,15". The price
                                    // goes through toString, so MessageFormat adds no grouping
                                    // commas to large values.
                                    thingTypes[i] += MessageFormat.format(",{0},{1},{2}", selected, bought, price.toString());
                                    i++;
                                }
                                JSONArray thingsTypesJSONArr = new JSONArray(Arrays.asList(thingTypes));
                                editor.putString(whereToSave, String.valueOf(thingsTypesJSONArr));
                                // Overwrites the whole list under whereToSave each time any of the
                                // three nodes changes.
                                editor.commit();
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                Log.e(TAG, databaseError.toString());
                            }
                        });
                    }

                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Log.e(TAG, databaseError.toString());
                    }
                });
            }

            // Errors at any level are only logged; the preference keeps whatever list was written
            // last.
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e(TAG, databaseError.toString());
            }
        });
    }
}
