/*
 * A shop list for one category, chosen by the "WHAT_TO_BUY" extra: click effects (one may be
 * selected) or falling items (three are selected). Called once while connected, updateUi attaches
 * a live listener on the user's money. It also picks the category's SharedPreferences key and
 * database children, parses the cached item strings from the "DATA" preferences and binds them to
 * the ListView. Taps either buy an unbought item, spending money and appending its name in the
 * database, or toggle selection of a bought item within the category limit. onPause writes the
 * items and selection back to preferences and the database, and onDestroy detaches the money
 * listener.
 */
package com.application.simeon.tap4fun.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.application.simeon.tap4fun.R;
import com.application.simeon.tap4fun.fragments.BackButtonFragment;
import com.application.simeon.tap4fun.fragments.CheckInternetConnectionFragment;
import com.application.simeon.tap4fun.models.Item;
import com.github.ybq.android.spinkit.style.Circle;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;

/**
 * commit() is used on purpose in onPause so the preferences are written synchronously before the
 * screen goes away.
 */
@SuppressLint("ApplySharedPref")
public class BuyItemsListViewActivity extends AppCompatActivity {
    private final String TAG = getClass().getSimpleName();
    /**
     * Items parsed from the cached strings; they back the adapter, and list positions index into
     * it directly.
     */
    private ArrayList<Item> thingTypes = new ArrayList<>();
    /**
     * The raw cached strings; onPause clears them and refills them from thingTypes in the same
     * order.
     */
    private ArrayList<String> arrFromMemory;
    private ProgressBar progressBar;
    private Context context;
    /**
     * The latest balance pushed by the money listener; purchases are checked against it and
     * subtracted from it locally before the write.
     */
    private int money;
    /**
     * Set in updateUi to the category maximum (1 or 3) rather than counted from the stored flags,
     * then moved by each toggle; onPause compares it to the maximum.
     */
    private int selectedThingTypesNum;
    private TextView tvMoney;
    private ListView lvThings;

    private FirebaseAuth authentication = FirebaseAuth.getInstance();
    /**
     * Read once when the activity is built; every per-user database path below uses this user's
     * uid.
     */
    private FirebaseUser user = authentication.getCurrentUser();
    private FirebaseDatabase database = FirebaseDatabase.getInstance();
    /**
     * These three names are set per category in updateUi: the preferences key for the item list,
     * and the user's database children for bought and selected names.
     */
    private String thingsReference;
    private String boughtThingsReference;
    private String selectedThingsReference;
    private SharedPreferences settings;
    private CheckInternetConnectionFragment checkInternetConnectionFragment;
    /**
     * Kept so onDestroy can detach the same listener.
     */
    private ValueEventListener moneyListener;

    /**
     * Also gates onPause, so nothing is saved if the list was never loaded.
     */
    private boolean isUiAlreadyLoaded = false;
    private boolean isNetworkMessageShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_items_list_view);
        context = this;

        progressBar = findViewById(R.id.progress);
        Circle circle = new Circle();
        progressBar.setIndeterminateDrawable(circle);
        progressBar.bringToFront();
        progressBar.setVisibility(View.INVISIBLE);

        // The back button returns to "BuyItemsActivity" by name.
        BackButtonFragment backButtonFragment = BackButtonFragment.newInstance("BuyItemsActivity");
        getSupportFragmentManager().beginTransaction().replace(R.id.navigation_fragment, backButtonFragment).commit();

        checkInternetConnectionFragment = CheckInternetConnectionFragment.newInstance(getClass().getSimpleName());
        getSupportFragmentManager().beginTransaction().replace(R.id.missing_network, checkInternetConnectionFragment).commit();

        ImageView ivMoney = findViewById(R.id.iv_money);
        lvThings = findViewById(R.id.lv_items);
        tvMoney = findViewById(R.id.tv_money);
        ivMoney.setImageResource(R.drawable.coin);

    }

    /**
     * It loads once while connected; later calls while connected do nothing, and offline calls
     * only toast once.
     */
    public void updateUi() {
        if (checkInternetConnectionFragment.isConnected()) {
            if (!isUiAlreadyLoaded) {
                isNetworkMessageShown = false;
                DatabaseReference refMoney = database.getReference().child("users").child(user.getUid()).child("money");
                // A live listener, so the balance shown here also reflects the write made after
                // each purchase.
                moneyListener = refMoney.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The value is converted through its string form, so a stored 250 becomes
                        // the int 250.
                        money = Integer.parseInt(String.valueOf(dataSnapshot.getValue()));
                        tvMoney.setText(String.valueOf(dataSnapshot.getValue()));
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e(TAG, databaseError.toString());
                    }
                });

                // Only "click_effects" selects click effects; any other extra value falls through
                // to falling items.
                if (getIntent().getStringExtra("WHAT_TO_BUY").equals("click_effects")) {
                    thingsReference = "CLICK_EFFECTS";
                    boughtThingsReference = "bought_click_effects";
                    selectedThingsReference = "selected_click_effects";
                    selectedThingTypesNum = 1;
                } else {
                    thingsReference = "ITEM_TYPES";
                    boughtThingsReference = "bought_items";
                    selectedThingsReference = "selected_items";
                    selectedThingTypesNum = 3;
                }

                // The "DATA" file in private mode (0); the stored value is a JSON array of
                // strings, which Gson reads into a String[].
                settings = getSharedPreferences("DATA", 0);
                String strJSON = settings.getString(thingsReference, "NULL");
                Gson gson = new Gson();
                arrFromMemory = new ArrayList<>(Arrays.asList(gson.fromJson(strJSON, String[].class)));

                // Each stored entry is "name,icon,selected,bought,cost"
                for (int i = 0; i < arrFromMemory.size(); i++) {
                    // For example, "a,b,false,true,50" gives name a, icon b, not selected, cost 50
                    // (field 4) and bought (field 3), since the constructor takes the cost before
                    // the bought flag.
                    thingTypes.add(new Item(arrFromMemory.get(i).split(",")[0], arrFromMemory.get(i).split(",")[1], Boolean.parseBoolean(arrFromMemory.get(i).split(",")[2]), Integer.parseInt(arrFromMemory.get(i).split(",")[4]), Boolean.parseBoolean(arrFromMemory.get(i).split(",")[3])));
                }


                // Reuses convertView when given and otherwise inflates item_list, so every row
                // binds the same four views.
                ArrayAdapter<Item> adapter = new ArrayAdapter<Item>(context, R.layout.item_list, thingTypes) {
                    @NonNull
                    @Override
                    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                        View root = convertView;
                        if (convertView == null) {
                            root = LayoutInflater.from(getContext()).inflate(R.layout.item_list, parent, false);
                        }

                        // The background always follows the item's selected flag, so recycled rows
                        // don't keep a stale colour.
                        if (thingTypes.get(position).isSelected()) {
                            root.setBackgroundColor(getResources().getColor(R.color.selectedItem));
                        } else {
                            root.setBackgroundColor(getResources().getColor(R.color.unselectedItem));
                        }

                        ImageView ivThingIcon = root.findViewById(R.id.iv_item_icon);
                        TextView tvItemTitle = root.findViewById(R.id.tv_item_title);
                        ImageView ivBuyItem = root.findViewById(R.id.iv_buy_item);
                        TextView tvItemCost = root.findViewById(R.id.tv_item_cost);

                        // The icon name serves as the resource name for both the drawable and the
                        // title string.
                        ivThingIcon.setImageResource(getResourceByIdentifier(context, thingTypes.get(position).getIconName(), "drawable"));
                        // A check mark marks owned items; unowned ones show a coin next to their
                        // price.
                        if (thingTypes.get(position).isBought()) {
                            ivBuyItem.setImageResource(R.drawable.check);
                        } else {
                            ivBuyItem.setImageResource(R.drawable.coin);
                        }
                        tvItemTitle.setText(getResourceByIdentifier(context, thingTypes.get(position).getIconName(), "string"));
                        tvItemCost.setText(String.valueOf(thingTypes.get(position).getCost()));

                        return root;
                    }

                };
                lvThings.setAdapter(adapter);

                // There are three branches: buy an unowned item, toggle the single click effect,
                // or toggle falling items while keeping three selected.
                lvThings.setOnItemClickListener((adapterView, view, position, id) -> {
                    if (!thingTypes.get(position).isBought()) {
                        // Equal funds are enough: with money 100 and cost 100, the purchase goes
                        // through and leaves 0.
                        if (money >= thingTypes.get(position).getCost()) {
                            // The item is marked bought locally before any write, and the new
                            // balance is written without waiting for confirmation.
                            thingTypes.get(position).setBought();
                            money -= thingTypes.get(position).getCost();
                            final DatabaseReference refMoneyForAdding = database.getReference().child("users").child(user.getUid()).child("money");
                            refMoneyForAdding.setValue(money);

                            final DatabaseReference refBoughtThings = database.getReference().child("users").child(user.getUid()).child(boughtThingsReference);
                            // Read-then-write append: an existing "a,b," becomes "a,b,c," after
                            // buying c; a purchase does not select the item.
                            refBoughtThings.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    refBoughtThings.setValue(MessageFormat.format("{0}{1},", dataSnapshot.getValue(), thingTypes.get(position).getItemName()));
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    Log.e("Err", databaseError.toString());
                                }
                            });

                            ((ImageView) view.findViewById(R.id.iv_buy_item)).setImageResource(R.drawable.check);
                            // The row's icon is switched directly, without refreshing the adapter.
                            Toast.makeText(context, R.string.you_bought_new_item, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, R.string.you_do_not_have_enough_money, Toast.LENGTH_LONG).show();
                        }
                    } else if (thingsReference.equals("CLICK_EFFECTS")) {
                        // With a limit of one, a selected effect can always be cleared, but
                        // another can only be selected once the count is back to 0.
                        if (thingTypes.get(position).isSelected()) {
                            thingTypes.get(position).setSelected(false);
                            view.setBackgroundColor(getResources().getColor(R.color.unselectedItem));
                            selectedThingTypesNum--;
                        } else {
                            if (selectedThingTypesNum > 0) {
                                Toast.makeText(context, R.string.first_uncheck_an_item, Toast.LENGTH_LONG).show();
                            } else {
                                thingTypes.get(position).setSelected(true);
                                view.setBackgroundColor(getResources().getColor(R.color.selectedItem));
                                selectedThingTypesNum++;
                            }
                        }
                    } else {
                        // Falling items stay at three: a deselect is allowed only at 3 (going to
                        // 2), after which a new selection must bring the count back to 3.
                        if (thingTypes.get(position).isSelected()) {
                            if (selectedThingTypesNum < 3) {
                                Toast.makeText(context, R.string.first_check_an_item, Toast.LENGTH_LONG).show();
                            } else {
                                thingTypes.get(position).setSelected(false);
                                view.setBackgroundColor(getResources().getColor(R.color.unselectedItem));
                                selectedThingTypesNum--;
                            }
                        } else {
                            if (selectedThingTypesNum < 3) {
                                thingTypes.get(position).setSelected(true);
                                view.setBackgroundColor(getResources().getColor(R.color.selectedItem));
                                selectedThingTypesNum++;
                            } else {
                                Toast.makeText(context, R.string.first_uncheck_an_item, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                progressBar.setVisibility(View.INVISIBLE);
                // Set only after the list and handlers are in place, which also enables saving in
                // onPause.
                isUiAlreadyLoaded = true;
            }
        } else {
            // The offline toast shows once until a connected call re-arms it.
            if (!isNetworkMessageShown) {
                Toast.makeText(context, getResources().getString(R.string.you_are_not_connected), Toast.LENGTH_SHORT).show();
                isNetworkMessageShown = true;
            }
        }
    }

    @Override
    protected void onPause() {
        // It rebuilds the cached strings from the current items, saves them to preferences, and
        // writes the selected names to the database.
        super.onPause();
        // Nothing was loaded while offline, so there is nothing to save
        if (!isUiAlreadyLoaded) {
            return;
        }

        progressBar.setVisibility(View.VISIBLE);

        // The same per-category limits as in updateUi: 1 for click effects and 3 for falling
        // items.
        int maxSelectedThingsTypesNum;
        if (thingsReference.equals("CLICK_EFFECTS")) {
            maxSelectedThingsTypesNum = 1;
        } else {
            maxSelectedThingsTypesNum = 3;
        }

        arrFromMemory.clear();

        StringBuilder selectedItems = new StringBuilder();
        for (int i = 0; i < thingTypes.size(); i++) {
            // If the count is not at the limit, the selection is reset to the first items in list
            // order; with falling items at 2, positions 0, 1 and 2 become selected and the rest
            // are cleared.
            if (selectedThingTypesNum != maxSelectedThingsTypesNum) {
                if (i < maxSelectedThingsTypesNum) {
                    thingTypes.get(i).setSelected(true);
                } else {
                    thingTypes.get(i).setSelected(false);
                }
            }

            // Written back in the same five-field order that updateUi parses.
            arrFromMemory.add(MessageFormat.format("{0},{1},{2},{3},{4}", thingTypes.get(i).getItemName(), thingTypes.get(i).getIconName(), thingTypes.get(i).isSelected(), thingTypes.get(i).isBought(), thingTypes.get(i).getCost()));
            // For falling items, every selected name is appended, for example "a,b,c,".
            if (thingsReference.equals("ITEM_TYPES")) {
                if (thingTypes.get(i).isSelected()) {
                    selectedItems.append(thingTypes.get(i).getItemName()).append(",");
                }
            } else {
                // Only the first selected click effect is kept
                if (thingTypes.get(i).isSelected() && selectedItems.length() == 0) {
                    selectedItems.append(thingTypes.get(i).getItemName()).append(",");
                }
            }
        }
        // This overwrites the user's selected child with the comma-terminated name list built
        // above.
        DatabaseReference refSelectedThings = database.getReference().child("users").child(user.getUid()).child(selectedThingsReference);
        refSelectedThings.setValue(selectedItems.toString());

        SharedPreferences.Editor editor = settings.edit();

        // The chosen click effect is also cached under its own "CLICK_EFFECT" key.
        if (thingsReference.equals("CLICK_EFFECTS")) {
            editor.putString("CLICK_EFFECT", selectedItems.toString());
        }
        // The JSONArray serialises the strings as a JSON array, the same shape Gson reads in
        // updateUi.
        JSONArray array = new JSONArray(arrFromMemory);
        editor.putString(thingsReference, String.valueOf(array));
        editor.commit();

        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when the list was never loaded while connected, in which case no listener was
        // attached.
        if (moneyListener != null) {
            database.getReference().child("users").child(user.getUid()).child("money").removeEventListener(moneyListener);
        }
    }

    /**
     * Looks up a resource id by name and type in this app's package; getIdentifier returns 0 when
     * no resource matches.
     */
    public int getResourceByIdentifier(Context context, String resName, String resType) {
        return context.getResources().getIdentifier(resName, resType, context.getPackageName());
    }
}
