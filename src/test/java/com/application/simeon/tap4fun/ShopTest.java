/*
 * Robolectric tests that walk the real path into the shop, from the menu to the chooser to the
 * item list, and then tap rows as a user would. After each tap they check the toast shown, the
 * rows as drawn, the database values under the signed-in user's path and, once the list is paused,
 * what it saved. signedIn gives each test a fresh user, and open builds the three activities in
 * order and keeps the list. The tap, row and rows helpers all read that list through a measured
 * and laid-out ListView. Selection is saved only by pausing the list activity, so every check of
 * saved selection comes after shop.pause().
 */
package com.application.simeon.tap4fun;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.application.simeon.tap4fun.activities.BuyItemsActivity;
import com.application.simeon.tap4fun.activities.BuyItemsListViewActivity;
import com.application.simeon.tap4fun.activities.MenuActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.application.simeon.tap4fun.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The shop, its money check and its selection rules. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * Database prefix "users/<uid>/" for this test's user; the money, bought and selected paths
     * read and written here are all built on it.
     */
    private String node;
    /**
     * Kept so a test can pause, stop and destroy the menu on its own, apart from the list.
     */
    private ActivityController<MenuActivity> menu;
    /**
     * Pausing this controller is what makes the list save its selection, and stop/destroy followed
     * by a rebuild checks what it loads again.
     */
    private ActivityController<BuyItemsListViewActivity> shop;
    /**
     * Belongs to the current list activity; it must be fetched again whenever that activity is
     * rebuilt, because tap, row and rows all read it.
     */
    private ListView list;

    @Before
    public void signedIn() {
        // Drops any session left by an earlier test, so node names only the user signed in on the
        // next line.
        FirebaseAuth.getInstance().signOut();
        node = "users/" + signedInUser(unique("shop")).getUid() + "/";
    }

    @Test
    public void buyingDeductsMoneyAndRecordsTheItem_leavingSavesTheSelection() {
        // With 50 coins, the default rows show Deer, Snowflake and Christmas Tree bought and
        // selected, and Gift (30) and Bell (40) for sale.
        write(node + "money", 50);
        open("falling_items", R.id.buy_falling_items_btn);
        assertEquals("50", ((TextView) shop.get().findViewById(R.id.tv_money)).getText().toString());
        assertEquals(Arrays.asList("deer Deer 10 bought selected", "snowflake Snowflake 15 bought selected",
                "christmas_tree Christmas Tree 20 bought selected", "gift Gift 30 coin unselected",
                "bell Bell 40 coin unselected"), rows());

        // Buying Gift: 50 − 30 = 20 coins are left, and its title is appended to bought_items. The
        // row turns to a check mark but stays unselected.
        assertEquals(string(R.string.you_bought_new_item), tap(3));
        assertEquals(20L, read(node + "money"));
        assertEquals("Deer,Snowflake,Christmas Tree,Gift,", read(node + "bought_items"));
        assertEquals("20", ((TextView) shop.get().findViewById(R.id.tv_money)).getText().toString());
        assertEquals("gift Gift 30 bought unselected", rows().get(3));

        // Bell costs 40 and 20 is left, so it is refused; the money, the bought list and the row
        // all stay as they were.
        assertEquals(string(R.string.you_do_not_have_enough_money), tap(4));
        assertEquals(20L, read(node + "money"));
        assertEquals("Deer,Snowflake,Christmas Tree,Gift,", read(node + "bought_items"));
        assertEquals("bell Bell 40 coin unselected", rows().get(4));

        // Three items are already selected, so selecting Gift is refused with a toast. Unselecting
        // Deer shows no toast, and after that Gift can be selected.
        assertEquals(string(R.string.first_uncheck_an_item), tap(3));
        assertNull(tap(0));
        assertNull(tap(3));
        assertEquals(Arrays.asList("deer Deer 10 bought unselected", "snowflake Snowflake 15 bought selected",
                "christmas_tree Christmas Tree 20 bought selected", "gift Gift 30 bought selected",
                "bell Bell 40 coin unselected"), rows());

        // The pause writes the selected titles to the database and ITEM_TYPES to preferences. Each
        // entry there reads as title, icon, selected, bought, cost, for example
        // "Deer,deer,false,true,10".
        shop.pause();
        idle();
        assertEquals("Snowflake,Christmas Tree,Gift,", read(node + "selected_items"));
        assertEquals("[\"Deer,deer,false,true,10\",\"Snowflake,snowflake,true,true,15\","
                + "\"Christmas Tree,christmas_tree,true,true,20\",\"Gift,gift,true,true,30\","
                + "\"Bell,bell,false,false,40\"]", prefs("ITEM_TYPES"));
    }

    @Test
    public void oneClickEffectAtATimeAndExactMoneyIsEnough() {
        // Red costs exactly 25, so this amount tests that equal money is enough. Blue at 40 then
        // cannot be bought from the 0 that is left.
        write(node + "money", 25);
        open("click_effects", R.id.buy_click_effects_btn);
        assertEquals(Arrays.asList("yellow Yellow 10 bought selected", "red Red 25 coin unselected",
                "blue Blue 40 coin unselected"), rows());

        assertEquals(string(R.string.you_bought_new_item), tap(1));
        assertEquals(0L, read(node + "money"));
        assertEquals("Yellow,Red,", read(node + "bought_click_effects"));
        assertEquals(string(R.string.you_do_not_have_enough_money), tap(2));
        assertEquals("Yellow,Red,", read(node + "bought_click_effects"));

        // Only one click effect may be selected at a time: with Yellow selected, Red is refused.
        // Yellow must be unselected first, and once Red is chosen a tap on Yellow is refused in
        // turn.
        assertEquals(string(R.string.first_uncheck_an_item), tap(1));
        assertNull(tap(0));
        assertNull(tap(1));
        assertEquals(string(R.string.first_uncheck_an_item), tap(0));
        assertEquals(Arrays.asList("yellow Yellow 10 bought unselected", "red Red 25 bought selected",
                "blue Blue 40 coin unselected"), rows());

        // Android may destroy the menu below; the list then keeps the stored catalogue itself
        menu.pause().stop().destroy();
        // The list saves the single chosen effect both to the database and to the CLICK_EFFECT
        // preference, with the same trailing comma.
        shop.pause();
        idle();
        assertEquals("Red,", read(node + "selected_click_effects"));
        assertEquals("Red,", prefs("CLICK_EFFECT"));

        // Opened again, the list shows what was bought and chosen
        shop.stop().destroy();
        // Rebuilt from the same WHAT_TO_BUY intent, so the rows below come only from what was
        // saved.
        shop = Robolectric.buildActivity(BuyItemsListViewActivity.class, shop.get().getIntent()).setup();
        idle();
        // The old ListView belongs to the destroyed activity, so rows() needs the new one.
        list = shop.get().findViewById(R.id.lv_items);
        assertEquals(Arrays.asList("yellow Yellow 10 bought unselected", "red Red 25 bought selected",
                "blue Blue 40 coin unselected"), rows());
    }

    @Test
    public void leavingAListOpenedOfflineSavesNothing() {
        // The connection is dropped after the chooser is open but before the list is built, so the
        // list is created offline.
        click(start(MenuActivity.class), R.id.buy_items_btn);
        BuyItemsActivity chooser = start(BuyItemsActivity.class, nextStarted());
        offline();
        click(chooser, R.id.buy_click_effects_btn);
        shop = Robolectric.buildActivity(BuyItemsListViewActivity.class, nextStarted()).setup();
        idle();
        assertEquals(string(R.string.you_are_not_connected), toast());

        // After an offline start the pause writes nothing: the preference stays absent and the
        // database still holds the default "Yellow,".
        shop.pause();
        assertNull(prefs("CLICK_EFFECT"));
        assertEquals("Yellow,", read(node + "selected_click_effects"));
    }

    @Test
    public void threeFallingItemsStaySelectedAndLeavingWithFewerSelectsTheCheapestThree() {
        // Four items are stored as bought and the three dearest are stored as selected, so Deer
        // opens unselected.
        write(node + "bought_items", "Deer,Snowflake,Christmas Tree,Gift,");
        write(node + "selected_items", "Snowflake,Christmas Tree,Gift,");
        open("falling_items", R.id.buy_falling_items_btn);
        assertEquals("deer Deer 10 bought unselected", rows().get(0));

        // Unselecting Gift is accepted with no toast and leaves two selected. Unselecting one more
        // is refused with a different toast, which keeps Snowflake selected.
        assertNull(tap(3));
        assertEquals(string(R.string.first_check_an_item), tap(1));
        assertEquals("snowflake Snowflake 15 bought selected", rows().get(1));

        // With only two selected at pause, the save selects the cheapest three bought items, Deer
        // 10, Snowflake 15 and Christmas Tree 20, and marks Gift unselected.
        shop.pause();
        idle();
        assertEquals("Deer,Snowflake,Christmas Tree,", read(node + "selected_items"));
        assertEquals("[\"Deer,deer,true,true,10\",\"Snowflake,snowflake,true,true,15\","
                + "\"Christmas Tree,christmas_tree,true,true,20\",\"Gift,gift,false,true,30\","
                + "\"Bell,bell,false,false,40\"]", prefs("ITEM_TYPES"));
    }

    /** Menu (which stores the catalogue), Shop, then the list that the button opens. */
    private void open(String whatToBuy, int button) {
        menu = Robolectric.buildActivity(MenuActivity.class).setup();
        idle();
        click(menu.get(), R.id.buy_items_btn);
        // The chooser is built from the intent fired by the menu's button, not from a new one, so
        // the real navigation is followed.
        BuyItemsActivity chooser = start(BuyItemsActivity.class, nextStarted());
        click(chooser, button);
        Intent intent = nextStarted();
        assertEquals(BuyItemsListViewActivity.class.getName(), intent.getComponent().getClassName());
        // The button passes "falling_items" or "click_effects"; the list builds its rows from this
        // extra.
        assertEquals(whatToBuy, intent.getStringExtra("WHAT_TO_BUY"));
        shop = Robolectric.buildActivity(BuyItemsListViewActivity.class, intent).setup();
        idle();
        list = shop.get().findViewById(R.id.lv_items);
    }

    /** Taps a row as the user does; the toast it shows, or null. */
    private String tap(int position) {
        // Without this reset, a toast left over from an earlier tap would be returned for a tap
        // that shows none.
        ShadowToast.reset();
        // performItemClick needs the row's child view, so row() lays the list out first.
        list.performItemClick(row(position), position, list.getItemIdAtPosition(position));
        idle();
        // Null means the tap was accepted silently, as when an item is unselected or selected
        // within the limit.
        return ShadowToast.shownToastCount() == 0 ? null : toast();
    }

    private View row(int position) {
        // Until it is measured and laid out, the ListView has no child views and getChildAt
        // returns null. A fixed 1080 x 2400 area is large enough for the five rows used here.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2400);
        // Converts the adapter position to a child index. With the list unscrolled the first
        // visible position is 0, so the index equals the position.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Each row as seen: icon, title, cost, check or coin, background. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(i);
            // Throws ClassCastException if a row's background is not a ColorDrawable.
            int background = ((ColorDrawable) row.getBackground()).getColor();
            int mark = drawable(row, R.id.iv_buy_item);
            // Builds strings such as "gift Gift 30 coin unselected". "?" stands for a drawable or
            // colour that matches neither expected value, so a mismatch shows up in the assertion
            // diff instead of throwing.
            rows.add(RuntimeEnvironment.getApplication().getResources().getResourceEntryName(drawable(row, R.id.iv_item_icon))
                    + " " + ((TextView) row.findViewById(R.id.tv_item_title)).getText()
                    + " " + ((TextView) row.findViewById(R.id.tv_item_cost)).getText()
                    + " " + (mark == R.drawable.check ? "bought" : mark == R.drawable.coin ? "coin" : "?")
                    + " " + (background == color(R.color.selectedItem) ? "selected"
                    : background == color(R.color.unselectedItem) ? "unselected" : "?"));
        }
        return rows;
    }

    private static int drawable(View row, int id) {
        // Resolves the ImageView's drawable back to the resource id it was created from; rows()
        // compares that id with check and coin or turns it into an entry name such as "deer".
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int color(int id) {
        // Resolves the colour resource to the ARGB value that ColorDrawable.getColor returns, so
        // the two can be compared.
        return RuntimeEnvironment.getApplication().getColor(id);
    }

    private static String prefs(String key) {
        // Mode 0 is MODE_PRIVATE. Returns null when the key was never written, which is what the
        // offline test expects.
        return RuntimeEnvironment.getApplication().getSharedPreferences("DATA", 0).getString(key, null);
    }
}
