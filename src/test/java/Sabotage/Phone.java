package Sabotage;

import java.awt.image.BufferedImage;
import java.io.PrintStream;

import javax.microedition.lcdui.Command;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless mode and plays it
 * as a person does, through the canvas's keys, soft commands and pointer.
 */
public class Phone {

    // MicroEmulator prints what a paint throws; the game's thread prints what kills it
    static Throwable failure;

    static {
        // Also keeps the last Throwable printed to System.err, so waitFor fails with the game's
        // own error instead of timing out.
        System.setErr(new PrintStream(System.err, true) {
            public void println(Object x) {
                if (x instanceof Throwable) {
                    failure = (Throwable) x;
                }
                super.println(x);
            }
        });
    }

    Game game;
    GameCanvas canvas;

    public interface Check {
        boolean ok();
    }

    public Phone() {
        Headless.main(new String[] {"--usesystemclassloader", "Sabotage.Game"});
        // Cleared after the start, because the field is static and would otherwise still hold an
        // error from an earlier test.
        failure = null;
        game = (Game) MIDletBridge.getCurrentMIDlet();
        canvas = game.canvas;
    }

    // Polls the check (which sees the game's fields while its thread runs) until it holds
    public void waitFor(String what, long ms, Check check) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // Checked before the check itself, so a crash is reported even when the check happens
            // to hold.
            if (failure != null) {
                throw new AssertionError("the game threw", failure);
            }
            try {
                if (check.ok()) {
                    return;
                }
            } catch (RuntimeException e) {
                // the game thread swapped what the check reads; look again
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + game.state + ")");
            }
            try {
                // Short sleeps keep the poll from spinning while the game's thread runs.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // Waits until the game has run n more frames, or has ended
    public void frames(int n) {
        for (int i = 0; i < n; i++) {
            // frameStart changes once a frame; a dead thread also ends the wait, so frames()
            // cannot hang after the game quits.
            final long start = game.frameStart;
            waitFor("a frame", 2000, () -> game.frameStart != start || !game.thread.isAlive());
        }
    }

    // Waits for the check as waitFor does, and counts the frames it took
    public int framesUntil(String what, long ms, Check check) {
        // Kept in one-element arrays because the lambda may only capture effectively final locals.
        final long[] last = {game.frameStart};
        final int[] count = {0};
        waitFor(what, ms, () -> {
            // Only changes seen between two polls are counted, so two frames inside one 5 ms poll
            // count as one.
            if (game.frameStart != last[0]) {
                last[0] = game.frameStart;
                count[0]++;
            }
            return check.ok();
        });
        return count[0];
    }

    public void hold(int keyCode) {
        canvas.keyPressed(keyCode);
    }

    public void release(int keyCode) {
        canvas.keyReleased(keyCode);
        // Two frames after the release let the game see the key go up before the next step.
        frames(2);
    }

    // A press held for about 100 ms
    public void press(int keyCode) {
        hold(keyCode);
        // Held for three frames so the game's loop reads the key as down at least once.
        frames(3);
        release(keyCode);
    }

    public void command(String label) {
        // Fires every command with this label, not only the first one.
        for (int c = 0; c < canvas.commands.length; c++) {
            Command com = canvas.commands[c];
            if (com.getLabel().equals(label)) {
                canvas.commandAction(com, canvas);
            }
        }
    }

    // A tap at a point of the game's view
    public void tap(int x, int y) {
        // The game's offset turns view coordinates into canvas coordinates.
        canvas.pointerPressed(x + game.offsetX, y + game.offsetY);
        frames(2);
    }

    // The colour the screen shows at a point of the game's view
    public int pixel(int x, int y) {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
        // The mask drops the alpha byte so colours compare as 0xRRGGBB.
        return screen.getRGB(display.getDisplayPaintable().x + game.offsetX + x,
                             display.getDisplayPaintable().y + game.offsetY + y) & 0xffffff;
    }

    // The first line of the open text box, or null when none is open
    public String box() {
        return game.menuState == 0 ? null : game.menuTexts[0][0];
    }

    public void quit() {
        // Asks only a live game to quit, so a second call does not wait on a thread that has
        // already ended.
        if (game.thread.isAlive()) {
            command("Salir");
            waitFor("the game's thread to end", 3000, () -> !game.thread.isAlive());
        }
    }
}
