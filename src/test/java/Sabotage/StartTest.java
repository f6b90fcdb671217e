package Sabotage;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void introPlaysAndFireSkipsItToTheCover() {
        Phone p = new Phone();
        p.waitFor("the sword to slide in", 3000, () -> p.game.state == 81 && p.game.menuStep == 1 && p.game.menuCount < 80);
        p.press('5');
        p.waitFor("the cover", 3000, () -> p.game.state == 11);
        assertEquals(1, p.game.inputEnabled);
        assertEquals(0, p.game.menuState);
        assertNotNull(p.canvas.coverImage);
        p.pause(300);
        assertEquals(11, p.game.state);
        p.quit();
    }
}
