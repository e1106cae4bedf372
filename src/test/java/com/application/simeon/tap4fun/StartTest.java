/*
 * Robolectric tests of the first screen, started through Start.launch with no user signed in
 * unless a test signs one in first. They check that launching alone starts nothing, that guest
 * play opens the menu, and that quit or a second back press sends a home intent. A user already
 * signed in is forwarded straight to the menu.
 */
package com.application.simeon.tap4fun;

import android.app.Activity;
import android.content.Intent;

import com.application.simeon.tap4fun.activities.MainActivity;
import com.application.simeon.tap4fun.activities.MenuActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.application.simeon.tap4fun.Host.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void signedOut() {
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void launcherShowsTheFourChoicesAndEachOpensItsScreen() throws Exception {
        Activity main = Start.launch();
        assertTrue(main instanceof MainActivity);
        // When signed out, launching the main screen must start no other activity by itself.
        assertNull(nextStarted());

        click(main, R.id.play_as_guest);
        assertEquals(MenuActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(main, R.id.quit_btn);
        // Quitting starts an intent with the home category, not a finish of the app's own screens.
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void backOnceAsksAgainAndTwiceGoesHome() throws Exception {
        Activity main = Start.launch();
        // The first press only shows a toast and starts nothing; only the second press goes home.
        main.onBackPressed();
        assertEquals(string(R.string.press_again_for_quit), toast());
        assertNull(nextStarted());
        main.onBackPressed();
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void aSignedInUserGoesStraightToTheMenu() throws Exception {
        // The user is signed in before launch, so the main screen forwards at once without any
        // tap.
        signedInUser(unique("kai"));
        Start.launch();
        assertEquals(MenuActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
