/*
 * Drives the title and pause menus the way a player does, by number keys, the Menu and Salir soft
 * commands and taps, and checks the outcome through the game's fields and screen pixels. Each test
 * starts with a fresh MIDlet from GameTest. The tests wait for a state before they press, since
 * key handling runs on the game's own thread. The mainMenu and pauseMenu helpers wait for a menu
 * and then check its exact lines.
 */
package Sabotage;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class MenuTest extends GameTest {

    /**
     * Takes the first entry of each row of menuTexts, which the tests compare with the lines the
     * open box is expected to show.
     */
    String[] lines() {
        String[] lines = new String[g.menuTexts.length];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = g.menuTexts[i][0];
        }
        return lines;
    }

    void mainMenu() {
        // The 15 second limit also covers returns from the help and the credits, which scroll
        // before the main menu comes back.
        p.waitFor("the main menu", 15000, () -> g.state == 900 && g.screenKind == 10 && g.menuState == 3);
        assertArrayEquals(new String[] {"Jugar", "Controles", "Créditos", "Salir"}, lines());
    }

    void toMainMenu() {
        // Pressing 0 during the intro goes straight to the main menu, without stopping at the
        // cover.
        p.waitFor("the intro", 5000, () -> g.state == 81);
        p.press('0');
        mainMenu();
    }

    // A tap in the middle of line i of the open menu
    void tapLine(int i) {
        p.tap(g.textX + 5, g.textY + i * g.fontHeight + g.fontHeight / 2);
    }

    void ended() {
        p.waitFor("the game's thread to end", 3000, () -> !g.thread.isAlive());
        // The Salir path counts as done only when MicroEmulator has gone back to its launcher, not
        // merely when the thread has stopped.
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void zeroOrTheMenuKeySkipTheIntroToTheMainMenu() {
        toMainMenu();
        // Restarting mid-test lets the Menu command be tried on a fresh intro. startMIDlet
        // reassigns p, g and r, so the @After method quits the second MIDlet.
        p.quit();
        startMIDlet();
        p.waitFor("the intro", 5000, () -> g.state == 81);
        p.command("Menu");
        mainMenu();
    }

    @Test
    public void fireOrANumberKeyOnTheCoverOpensTheMainMenu() {
        r.toCover();
        p.press('5');
        mainMenu();
        // The menu opens with its first line marked.
        assertEquals(0, g.selIdx);
        // 0 closes the menu back to the cover, and a different number key then opens it again.
        p.press('0');
        p.waitFor("the cover", 5000, () -> g.state == 11);
        p.press('7');
        mainMenu();
    }

    @Test
    public void theMainMenuMarkerMovesWithinItsEndsAndZeroClosesIt() {
        toMainMenu();
        // The point 4 pixels in from the box's right edge and 2 down is white. After five more
        // frames it is checked again, so the box keeps being drawn.
        p.waitFor("the box on the screen", 2000, () -> p.pixel(g.menuX + g.menuW - 4, g.menuY + 2) == 0xffffff);
        p.frames(5);
        assertEquals(0xffffff, p.pixel(g.menuX + g.menuW - 4, g.menuY + 2));
        p.press('2');
        assertEquals(0, g.selIdx);
        for (int i = 1; i <= 4; i++) {
            p.press('8');
        }
        assertEquals(3, g.selIdx);
        p.press('2');
        assertEquals(2, g.selIdx);
        p.command("Menu");
        p.waitFor("the cover", 3000, () -> g.state == 11 && g.menuState == 0);
        // Ten frames after the menu closes, the state is still the cover, so the closing command
        // did not reopen the menu.
        p.frames(10);
        assertEquals(11, g.state);
        p.waitFor("the cover on the screen", 2000, () -> p.pixel(88, 72) == 0xa00000);
    }

    @Test
    public void aTapMarksALineAndATapOnTheMarkedLineTakesIt() {
        toMainMenu();
        p.tap(g.textX + 5, g.textY + 2 * g.fontHeight - 1);
        assertEquals(1, g.selIdx);
        // A tap on an unmarked line only moves the marker. State 900 shows that nothing was
        // chosen.
        tapLine(2);
        assertEquals(2, g.selIdx);
        assertEquals(900, g.state);
        // A tap outside the box changes neither the marker nor the menu.
        p.tap(1, 1);
        assertEquals(2, g.selIdx);
        assertEquals(900, g.state);
        tapLine(2);
        p.waitFor("the credits", 3000, () -> g.screenKind == 20 && g.menuState == 2);
    }

    @Test
    public void controlesScrollsTheHelpThenTheMainMenuReturns() {
        toMainMenu();
        p.press('8');
        p.press('5');
        p.waitFor("the help", 3000, () -> g.screenKind == 40 && g.menuState == 2);
        assertTrue(Arrays.asList(lines()).containsAll(Arrays.asList("Controles", "Ayuda")));
        // The scroll moves scrollOff down. The wait needs a drop of more than 20 from where the
        // help opened, and mainMenu then waits for the help to end.
        int top = g.scrollOff;
        p.waitFor("the help to scroll up", 3000, () -> g.scrollOff < top - 20);
        mainMenu();
    }

    @Test
    public void aTapOrANumberKeySkipsTheScrollToItsEnd() {
        toMainMenu();
        p.press('8');
        p.press('5');
        p.waitFor("the help", 3000, () -> g.screenKind == 40 && g.menuState == 2);
        p.press('1');
        // The 500 ms limit is far shorter than a full scroll, so the main menu can only be back
        // because the key skipped the scroll.
        p.waitFor("the main menu at once", 500, () -> g.screenKind == 10 && g.menuState == 3);
        p.press('8');
        p.press('8');
        p.press('5');
        p.waitFor("the credits", 3000, () -> g.screenKind == 20 && g.menuState == 2);
        p.frames(3);
        // A tap in the middle of the box skips the credits just as a number key skips the help.
        p.tap(g.menuX + g.menuW / 2, g.menuY + g.menuH / 2);
        p.waitFor("the main menu at once", 500, () -> g.screenKind == 10 && g.menuState == 3);
    }

    @Test
    public void creditsScrollThenTheMainMenuReturns() {
        toMainMenu();
        p.press('8');
        p.press('8');
        p.press('5');
        p.waitFor("the credits", 3000, () -> g.screenKind == 20 && g.menuState == 2);
        assertEquals("SABOTAGE", lines()[0]);
        int top = g.scrollOff;
        p.waitFor("the credits to scroll up", 3000, () -> g.scrollOff < top - 20);
        p.waitFor("the main menu", 15000, () -> g.screenKind == 10 && g.menuState == 3);
    }

    void pauseMenu() {
        p.waitFor("the pause menu", 15000, () -> g.state == 900 && g.screenKind == 30 && g.menuState == 3);
        // The pause menu has five lines, with Salir at index 4.
        assertArrayEquals(new String[] {"Continuar", "Try Again", "Controles", "Empezar", "Salir"}, lines());
    }

    @Test
    public void thePauseMenuStopsPlayAndContinuarGoesBackToIt() {
        r.startGame();
        p.press('0');
        pauseMenu();
        Game.Soldier s = r.soldier(0);
        // The soldier's x stays the same for ten frames, so the pause menu stops the enemies as
        // well.
        int x = g.sprites[s.sprite][g.SP_X];
        p.frames(10);
        assertEquals(x, g.sprites[s.sprite][g.SP_X]);
        p.press('5');
        p.waitFor("play again", 3000, () -> g.state == 23 && g.menuState == 0);
        p.waitFor("the soldier to walk on", 1000, () -> g.sprites[s.sprite][g.SP_X] != x);
        // The Menu soft command opens the pause menu during play, just as 0 does.
        p.command("Menu");
        pauseMenu();
    }

    @Test
    public void tryAgainCostsALifeAndStartsTheLevelAgain() {
        r.startGame();
        p.press('0');
        pauseMenu();
        p.press('8');
        p.press('5');
        p.waitFor("the dying player", 2000, () -> g.state == 23 && g.pose == 7);
        p.waitFor("the last frame before the level ends", 5000, () -> g.deathTimer == 0);
        // 0 is held from the last frame of the death, so the pause menu opens there. Continuar
        // then lets the restart go ahead, with 2 lives left of the 3 a game starts with.
        p.hold('0');
        pauseMenu();
        p.release('0');
        p.press('5');
        p.waitFor("Nivel 1 again", 5000, () -> "Nivel 1".equals(p.box()) && g.lives == 2);
    }

    @Test
    public void controlesInThePauseMenuShowsTheHelpThenThePauseMenu() {
        r.startGame();
        p.press('0');
        pauseMenu();
        p.press('8');
        p.press('8');
        p.press('5');
        p.waitFor("the help", 3000, () -> g.screenKind == 40 && g.menuState == 2);
        // Help opened from the pause menu returns to the pause menu, not to the main menu.
        pauseMenu();
        p.press('5');
        p.waitFor("play again", 3000, () -> g.state == 23 && g.menuState == 0);
    }

    @Test
    public void empezarEndsTheGame() {
        r.startGame();
        p.press('0');
        pauseMenu();
        for (int i = 0; i < 3; i++) {
            p.press('8');
        }
        p.press('5');
        p.waitFor("Fin del juego", 3000, () -> "Fin del juego".equals(p.box()));
        p.waitFor("the cover", 5000, () -> g.state == 11);
    }

    @Test
    public void salirInTheMainMenuEndsTheMIDlet() {
        toMainMenu();
        for (int i = 0; i < 3; i++) {
            p.press('8');
        }
        p.press('5');
        ended();
    }

    @Test
    public void salirInThePauseMenuEndsTheMIDlet() {
        r.startGame();
        p.press('0');
        pauseMenu();
        // The first tap marks Salir, and the second tap on the same line takes it.
        tapLine(4);
        tapLine(4);
        ended();
    }

    @Test
    public void theSalirSoftKeyEndsTheMIDletAtAnyMoment() {
        r.startGame();
        p.command("Salir");
        ended();
    }

    @Test
    public void aTapDuringPlayFires() {
        r.startGame();
        // Ammo drops from 3 to 2 and one shuriken is in flight, so a tap during play acts as fire.
        p.tap(88, 72);
        p.waitFor("a shuriken", 1000, () -> g.ammo == 2 && g.shurikenCount == 1);
    }
}
