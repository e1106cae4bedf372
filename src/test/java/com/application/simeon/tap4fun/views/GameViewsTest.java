/*
 * Robolectric tests that play both game screens while their loop runs on its own thread. They use
 * native graphics and a SurfaceView shadow whose holder draws into a screen-sized bitmap and
 * records pixels of each posted frame. The view's private items list is read by reflection, and
 * frozen stops the loop with the pause button. tap sends ACTION_DOWN events, after which the tests
 * check the view's score, lifes and money fields, the "DATA" preferences, the database values and
 * the Game Over intent. FRAMES, PROBED and PROBE are static, written by the loop thread and read
 * by the test, so signedOut resets them before every test.
 */
package com.application.simeon.tap4fun.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.application.simeon.tap4fun.R;
import com.application.simeon.tap4fun.activities.ClassicModeGameSinglePlayerActivity;
import com.application.simeon.tap4fun.activities.GameOverActivity;
import com.application.simeon.tap4fun.activities.MenuActivity;
import com.application.simeon.tap4fun.activities.SwapModeGameSinglePlayerActivity;
import com.application.simeon.tap4fun.models.Item;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static com.application.simeon.tap4fun.Host.*;
import static org.junit.Assert.*;

/**
 * The two game screens, played with taps on the game view while its loop runs on its own thread.
 * Where a test needs taps to land deterministically it stops the loop with the pause button and
 * sets playing again, so taps count while nothing moves; it then taps where the items were last
 * drawn.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameViewsTest.ShadowDrawableSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameViewsTest {
    /** The background colour of each frame a game view posts, at its rightmost column. */
    static final List<Integer> FRAMES = Collections.synchronizedList(new ArrayList<>());
    /** The colour at the point PROBE of each frame, once a test sets PROBE. */
    static final List<Integer> PROBED = Collections.synchronizedList(new ArrayList<>());
    /**
     * An {x, y} pixel to sample in each frame, or null for no sampling. It is volatile because the
     * test writes it and the loop thread reads it.
     */
    static volatile int[] PROBE;
    /**
     * The colour expected at the rightmost column of a normal frame.
     */
    private static final int BACKGROUND = Color.rgb(30, 0, 43);
    /**
     * This and RED are the colours expected at the rightmost column during the swap flash.
     */
    private static final int DARK_RED = Color.rgb(61, 0, 3);
    private static final int RED = Color.rgb(132, 0, 6);
    /**
     * The controller of the game activity most recently built by play; pauseButton, the tests and
     * stopLoop all act on it.
     */
    private ActivityController<? extends Activity> game;

    @Before
    public void signedOut() {
        FirebaseAuth.getInstance().signOut();
        // These lists are static, so they keep frames from earlier tests unless they are cleared
        // here.
        FRAMES.clear();
        PROBED.clear();
        PROBE = null;
    }

    @After
    public void stopLoop() {
        // Null when a test never reached play.
        if (game != null) {
            game.pause();
        }
    }

    @Test
    public void guestGameLostOpensGameOverOnce() throws Exception {
        start(MenuActivity.class);
        // Wrong-type items are at indexes 4..9 in classic and 3..8 in swap
        loseAsGuest(ClassicModeGameSinglePlayerActivity.class, 4, "classic");
        loseAsGuest(SwapModeGameSinglePlayerActivity.class, 3, "swap");
    }

    /**
     * Six wrong taps take the six lifes: one wrong tap leaves 5 in the classic test. The second
     * round of six comes after the game has ended.
     */
    private void loseAsGuest(Class<? extends Activity> mode, int firstWrong, String name) throws Exception {
        SurfaceView view = play(mode, SurfaceView.class);
        List<Item> items = items(view);
        // The loop keeps running here, so the positions are read again for every tap.
        firstFrame(items);

        // Wrong-type items, tapped at their centres while they fall; taps after the end are ignored
        for (int i = 0; i < 12; i++) {
            // i % 6 cycles over the six wrong-type items, starting at firstWrong.
            tap(view, positions(items)[firstWrong + i % 6]);
        }
        Intent over = nextStarted();
        assertEquals(GameOverActivity.class.getName(), over.getComponent().getClassName());
        assertEquals(0, over.getIntExtra("SCORE", -1));
        assertEquals(name, over.getStringExtra("GAME_MODE"));
        // A guest game reports a score of 0 and passes no HIGHSCORE extra.
        assertFalse(over.hasExtra("HIGHSCORE"));

        // Leaves time for the loop to fire a second Game Over before the test checks that none was
        // started.
        Thread.sleep(300);
        idle();
        assertNull("Game Over must start once", nextStarted());
        game.pause();
    }

    @Test
    public void classicTapsScoreCostAndCollectAndPauseButtonStopsTheLoop() throws Exception {
        start(MenuActivity.class);
        // Seeded at 10; once the game screen is open it reads 0, so opening the screen reset it.
        prefs().edit().putInt("GAMES_COUNT", 10).commit();
        ClassicModeGameSinglePlayerView view = play(ClassicModeGameSinglePlayerActivity.class, ClassicModeGameSinglePlayerView.class);
        List<Item> items = items(view);
        // In classic, indexes 0 to 3 are the special type, 4 to 9 the wrong type, 10 a coin, 11 an
        // extra life and 12 the puzzle part.
        assertEquals("puzzle_part", items.get(12).getIconName());
        assertEquals(0, prefs().getInt("GAMES_COUNT", -1));
        int[][] at = frozen(items);
        // After 100 ms item 0 has not moved, which shows the pause button stopped the loop.
        Thread.sleep(100);
        assertEquals(at[0][1], items.get(0).getY());
        view.playing = true;

        // A special item scores 1, a wrong one costs a life, the coin adds 1 money and the life
        // item gives that life back. The puzzle part adds to PUZZLE_PARTS without scoring.
        tap(view, at[3]);
        assertEquals(1, (int) view.score);
        tap(view, at[4]);
        assertEquals(5, (int) view.lifes);
        tap(view, at[10]);
        assertEquals(1, (int) view.money);
        tap(view, at[11]);
        assertEquals(6, (int) view.lifes);
        tap(view, at[12]);
        assertEquals(1, prefs().getInt("PUZZLE_PARTS", 0));
        assertEquals(1, (int) view.score);

        // A second press of the same button starts the loop again.
        pauseButton();
        Thread.sleep(100);
        assertTrue("resumed loop moves the items", items.get(0).getY() > at[0][1]);
    }

    @Test
    public void aGamePausedWithTheButtonStaysPausedWhenTheScreenComesBack() throws Exception {
        start(MenuActivity.class);
        for (Class<? extends Activity> mode : List.of(ClassicModeGameSinglePlayerActivity.class, SwapModeGameSinglePlayerActivity.class)) {
            List<Item> items = items(play(mode, SurfaceView.class));
            int[][] at = frozen(items);
            // The user leaves the app and comes back
            game.pause().resume();
            Thread.sleep(100);
            assertEquals(at[0][1], items.get(0).getY());

            pauseButton();
            Thread.sleep(100);
            assertTrue("the button resumes it", items.get(0).getY() > at[0][1]);
            // Paused before the next mode is played, because play replaces game.
            game.pause();
        }
    }

    @Test
    public void aTapLeavesTheChosenClickEffectThereForAFewFrames() throws Exception {
        start(MenuActivity.class);
        ClassicModeGameSinglePlayerView view = play(ClassicModeGameSinglePlayerActivity.class, ClassicModeGameSinglePlayerView.class);
        firstFrame(items(view));

        // Nothing falls there yet; the default effect is a yellow mark
        PROBE = new int[]{100, 300};
        tap(view, new int[]{100 - 32, 300 - 32});
        // Waits for up to 3 s until 20 frames have been sampled at the probe.
        await(() -> PROBED.size() >= 20);
        int yellow = Color.rgb(255, 235, 59);
        // The yellow mark shows within the first three frames after the tap and is gone by the
        // twentieth, so the effect lasts only a few frames.
        assertTrue(PROBED.subList(0, 3).contains(yellow));
        assertNotEquals(yellow, (int) PROBED.get(19));
    }

    @Test
    public void signedInClassicGameOverStoresMoneyHighscoreAndGamesCount() throws Exception {
        String name = unique("classic");
        String uid = signedInUser(name).getUid();
        start(MenuActivity.class);
        // The user starts with 5 coins, so the coin tapped below brings the money to 6.
        write("users/" + uid + "/money", 5);
        ClassicModeGameSinglePlayerView view = play(ClassicModeGameSinglePlayerActivity.class, ClassicModeGameSinglePlayerView.class);
        int[][] at = frozen(items(view));
        view.playing = true;

        // Two special items give a score of 2 and the coin adds 1. The six wrong items then end
        // the game.
        tap(view, at[0]);
        tap(view, at[1]);
        tap(view, at[10]);
        for (int i = 4; i < 10; i++) {
            tap(view, at[i]);
        }
        idle();

        Intent over = nextStarted();
        assertEquals(GameOverActivity.class.getName(), over.getComponent().getClassName());
        assertEquals(2, over.getIntExtra("SCORE", -1));
        assertEquals(2, over.getIntExtra("HIGHSCORE", -1));
        assertEquals(6, over.getIntExtra("MONEY", -1));
        assertFalse(over.getBooleanExtra("PUZZLE_FULL", true));
        assertEquals(6L, read("users/" + uid + "/money"));
        assertEquals(2L, read("users/" + uid + "/highscore_classic"));
        assertEquals(2L, read("highscores_classic/" + name));
        // The count that opening the screen reset to 0 becomes 1 after one finished game.
        assertEquals(1, prefs().getInt("GAMES_COUNT", 0));
    }

    @Test
    public void offlineGameOverOnTheGameThreadToastsAndOpensGameOver() throws Exception {
        String uid = signedInUser(unique("offline")).getUid();
        start(MenuActivity.class);
        offline();
        ClassicModeGameSinglePlayerView view = play(ClassicModeGameSinglePlayerActivity.class, ClassicModeGameSinglePlayerView.class);
        List<Item> items = items(view);
        int[][] at = frozen(items);
        view.playing = true;
        // Five wrong taps leave 1 life, so a single special item passing the bottom ends the game.
        for (int i = 4; i < 9; i++) {
            tap(view, at[i]);
        }
        assertEquals(1, (int) view.lifes);

        // The first special item is brought to just above the bottom line; the loop lets it pass
        Point size = new Point();
        game.get().getWindowManager().getDefaultDisplay().getSize(size);
        Item special = items.get(0);
        while (special.getY() + 8 <= size.y - 50) {
            // update(false, −1) moves the item by hand without taking a life; the life is lost
            // only when the resumed loop lets it pass.
            special.update(false, -1);
        }
        // Counted first so the check below proves exactly one new toast.
        int toasts = ShadowToast.shownToastCount();
        // Resuming lets the loop move the item past the line and run Game Over on the game thread.
        pauseButton();

        // Game Over is started from the loop thread, so the test polls for it instead of reading
        // it once.
        Intent over = awaitStart();
        idle();
        assertEquals(0, (int) view.lifes);
        assertEquals(GameOverActivity.class.getName(), over.getComponent().getClassName());
        assertEquals("classic", over.getStringExtra("GAME_MODE"));
        assertFalse(over.hasExtra("HIGHSCORE"));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(string(R.string.you_are_not_connected), toast());
        // Offline, no highscore reaches the database.
        assertEquals(0L, read("users/" + uid + "/highscore_classic"));
    }

    @Test
    public void swapGameSwapsTheSpecialTypeAfterSixtyPointsAndStoresSwapResults() throws Exception {
        String name = unique("swap");
        String uid = signedInUser(name).getUid();
        start(MenuActivity.class);
        SwapModeGameSinglePlayerView view = play(SwapModeGameSinglePlayerActivity.class, SwapModeGameSinglePlayerView.class);
        List<Item> items = items(view);
        firstFrame(items);
        // The bitmap is kept by reference so that a swap shows up as a different object.
        Bitmap before = view.specialItem;
        String oldType = items.get(0).getIconName();

        // 61 is just past 60, so the loop performs one swap of the special type.
        view.score = 61;
        await(() -> view.specialItem != before);
        Bitmap swapped = view.specialItem;
        int frames = FRAMES.size();
        // Eight more frames with the same bitmap show that one crossing of 60 swaps only once.
        await(() -> FRAMES.size() >= frames + 8);
        assertSame("one swap per 60 points", swapped, view.specialItem);
        // The frames start and end on the background colour, with a dark red and red flash between
        // them.
        assertEquals(BACKGROUND, (int) FRAMES.get(0));
        assertTrue("flash", FRAMES.containsAll(List.of(DARK_RED, RED)));
        assertEquals(BACKGROUND, (int) FRAMES.get(FRAMES.size() - 1));
        pauseButton();
        // After the swap, items 0 to 2 all carry the new type, and the view's special bitmap is
        // item 0's.
        String newType = items.get(0).getIconName();
        assertNotEquals(oldType, newType);
        for (int i = 0; i < 3; i++) {
            assertEquals(newType, items.get(i).getIconName());
        }
        assertSame(items.get(0).getItemIconBitmap(), view.specialItem);

        int[][] at = positions(items);
        view.playing = true;
        // The wrong-type items 3 to 8 end the game. The highscore of 61 is stored only under swap,
        // and the classic highscore stays 0.
        for (int i = 3; i < 9; i++) {
            tap(view, at[i]);
        }
        idle();
        Intent over = nextStarted();
        assertEquals(GameOverActivity.class.getName(), over.getComponent().getClassName());
        assertEquals("swap", over.getStringExtra("GAME_MODE"));
        assertEquals(61, over.getIntExtra("HIGHSCORE", -1));
        assertEquals(61L, read("users/" + uid + "/highscore_swap"));
        assertEquals(61L, read("highscores_swap/" + name));
        assertEquals(0L, read("users/" + uid + "/highscore_classic"));
    }

    @Test
    public void swapHasThreeSpecialItemsAndAFullPuzzleAddsAHundredCoins() throws Exception {
        String uid = signedInUser(unique("puzzle")).getUid();
        start(MenuActivity.class);
        // Seeded at 9 with no puzzle part tapped, Game Over reports a full puzzle and money of
        // 101: the one coin plus 100.
        prefs().edit().putInt("PUZZLE_PARTS", 9).commit();
        SwapModeGameSinglePlayerView view = play(SwapModeGameSinglePlayerActivity.class, SwapModeGameSinglePlayerView.class);
        int[][] at = frozen(items(view));
        view.playing = true;

        tap(view, at[2]);
        assertEquals(1, (int) view.score);
        tap(view, at[3]);
        assertEquals(5, (int) view.lifes);
        tap(view, at[9]);
        assertEquals(1, (int) view.money);
        tap(view, at[10]);
        assertEquals(6, (int) view.lifes);
        for (int i = 0; i < 6; i++) {
            // The same wrong item is tapped six times after the extra life restored lifes to 6, so
            // the sixth tap ends the game.
            tap(view, at[8]);
        }
        idle();
        Intent over = nextStarted();
        assertTrue(over.getBooleanExtra("PUZZLE_FULL", false));
        assertEquals(101, over.getIntExtra("MONEY", -1));
        assertEquals(101L, read("users/" + uid + "/money"));
    }

    private <V extends View> V play(Class<? extends Activity> activity, Class<V> viewType) {
        game = Robolectric.buildActivity(activity).setup();
        idle();
        // Takes the first view of the requested type found depth-first under the decor view.
        return find(game.get().getWindow().getDecorView(), viewType);
    }

    private void pauseButton() {
        // The first ImageButton in the layout is taken as the pause button; each press toggles the
        // loop.
        find(game.get().getWindow().getDecorView(), ImageButton.class).performClick();
        idle();
    }

    /** Lets the loop draw its first frame, then stops it with the pause button. */
    private int[][] frozen(List<Item> items) throws InterruptedException {
        firstFrame(items);
        pauseButton();
        return positions(items);
    }

    private static void firstFrame(List<Item> items) throws InterruptedException {
        // A change in the last item's y shows that the loop has run at least one update.
        Item last = items.get(items.size() - 1);
        int startY = last.getY();
        await(() -> last.getY() != startY);
        Thread.sleep(20);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 5 ms for up to 3 s and returns quietly on timeout, so callers assert
        // afterwards.
        for (long end = System.currentTimeMillis() + 3000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
    }

    private static int[][] positions(List<Item> items) {
        int[][] at = new int[items.size()][];
        for (int i = 0; i < at.length; i++) {
            // These are top-left corners; tap adds 32 to reach an item's centre.
            at[i] = new int[]{items.get(i).getX(), items.get(i).getY()};
        }
        return at;
    }

    /** A tap at the centre of a 64 px item whose top left corner is at {x, y}. */
    private static void tap(View view, int[] at) {
        // The down and event times are both 0, and the meta state is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 32, at[1] + 32, 0));
    }

    private static Intent awaitStart() throws InterruptedException {
        Intent[] started = {null};
        // nextStarted is called on each poll, and the array lets the lambda hand back the first
        // non-null intent.
        await(() -> (started[0] = nextStarted()) != null);
        assertNotNull("no activity started", started[0]);
        return started[0];
    }

    @SuppressWarnings("unchecked")
    private static List<Item> items(View view) throws Exception {
        // getDeclaredField looks only at the view's own class, not its superclasses, so it throws
        // NoSuchFieldException unless that class itself declares items.
        Field field = view.getClass().getDeclaredField("items");
        field.setAccessible(true);
        return (List<Item>) field.get(view);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DATA", Context.MODE_PRIVATE);
    }

    private static <V extends View> V find(View root, Class<V> type) {
        // Checks the root before its children, depth-first, and returns null when nothing matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Robolectric's SurfaceView holder returns no Surface (Android's never returns null), so the
     * game loop would die with a NullPointerException in draw() on its first frame. This holder
     * has a valid surface and a screen-sized bitmap to draw on.
     */
    @Implements(SurfaceView.class)
    public static class ShadowDrawableSurfaceView extends ShadowSurfaceView {
        private final SurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface() {
                @Override
                public boolean isValid() {
                    return true;
                }
            };
            // Created on the first lockCanvas at display size and reused for every frame after
            // that.
            private Bitmap screen;

            @Override
            public Surface getSurface() {
                return surface;
            }

            @Override
            public Canvas lockCanvas() {
                if (screen == null) {
                    DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
                    screen = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
                }
                // Each lock wraps the same bitmap in a new Canvas, so every frame draws over the
                // previous one.
                return new Canvas(screen);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                // Runs on the loop thread; the top-right pixel is taken as the frame's background
                // colour.
                FRAMES.add(screen.getPixel(screen.getWidth() - 1, 0));
                if (PROBE != null) {
                    PROBED.add(screen.getPixel(PROBE[0], PROBE[1]));
                }
            }
        };

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            // Every call returns the same holder, so the bitmap persists for the life of this
            // shadow.
            return holder;
        }
    }
}
