package Sabotage;

import org.junit.After;
import org.junit.Before;

/** Test helper: each test plays a freshly started MIDlet, ended after it. */
public abstract class GameTest {

    Phone p;
    Game g;
    Route r;

    @Before
    public void startMIDlet() {
        // A new Phone for every test, so no game state carries from one test to the next.
        p = new Phone();
        g = p.game;
        r = new Route(p);
    }

    @After
    public void quitMIDlet() {
        p.quit();
    }
}
