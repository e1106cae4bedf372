/*
 * Robolectric tests of the mode chooser and the Game Over screen; each test starts signed out
 * unless it signs in a unique user. Game Over is built from an intent made by result and extended
 * with extras, and gameOver creates the Facebook content provider before each start. The tests
 * check the texts shown, the highscores read back under users/<uid>/highscore_<mode> and
 * highscores_<mode>/<name>, the upload toast, and the share content that the screen sets on both
 * Facebook buttons.
 */
package com.application.simeon.tap4fun.activities;

import android.content.Intent;

import com.application.simeon.tap4fun.R;
import com.application.simeon.tap4fun.Start;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.SendButton;
import com.facebook.share.widget.ShareButton;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.application.simeon.tap4fun.Host.*;
import static org.junit.Assert.*;

/** Choosing a game mode, and the Game Over screen. */
@RunWith(RobolectricTestRunner.class)
public class ModeAndGameOverTest {

    @Before
    public void signedOut() {
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void modeButtonsOpenTheClassicAndTheSwapGame() {
        GameActivity modes = start(GameActivity.class);
        // Online, the buttons are enabled; the offline test below checks the opposite case.
        assertTrue(modes.findViewById(R.id.classic_mode_btn_single_player).isEnabled());

        click(modes, R.id.classic_mode_btn_single_player);
        assertEquals(ClassicModeGameSinglePlayerActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(modes, R.id.swap_mode_btn_single_player);
        assertEquals(SwapModeGameSinglePlayerActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void offlineBothModesAreDisabled() {
        // The connection is dropped before the activity is created, so its start-up sees no
        // connection.
        offline();
        GameActivity modes = start(GameActivity.class);

        assertFalse(modes.findViewById(R.id.classic_mode_btn_single_player).isEnabled());
        assertFalse(modes.findViewById(R.id.swap_mode_btn_single_player).isEnabled());
        assertEquals(string(R.string.you_are_not_connected), toast());
    }

    @Test
    public void gameOverShowsResultsUploadsTheHighscoreAndSharesAScreenshot() throws Exception {
        String name = unique("over");
        String uid = signedInUser(name).getUid();
        // There is no HIGHSCORE extra, so the shown highscore equals the score (7) and is uploaded
        // to both the user's path and the leaderboard.
        GameOverActivity over = gameOver(result(7, "classic").putExtra("MONEY", 3));

        assertEquals("7", text(over, R.id.score));
        assertEquals("7", text(over, R.id.highscore));
        assertEquals("3", text(over, R.id.money));
        assertEquals("", text(over, R.id.puzzle_full));
        // Without PUZZLE_FULL the puzzle text is empty and has zero height, while the score text
        // is laid out with a height.
        assertEquals(0, over.findViewById(R.id.puzzle_full).getHeight());
        assertTrue(over.findViewById(R.id.score).getHeight() > 0);
        assertEquals(7L, read("users/" + uid + "/highscore_classic"));
        assertEquals(7L, read("highscores_classic/" + name));
        assertEquals(string(R.string.highscore_is_uploaded), toast());

        ShareButton share = over.findViewById(R.id.share_facebook_btn);
        // The share content is set after the screen opens, so the loop polls every 10 ms for up to
        // 3 s. The assertion below fails if the content is still missing.
        for (long end = System.currentTimeMillis() + 3000; share.getShareContent() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            idle();
        }
        SharePhotoContent content = (SharePhotoContent) share.getShareContent();
        assertNotNull("no share content", content);
        assertEquals("#Tap4Fun", content.getShareHashtag().getHashtag());
        assertNotNull(content.getPhotos().get(0).getBitmap());
        // The send button gets the very same content object as the share button.
        assertSame(content, ((SendButton) over.findViewById(R.id.send_facebook_btn)).getShareContent());

        click(over, R.id.play_again_btn);
        assertEquals(GameActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(over, R.id.back_btn);
        assertEquals(MenuActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void passedHighscoreIsShownAndNotUploadedAndALargerStoredOneIsKept() {
        String name = unique("kept");
        String uid = signedInUser(name).getUid();

        // A passed HIGHSCORE of 10 is shown but not uploaded: the user's stored value stays 0 and
        // no leaderboard entry is created.
        GameOverActivity over = gameOver(result(4, "swap").putExtra("HIGHSCORE", 10).putExtra("PUZZLE_FULL", true));
        assertEquals("10", text(over, R.id.highscore));
        assertEquals(string(R.string.your_puzzle_is_full), text(over, R.id.puzzle_full));
        assertEquals(string(R.string.claim_your_reward), text(over, R.id.puzzle_full2));
        assertEquals(0L, read("users/" + uid + "/highscore_swap"));
        assertNull(read("highscores_swap/" + name));

        // A stored 20 beats the score of 7, so 20 is kept in both places, and the leaderboard
        // entry also receives 20.
        write("users/" + uid + "/highscore_swap", 20);
        gameOver(result(7, "swap"));
        assertEquals(20L, read("users/" + uid + "/highscore_swap"));
        assertEquals(20L, read("highscores_swap/" + name));
    }

    /**
     * SCORE and GAME_MODE are the extras that every Game Over here gets; tests add MONEY,
     * HIGHSCORE and PUZZLE_FULL as needed.
     */
    private static Intent result(int score, String mode) {
        return new Intent(RuntimeEnvironment.getApplication(), GameOverActivity.class)
                .putExtra("SCORE", score).putExtra("GAME_MODE", mode);
    }

    /** The Facebook SDK is initialised by its content provider before the share button inflates. */
    private static GameOverActivity gameOver(Intent intent) {
        Start.createProvider();
        return start(GameOverActivity.class, intent);
    }
}
