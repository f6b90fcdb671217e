/*
 * Checks that fire skips the intro to the cover, that the cover stays up and is drawn, and that
 * the game's thread keeps running.
 */
package Sabotage;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameTest {

    @Test
    public void introPlaysAndFireSkipsItToTheCover() {
        // The press comes in the intro's first step, while its timer is below 80.
        p.waitFor("the sword to slide in", 3000, () -> g.state == 81 && g.stageStep == 1 && g.stageTimer < 80);
        p.press('5');
        p.waitFor("the cover", 3000, () -> g.state == 11);
        p.frames(8);
        assertEquals(11, g.state);
        assertEquals(0, g.menuState);
        p.waitFor("the cover on the screen", 2000, () -> p.pixel(88, 72) == 0xa00000);
        assertTrue(g.thread.isAlive());
    }
}
