package Sabotage;

import java.io.PrintStream;

import javax.microedition.lcdui.Command;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless mode and plays it
 * as a person does, through the canvas's keys, soft commands and pointer.
 */
public class Phone {

    // MicroEmulator prints what a paint throws; the game's thread prints what kills it
    static Throwable failure;

    static {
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
        failure = null;
        game = (Game) MIDletBridge.getCurrentMIDlet();
        canvas = game.canvas;
    }

    public void waitFor(String what, long ms, Check check) {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (failure != null) {
                throw new AssertionError("the game threw", failure);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + game.state + ")");
            }
            Thread.yield();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public void press(int keyCode, int ms) {
        canvas.keyPressed(keyCode);
        pause(ms);
        canvas.keyReleased(keyCode);
        pause(80);
    }

    public void press(int keyCode) {
        press(keyCode, 100);
    }

    public void command(String label) {
        for (int c = 0; c < canvas.commands.length; c++) {
            Command com = canvas.commands[c];
            if (com.getLabel().equals(label)) {
                canvas.commandAction(com, canvas);
            }
        }
    }

    void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public void quit() {
        if (game.thread.isAlive()) {
            command("Salir");
            waitFor("the game's thread to end", 3000, () -> !game.thread.isAlive());
        }
    }
}
