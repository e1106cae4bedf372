/*
 * Drives the menu and the screens around it under Robolectric, checking started intents, toasts,
 * view state and what the menu stores in the DATA shared preferences. Item and click-effect lists
 * are stored as JSON arrays of strings, and each entry holds name, lower-case underscored name,
 * selected flag, bought flag and price. The tests compare those strings whole. Signed-in cases
 * build an account with Host.signedInUser, then overwrite its list fields in the database. Helpers
 * at the end read the preferences, backgrounds, colours and list rows.
 */
package com.application.simeon.tap4fun;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.application.simeon.tap4fun.activities.BestRecordsActivity;
import com.application.simeon.tap4fun.activities.BuyItemsActivity;
import com.application.simeon.tap4fun.activities.ClaimRewardsActivity;
import com.application.simeon.tap4fun.activities.GameActivity;
import com.application.simeon.tap4fun.activities.HowToPlayActivity;
import com.application.simeon.tap4fun.activities.MainActivity;
import com.application.simeon.tap4fun.activities.MenuActivity;
import com.application.simeon.tap4fun.activities.SignInActivity;
import com.application.simeon.tap4fun.activities.SignUpActivity;
import com.application.simeon.tap4fun.activities.UserDataActivity;
import com.application.simeon.tap4fun.utilities.LowerCaseWithUnderscoreString;
import com.application.simeon.tap4fun.utilities.SortMap;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.application.simeon.tap4fun.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The menu and the small screens around it: rewards, best records, how to play, network status and
 * back navigation.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    @Before
    public void signedOut() {
        // Guest cases rely on this, because a user left signed in would let the menu open the
        // account screens.
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void guestMenuStoresDefaultItemsRefusesAccountScreensAndQuits() {
        MenuActivity menu = start(MenuActivity.class);
        // With no user, the stored list is the three default items, all selected and bought,
        // cheapest first.
        assertEquals("[\"Deer,deer,true,true,10\",\"Snowflake,snowflake,true,true,15\","
                + "\"Christmas Tree,christmas_tree,true,true,20\"]", prefs().getString("ITEM_TYPES", null));

        for (int id : new int[]{R.id.user_data_btn, R.id.buy_items_btn, R.id.claim_rewards_btn, R.id.best_highscores_btn}) {
            // Clearing before each click makes toast() report only this click's message.
            ShadowToast.reset();
            click(menu, id);
            assertEquals(string(R.string.first_sign_in), toast());
            assertNull(nextStarted());
        }
        click(menu, R.id.start_game_btn);
        assertStarted(GameActivity.class);
        click(menu, R.id.how_to_play_btn);
        assertStarted(HowToPlayActivity.class);
        // Guests get a back button and no sign-out label; the signed-in test checks the reverse.
        assertNull(menu.findViewById(R.id.sign_out_label));
        click(menu, R.id.back_button);
        assertStarted(MainActivity.class);

        // Quit opens the home screen at once, but back needs two presses: the first only shows a
        // toast and starts nothing.
        click(menu, R.id.quit_btn);
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
        menu.onBackPressed();
        assertEquals(string(R.string.press_again_for_quit), toast());
        assertNull(nextStarted());
        menu.onBackPressed();
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void signedInMenuStoresCatalogueMergedWithTheUsersListsCheapestFirst() {
        // The path ends with a slash, so field names can be appended to it.
        String node = "users/" + signedInUser(unique("menu")).getUid() + "/";
        write(node + "bought_items", "Deer,Snowflake,Christmas Tree,Bell,");
        write(node + "selected_items", "Deer,Christmas Tree,Bell,");
        write(node + "bought_click_effects", "Yellow,Blue,");
        write(node + "selected_click_effects", "Blue,");
        ShadowToast.reset();

        MenuActivity menu = start(MenuActivity.class);
        // The catalogue has five items priced 10 to 40. Bell is bought and selected, Snowflake
        // bought but not selected, and Gift neither. The flags follow the written lists and the
        // order follows price.
        assertEquals("[\"Deer,deer,true,true,10\",\"Snowflake,snowflake,false,true,15\","
                + "\"Christmas Tree,christmas_tree,true,true,20\",\"Gift,gift,false,false,30\","
                + "\"Bell,bell,true,true,40\"]", prefs().getString("ITEM_TYPES", null));
        // Effects merge the same way: Yellow bought only, Red neither, and Blue bought and
        // selected, in price order 10, 25, 40.
        assertEquals("[\"Yellow,yellow,false,true,10\",\"Red,red,false,false,25\",\"Blue,blue,true,true,40\"]",
                prefs().getString("CLICK_EFFECTS", null));

        // The lists are followed: a later choice in the database reaches the stored list.
        write(node + "selected_click_effects", "Yellow,");
        assertTrue(prefs().getString("CLICK_EFFECTS", "").startsWith("[\"Yellow,yellow,true,true,10\""));

        // When signed in, the sign-out label takes the place of the back button.
        assertNotNull(menu.findViewById(R.id.sign_out_label));
        assertNull(menu.findViewById(R.id.back_button));
        click(menu, R.id.user_data_btn);
        assertStarted(UserDataActivity.class);
        click(menu, R.id.buy_items_btn);
        assertStarted(BuyItemsActivity.class);
        click(menu, R.id.claim_rewards_btn);
        assertStarted(ClaimRewardsActivity.class);
        click(menu, R.id.best_highscores_btn);
        assertStarted(BestRecordsActivity.class);
        // No toast at all, because every account screen opens for a signed-in user.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void theMenuFollowsEachListOnceAndStopsWhenDestroyed() {
        String node = "users/" + signedInUser(unique("follow")).getUid() + "/";
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class).setup();
        idle();
        // Gift and then Bell are bought before counting starts, so the counter sees only the
        // selection change below.
        write(node + "bought_items", "Deer,Snowflake,Christmas Tree,Gift,");
        write(node + "bought_items", "Deer,Snowflake,Christmas Tree,Gift,Bell,");
        int[] writes = {0};
        // Counts ITEM_TYPES writes only; changes to any other key add zero.
        SharedPreferences.OnSharedPreferenceChangeListener counter = (preferences, key) -> writes[0] += "ITEM_TYPES".equals(key) ? 1 : 0;
        prefs().registerOnSharedPreferenceChangeListener(counter);

        write(node + "selected_items", "Deer,Gift,Bell,");
        // One database change gives exactly one preference write, so the list is followed by one
        // listener, not several.
        assertEquals(1, writes[0]);
        assertTrue(prefs().getString("ITEM_TYPES", "").endsWith("\"Gift,gift,true,true,30\",\"Bell,bell,true,true,40\"]"));

        // After destroy, a further database change must not reach the preferences, shown by the
        // count staying at 1.
        menu.pause().stop().destroy();
        write(node + "selected_items", "Deer,Snowflake,Bell,");
        assertEquals(1, writes[0]);
        prefs().unregisterOnSharedPreferenceChangeListener(counter);
    }

    @Test
    public void claimRewardsShowsTheFullPuzzleFromNinePartsOnly() {
        // commit writes at once, so the activity started next reads the new count.
        prefs().edit().putInt("PUZZLE_PARTS", 8).commit();
        ClaimRewardsActivity rewards = start(ClaimRewardsActivity.class);
        // Below nine parts the hidden image shows with a Parts n/9 counter; at nine the full image
        // shows and the counter is hidden.
        assertEquals(R.drawable.puzzle_hidden, background(rewards, R.id.claim_rewards_view));
        TextView parts = rewards.findViewById(R.id.puzzle_parts);
        assertEquals(View.VISIBLE, parts.getVisibility());
        assertEquals("Parts: 8/9", parts.getText().toString());

        prefs().edit().putInt("PUZZLE_PARTS", 9).commit();
        rewards = start(ClaimRewardsActivity.class);
        assertEquals(R.drawable.puzzle_full, background(rewards, R.id.claim_rewards_view));
        assertEquals(View.INVISIBLE, rewards.findViewById(R.id.puzzle_parts).getVisibility());
    }

    @Test
    public void bestRecordsListTheTenBestOfEachModeBestFirst() {
        Map<String, Object> classic = new HashMap<>();
        // Twelve scores under keys playera to playerl, so the two lowest, 5 and 10, fall outside
        // the ten rows listed.
        long[] scores = {70, 5, 120, 40, 95, 10, 60, 110, 30, 80, 20, 50};
        for (int i = 0; i < scores.length; i++) {
            classic.put("player" + (char) ('a' + i), scores[i]);
        }
        // Clearing with null first removes entries left by other tests, since the database
        // persists for the run.
        write("highscores_classic", null);
        write("highscores_classic", classic);
        // With swap mode empty, the swap tab should show an empty list, not fail.
        write("highscores_swap", null);

        BestRecordsActivity records = start(BestRecordsActivity.class);
        List<String> top = Arrays.asList("1. playerc : 120", "2. playerh : 110", "3. playere : 95",
                "4. playerj : 80", "5. playera : 70", "6. playerg : 60", "7. playerl : 50",
                "8. playerd : 40", "9. playeri : 30", "10. playerk : 20");
        assertEquals(top, rows(records));

        click(records, R.id.tv_swap_mode);
        assertEquals(new ArrayList<String>(), rows(records));
        // The chosen tab's background takes the selectedItem colour.
        assertEquals(color(R.color.selectedItem), ((ColorDrawable) records.findViewById(R.id.tv_swap_mode).getBackground()).getColor());

        Map<String, Object> swap = new HashMap<>();
        swap.put("slow", 3L);
        swap.put("fast", 9L);
        // Swap scores written while classic is shown appear best first once the swap tab is chosen
        // again.
        write("highscores_swap", swap);
        click(records, R.id.tv_classic_mode);
        assertEquals(top, rows(records));
        click(records, R.id.tv_swap_mode);
        assertEquals(Arrays.asList("1. fast : 9", "2. slow : 3"), rows(records));
    }

    @Test
    public void howToPlayShowsTheInstructionsAndGoesBackToTheMenu() {
        HowToPlayActivity howTo = start(HowToPlayActivity.class);
        View content = howTo.getWindow().getDecorView();
        // Each instruction text must sit in exactly one view, and that view must be visible.
        for (int id : new int[]{R.string.how_to_play_goal, R.string.how_to_play_score, R.string.how_to_play_game_over}) {
            ArrayList<View> found = new ArrayList<>();
            content.findViewsWithText(found, string(id), View.FIND_VIEWS_WITH_TEXT);
            assertEquals(1, found.size());
            assertTrue(found.get(0).isShown());
        }
        click(howTo, R.id.back_label);
        assertStarted(MenuActivity.class);
    }

    @Test
    public void offlineScreensShowTheIconToastOnceAndDisableTheirControls() {
        // The active network is cleared before any screen starts, so each screen's first check
        // already sees no connection.
        offline();
        MenuActivity menu = start(MenuActivity.class);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.iv_missing_network).getVisibility());
        assertEquals(string(R.string.you_are_not_connected), toast());
        // Controls that need the network are disabled, while how-to-play stays enabled.
        assertDisabled(menu, R.id.start_game_btn, R.id.buy_items_btn);
        assertTrue(menu.findViewById(R.id.how_to_play_btn).isEnabled());
        ShadowToast.reset();
        menu.updateUi(); // what the 5 s re-check calls: still offline, no second toast
        assertEquals(0, ShadowToast.shownToastCount());

        // Each screen shows the offline toast on its own first check.
        SignUpActivity signUp = start(SignUpActivity.class);
        assertEquals(string(R.string.you_are_not_connected), toast());
        assertDisabled(signUp, R.id.submit_btn);
        SignInActivity signIn = start(SignInActivity.class);
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.iv_missing_network).getVisibility());
        assertDisabled(signIn, R.id.submit_btn, R.id.tv_forgot_password, R.id.sign_in_button);
    }

    @Test
    public void losingTheNetworkShowsWithinTheFiveSecondRecheck() throws InterruptedException {
        MenuActivity menu = start(MenuActivity.class);
        View icon = menu.findViewById(R.id.iv_missing_network);
        assertEquals(View.INVISIBLE, icon.getVisibility());
        assertTrue(menu.findViewById(R.id.start_game_btn).isEnabled());

        // Going offline changes nothing at once; the icon waits for the next periodic check.
        offline();
        idle();
        assertEquals(View.INVISIBLE, icon.getVisibility());
        // Polls in real time for up to 6.5 s, a margin over the 5 s re-check, calling idle after
        // each sleep so anything posted to the main thread runs.
        long end = System.currentTimeMillis() + 6500;
        while (icon.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertDisabled(menu, R.id.start_game_btn, R.id.buy_items_btn);
        assertEquals(string(R.string.you_are_not_connected), toast());
    }

    @Test
    public void backFragmentIconAndLabelBothOpenTheNamedActivity() {
        BuyItemsActivity shop = start(BuyItemsActivity.class); // names MainActivity
        click(shop, R.id.back_button);
        assertStarted(MainActivity.class);
        // The label of the same fragment leads to the same target.
        click(shop, R.id.back_label);
        assertStarted(MainActivity.class);
    }

    @Test
    public void sortByValueIsAscendingKeepsTiesAndTurnsNullIntoEmpty_idsAreLowerCaseWithUnderscores() {
        Map<String, Long> prices = new LinkedHashMap<>();
        prices.put("Bell", 40L);
        prices.put("Deer", 10L);
        prices.put("Gift", 20L);
        // Gift and Christmas Tree tie at 20; List.sort is stable, so Gift keeps its place before
        // the tree.
        prices.put("Christmas Tree", 20L);
        Map<String, Long> sorted = SortMap.sortByValue(prices);
        assertEquals(Arrays.asList(10L, 20L, 20L, 40L), new ArrayList<>(sorted.values()));
        assertEquals("Deer", sorted.keySet().iterator().next());
        // Map equality ignores order, so this only shows that no entry was lost or changed.
        assertEquals(prices, sorted);
        // A null map, such as a database node with no data, gives an empty map.
        assertTrue(SortMap.sortByValue(null).isEmpty());

        assertEquals("christmas_tree", LowerCaseWithUnderscoreString.from("Christmas Tree"));
        assertEquals("deer", LowerCaseWithUnderscoreString.from("Deer"));
    }

    private static SharedPreferences prefs() {
        // All screens share the DATA file; mode 0 is private mode.
        return RuntimeEnvironment.getApplication().getSharedPreferences("DATA", 0);
    }

    private static void assertStarted(Class<? extends Activity> expected) {
        // Takes the next started intent, so successive calls check the starts in order.
        Intent intent = nextStarted();
        assertNotNull("nothing started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    private static void assertDisabled(Activity activity, int... ids) {
        for (int id : ids) {
            // The failure message names the resource of the view that was still enabled.
            assertFalse(activity.getResources().getResourceEntryName(id), activity.findViewById(id).isEnabled());
        }
    }

    private static int background(Activity activity, int id) {
        // Gives the drawable resource the background was created from, so it can be compared with
        // R.drawable ids.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static int color(int id) {
        return RuntimeEnvironment.getApplication().getColor(id);
    }

    private static List<String> rows(Activity records) {
        ListView list = records.findViewById(R.id.lv_best_highscores);
        List<String> rows = new ArrayList<>();
        // With no adapter set, there are no rows; each row is the item's string form, such as 1.
        // playerc : 120.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return rows;
    }
}
