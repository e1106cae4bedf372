/*
 * Shows up to ten best scores for the chosen game mode, read once from the Firebase Realtime
 * Database node "highscores_" plus the mode name. onCreate sets up a hidden spinner, a back-button
 * fragment and a connectivity fragment, and wires the two mode tabs. The tabs only switch the
 * mode, clear the loaded flag and call updateUi, the one method that fetches data. The two boolean
 * flags make repeated updateUi calls fetch once per mode while connected, and show the offline
 * toast once per disconnection.
 */
package com.application.simeon.tap4fun.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.application.simeon.tap4fun.R;
import com.application.simeon.tap4fun.fragments.BackButtonFragment;
import com.application.simeon.tap4fun.fragments.CheckInternetConnectionFragment;
import com.application.simeon.tap4fun.utilities.SortMap;
import com.github.ybq.android.spinkit.style.Circle;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;

import java.util.Map;

public class BestRecordsActivity extends AppCompatActivity {
    private final String TAG = getClass().getSimpleName();

    private Context context;
    private ProgressBar progressBar;
    private FirebaseDatabase database = FirebaseDatabase.getInstance();
    private CheckInternetConnectionFragment checkInternetConnectionFragment;

    /**
     * Either "classic" or "swap"; it is appended to "highscores_" to choose the database node, so
     * it must match the node names exactly.
     */
    private String selectedGameMode = "classic";
    /**
     * Set before the read starts, so a second updateUi call during the fetch does not start
     * another read; cleared only by a mode switch.
     */
    private boolean isUiAlreadyLoaded = false;
    /**
     * Reset on the next connected call, so the offline toast shows again only after connectivity
     * returned and was lost again.
     */
    private boolean isNetworkMessageShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_best_records);
        context = this;

        progressBar = findViewById(R.id.progress);
        Circle circle = new Circle();
        progressBar.setIndeterminateDrawable(circle);
        progressBar.bringToFront();
        // Stays hidden until updateUi starts a fetch.
        progressBar.setVisibility(View.INVISIBLE);

        // The back button is told its target screen by name, here "MenuActivity".
        BackButtonFragment backButtonFragment = BackButtonFragment.newInstance("MenuActivity");
        getSupportFragmentManager().beginTransaction().replace(R.id.navigation_fragment, backButtonFragment).commit();

        checkInternetConnectionFragment = CheckInternetConnectionFragment.newInstance(getClass().getSimpleName());
        getSupportFragmentManager().beginTransaction().replace(R.id.missing_network, checkInternetConnectionFragment).commit();

        TextView tvClassicMode = findViewById(R.id.tv_classic_mode);
        TextView tvSwapMode = findViewById(R.id.tv_swap_mode);

        tvClassicMode.setOnClickListener((View view) -> {
            // Tapping the tab that is already active does nothing, so it neither refetches nor
            // resets the colours.
            if (!selectedGameMode.equals("classic")) {
                tvClassicMode.setBackgroundColor(getResources().getColor(R.color.selectedItem));
                tvSwapMode.setBackgroundColor(getResources().getColor(R.color.defaultTextView));
                selectedGameMode = "classic";
                isUiAlreadyLoaded = false;
                updateUi();
            }
        });
        tvSwapMode.setOnClickListener((View view) -> {
            if (!selectedGameMode.equals("swap")) {
                tvClassicMode.setBackgroundColor(getResources().getColor(R.color.defaultTextView));
                tvSwapMode.setBackgroundColor(getResources().getColor(R.color.selectedItem));
                selectedGameMode = "swap";
                isUiAlreadyLoaded = false;
                updateUi();
            }
        });
    }

    /**
     * If connected and this mode is not yet loaded, it starts one read and fills the list from its
     * callback; if offline, it only shows the toast once.
     */
    public void updateUi() {
        if (checkInternetConnectionFragment.isConnected()) {
            if (!isUiAlreadyLoaded) {
                isUiAlreadyLoaded = true;
                isNetworkMessageShown = false;
                progressBar.setVisibility(View.VISIBLE);
                final DatabaseReference refHighscores = database.getReference().child("highscores_" + selectedGameMode);
                // A single read, not a live listener, so scores that change later appear only
                // after switching modes and back.
                refHighscores.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        GenericTypeIndicator<Map<String, Long>> genericTypeIndicator = new GenericTypeIndicator<Map<String, Long>>() {
                        };
                        Map<String, Long> map = SortMap.sortByValue(dataSnapshot.getValue(genericTypeIndicator));

                        String[] bestHighscores;
                        assert map != null;
                        // The array length is min(size, 10): 4 scores give 4 rows, and 25 scores
                        // give 10.
                        if (map.size() <= 10) {
                            bestHighscores = new String[map.size()];
                        } else {
                            bestHighscores = new String[10];
                        }

                        // The map is ascending, so the rows are filled from the bottom and the
                        // lowest entries beyond the ten best are skipped.
                        int i = map.size() - 1;
                        // With 12 entries, i starts at 11; the two lowest keys get 11 and 10 and
                        // are skipped, the third gets 9 ("10. name : "), and the highest gets 0
                        // ("1. name : ").
                        for (Object key : map.keySet()) {
                            if (i < bestHighscores.length) {
                                bestHighscores[i] = (i + 1) + ". " + key + " : ";
                            }
                            i--;
                        }
                        // This walks the same indexes over the values, which relies on values()
                        // iterating in the same order as keySet(), so each score lands on its own
                        // name's row.
                        i = map.size() - 1;
                        for (Object value : map.values()) {
                            if (i < bestHighscores.length) {
                                bestHighscores[i] = bestHighscores[i] + value;
                            }
                            i--;
                        }

                        ListView lvBestHighscores = findViewById(R.id.lv_best_highscores);

                        // Each string is shown in one row using the scores_list layout.
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.scores_list, bestHighscores);
                        lvBestHighscores.setAdapter(adapter);
                        progressBar.setVisibility(View.INVISIBLE);

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // The loaded flag stays true, so a failed read is retried only after the
                        // mode changes.
                        Log.e(TAG, databaseError.toString());
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });
            }
        } else {
            // While offline, a stale list from an earlier load stays on screen.
            if (!isNetworkMessageShown) {
                Toast.makeText(context, getResources().getString(R.string.you_are_not_connected), Toast.LENGTH_SHORT).show();
                isNetworkMessageShown = true;
            }
        }
    }

}
