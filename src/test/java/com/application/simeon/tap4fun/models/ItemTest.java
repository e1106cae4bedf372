/*
 * Unit tests of the falling Item model. They cover where an item starts, how far it moves per
 * update, what update returns as an item passes the bottom, how each goToStart raises the speed up
 * to a cap, and that a puzzle part falls only once.
 */
package com.application.simeon.tap4fun.models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/**
 * The falling items on a 320 x 100 px screen: an item starts at y = -2, falls 25 * speed px per
 * update (0.3 at first, the sum truncated to int) and passes the bottom once y > 100 - 50.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemTest {

    private static Item item(String icon, boolean puzzlePart) {
        // The width and height are 320 and 100; the last argument marks a puzzle part.
        return new Item(RuntimeEnvironment.getApplication(), icon, 320, 100, 0, puzzlePart);
    }

    @Test
    public void itemsFallAndOnlyASpecialItemPassingTheBottomCostsALife() {
        Item special = item("deer", false);
        assertEquals(-2, special.getY());
        assertTrue(special.getX() >= 0 && special.getX() < 320 - 64);
        // Each update adds 7.5 and truncates: −2 → 5 → 12 → 19 → 26 → 33 → 40 → 47. At 47 the item
        // is still above the line at 50, so the count passed in comes back unchanged.
        for (int i = 0; i < 7; i++) {
            assertEquals(6, special.update(true, 6));
        }
        assertEquals(47, special.getY());
        // The eighth step reaches 54, which is past 50. With true it returns 6 − 1 = 5 and moves
        // the item back to −2.
        assertEquals(5, special.update(true, 6));
        assertEquals(-2, special.getY());

        Item other = item("snowflake", false);
        for (int i = 0; i < 7; i++) {
            other.update(false, 6);
        }
        // With false, passing the bottom returns the count unchanged but still resets y to −2.
        assertEquals(6, other.update(false, 6));
        assertEquals(-2, other.getY());
    }

    @Test
    public void eachReturnToTheStartSpeedsUpToAMaximumAndAPuzzlePartStopsAfterItsFirstPass() {
        Item fresh = item("deer", false);
        fresh.update(false, -1);
        fresh.update(false, -1);
        assertEquals(12, fresh.getY());

        Item returned = item("deer", false);
        for (int i = 0; i < 3; i++) {
            returned.goToStart();
        }
        returned.update(false, -1);
        returned.update(false, -1);
        // After three returns, two updates reach 14 instead of 12, so each return adds some speed.
        assertEquals(14, returned.getY());

        for (int resets : new int[]{200, 400}) {
            Item fast = item("deer", false);
            for (int i = 0; i < resets; i++) {
                fast.goToStart();
            }
            fast.update(false, -1);
            // A single update from −2 reaching 40 means a step of about 42 px. It is the same
            // after 200 and after 400 returns, so the speed has hit its cap.
            assertEquals("speed capped at about 1.7", 40, fast.getY());
        }

        Item part = item("puzzle_part", true);
        part.update(false, -1);
        // A puzzle part starts at the same speed: −2 → 5, and the eighth update passes the bottom.
        assertEquals(5, part.getY());
        for (int i = 0; i < 7; i++) {
            part.update(false, -1);
        }
        assertEquals(-2, part.getY());
        for (int i = 0; i < 20; i++) {
            part.update(false, -1);
        }
        // Once a puzzle part has passed, further updates leave it at −2.
        assertEquals(-2, part.getY());
    }
}
