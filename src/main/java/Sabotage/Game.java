/*
 * Runs a tile-based platform game as a MIDlet. A thread started in the constructor loops about
 * every 40 ms; each frame it samples key state from the canvas, advances a numeric state machine
 * through the intro, cover, menus, level play and ending, and repaints. A level is a 31 by 31 byte
 * tile map loaded from resources, plus pools of sprites, tile animations and enemy objects. Each
 * pool keeps live ids at the front of a free-index array and removes an entry by swapping the last
 * live id into its place. The inner enemy classes share the sprite table through Game.this, and
 * player and boss collisions test boxes built from those same sprite coordinates.
 */
package Sabotage;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet is also the Runnable for its own game thread. Game, level and menu state all sit in
 * package-visible fields that this class reads and rewrites every frame.
 */
public class Game extends MIDlet implements Runnable {
    GameCanvas canvas;
    Thread thread;
    /**
     * A nonzero value ends the frame loop in run; destroyApp sets it, and so does menu action 9.
     */
    int done = 0;
    long frameStart;
    int sleepMs;
    /**
     * Fixed-point easing curve of 91 entries rising from 0 to 256. stepStage multiplies a distance
     * by an entry and divides by 256, so index 0 leaves a text at its start and index 90 moves it
     * the full distance.
     */
    int[] easeTable = {0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62, 66, 71, 75, 79, 83, 88, 92, 96, 100, 104, 108,
            112, 116, 120, 124, 128, 132, 136, 139, 143, 147, 150, 154, 158, 161, 165, 168, 171, 175, 178, 181, 184,
            187, 190, 193, 196, 199, 202, 204, 207, 210, 212, 215, 217, 219, 222, 224, 226, 228, 230, 232, 234, 236,
            237, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 254, 255, 255, 255, 256, 256,
            256, 256};
    /**
     * Raw input decoded by readInput. inX and inY stay set until a key release, while inAction is
     * cleared again after each frame's copy.
     */
    int inX;
    int inY;
    int inAction;
    /**
     * Input for this frame. readInput first shifts the old values into the prev fields, so a test
     * such as curAction == 5 && prevAction != 5 is true only on the first frame of a press.
     */
    int curX;
    int curY;
    int curAction;
    int prevX;
    int prevY;
    int prevAction;
    /**
     * Screen position of the game area's top-left corner; it is nonzero only when the display
     * exceeds the 176 by 144 game area and the area is centred.
     */
    int offsetX = 0;
    int offsetY = 0;
    int viewWidth = 128;
    int viewHeight = 128;
    int gameWidth = 176;
    int gameHeight = 144;
    int state = 0;
    int vibraOption = 1;
    /**
     * Set to 1 when the intro is skipped with action 10, so state 11 opens the main menu without
     * waiting for another key.
     */
    int menuRequest = 0;
    int finalFrames = 0;
    int finalDone = 0;
    int coverShown;
    int backgroundColor;
    int clearScreen = 0;
    int lives;
    int level;
    int levelLoaded = 0;
    int mapCols = 31;
    int mapRows = 31;
    int levelEnd;
    /**
     * One byte per 8 by 8 pixel cell, 31 by 31 cells in row-major order, so world pixel (x, y) is
     * at index (y / 8) * 31 + x / 8. Each value indexes tileFlags.
     */
    byte[] tileMap = new byte[mapCols * mapRows];
    /**
     * Extra pause in frames, handed out in turn to each looping tile animation that buildLevel
     * creates; the index keeps cycling across levels.
     */
    int[] delays = {400, 294, 569, 280, 120, 750, 200, 376, 160, 483, 812, 436, 275, 476};
    int delayIdx;
    /**
     * Fall speeds in pixels per frame, handed out in turn to pillars as buildLevel finds their
     * markers.
     */
    int[] pillarSpeeds = {1, 3, 2};
    int pillarSpeedIdx;
    byte[] spareBytes;
    /**
     * Side result of tileAt: the map index of the last cell it probed, read afterwards by
     * collectItem and wallStep.
     */
    int tileIdx;
    /**
     * Bit flags per tile number. Bit 1 is solid (mask 1 in every wall test), bit 2 is a climbable
     * ledge for hasLedge, and high-nibble values such as 16 and 32 mark pickups for collectItem;
     * index 3 is solid without the ledge bit. The table is indexed straight from a tileMap byte,
     * so map values must be non-negative, which is why buildLevel rewrites -1 markers.
     */
    final short[] tileFlags = {0, 0, 0, 1, 0, 2, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            3, 3, 0, 0, 0, 0, 0, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 32,
            48, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Top-left of the player in world pixels. The collision boxes assume a figure about 16 pixels
     * wide and 32 tall, with the feet at playerY + 32.
     */
    int playerX = 16;
    int playerY = 208;
    /**
     * Selects the method runPose calls: 0 idleStep, 1 crouchStep, 2 jumpStep, 3 wallStep, 4
     * fallStep, 5 attackStep, 6 throwStep, 7 deathStep.
     */
    int pose;
    int spareCount;
    int playerSprite;
    int facing = 0;
    /**
     * Horizontal carry and surface y left by onPlatform; runPose applies them after the pose step.
     */
    int adjustX;
    int adjustY;
    /**
     * Shurikens left. Idle fire throws while this is nonzero and swings the sword at zero; pickups
     * cap it at 9.
     */
    int ammo;
    /**
     * Sprite frame per pose and facing, read as poseFrames[pose * 2 + facing], where facing 0 is
     * right and 1 is left.
     */
    int[] poseFrames = {0, 12, 57, 69, 24, 36, 72, 84, 28, 40, 51, 63, 48, 60, 29, 41};
    /**
     * Vertical step per jump frame. The sixteen entries add up to -51, so an unblocked jump rises
     * 51 pixels before fallStep takes over.
     */
    int[] jumpOffsets = {-8, -8, -7, -6, -5, -4, -3, -3, -2, -2, -1, -1, -1, 0, 0, 0};
    int jumpIdx = 0;
    int subState;
    /**
     * Fall speed ramp. fallStep holds the index at the last entry, so a fall covers 25 pixels in
     * its first nine frames and then 6 pixels per frame.
     */
    int[] fallOffsets = {1, 1, 1, 2, 2, 3, 4, 5, 6};
    int fallIdx = 0;
    /**
     * Sprite of the sword swing, or -1. hitBySwing counts a hit only while this is set during pose
     * 5.
     */
    int swingSprite = -1;
    int swingTimer;
    int deathTimer;
    /**
     * Animation sheet from Anims.map: 7 rows of 12 tile numbers that stepAnim copies into tileMap.
     */
    final int sheetStride = 12;
    final int sheetRows = 7;
    byte[] sheetData = new byte[sheetStride * sheetRows];
    /**
     * Slot positions inside each 12-int tile animation record built by addAnim.
     */
    int IDX_SRC = 0;
    int IDX_DST = 1;
    int IDX_W = 2;
    int IDX_H = 3;
    int IDX_COUNT = 4;
    int IDX_RESET = 5;
    int IDX_FRAME = 6;
    int IDX_DELAY = 7;
    int IDX_TIMER = 8;
    int IDX_MODE = 9;
    int IDX_DIR = 10;
    int IDX_EXTRA = 11;
    final int animCap = 32;
    int animCount;
    /**
     * Pool of tile animation ids. The first animCount entries are live ids and the rest are free,
     * the same scheme used by spriteFree and the entity pools.
     */
    int[] animFree;
    int[][] anims;
    /**
     * Slot positions inside each 11-int sprite record built by addSprite.
     */
    int SP_X = 0;
    int SP_Y = 1;
    int SP_FRAME = 2;
    int SP_LEN = 3;
    int SP_POS = 4;
    int SP_RESET = 5;
    int SP_TIMER = 6;
    /**
     * SP_FLAGS bits. The low two bits choose what happens past the last frame: 0 removes the
     * sprite, 1 loops, 2 holds the last frame shown and stops, 3 returns to the first frame and
     * stops. Bit 16 plays backwards, bit 32 starts stopped, and bits 8 to 11 become SP_SHEET.
     */
    int SP_FLAGS = 7;
    int SP_STEP = 8;
    /**
     * SP_STATE is 0 while playing and -1 while stopped. Any other value lets stepSprite advance
     * exactly one step and then stop, which is how walking advances one frame per frame of
     * movement.
     */
    int SP_STATE = 9;
    int SP_SHEET = 10;
    final int maxSprites = 128;
    int spriteCount;
    /**
     * Free list of sprite ids. spriteFree[0..spriteCount-1] are live; removal swaps the last live
     * id into the freed position, so the order of live ids changes.
     */
    int[] spriteFree;
    int[][] sprites;
    /**
     * Downward drift of a shuriken per frame, held at the last entry. A throw flies level for
     * seven frames, sinks 22 pixels over the next ten, then 5 pixels per frame.
     */
    int[] shurikenDy = {0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 3, 4, 5};
    final int shurikenCap = 5;
    int shurikenCount;
    int[] shurikenFree;
    Shuriken[] shurikens;
    final int pillarCap = 8;
    int pillarCount;
    int[] pillarFree;
    Pillar[] pillars;
    final int trapCap = 8;
    int trapCount;
    int[] trapFree;
    Trap[] traps;
    final int soldierCap = 8;
    int soldierCount;
    int[] soldierFree;
    Soldier[] soldiers;
    final int shotCap = 12;
    int shotCount;
    int[] shotFree;
    Shot[] shots;
    final int guardCap = 8;
    int guardCount;
    int[] guardFree;
    Guard[] guards;
    /**
     * Vertical step per frame for a dart: its first eight entries add up to a rise of 11 pixels,
     * after which it falls, holding 5 pixels per frame at the last entry.
     */
    int[] dropTable = {-3, -2, -2, -1, -1, -1, 0, -1, 0, 0, 0, 1, 1, 1, 2, 2, 3, 4, 5};
    final int dartCap = 8;
    int dartCount;
    int[] dartFree;
    Dart[] darts;
    /**
     * Moving platform made of two sprites 24 pixels apart. platLeft is -1 when the level has none,
     * and every platform test checks it first.
     */
    int platLeft;
    int platRight;
    int platX;
    int platY;
    /**
     * Frames per one-way run; platCount counts it down and platDir is +1 or -1.
     */
    int platRange;
    int platCount;
    int platDir;
    int bossHealth;
    /**
     * Step of the boss attack cycle in updateBoss: 0 patrols, and 1 to 5 aim and fire.
     */
    int bossPhase;
    int bossFrame;
    /**
     * Sprite ids of the four boss body quarters. bossTL == -1 means no boss, and spawnBoss leaves
     * either all six parts present or none.
     */
    int bossTL;
    int bossTR;
    int bossBL;
    int bossBR;
    int bossX;
    int bossY;
    int bossDir;
    int phaseTimer;
    int bossHandL;
    int bossHandR;
    /**
     * Vertical offset of the boss hands, bouncing between 0 and 24 pixels in the direction of
     * bossBobDir.
     */
    int bossBob;
    int bossBobDir;
    /**
     * Boss direction kept while it stands still to fire; phase 5 restores it.
     */
    int savedDir;
    int unusedValue;
    /**
     * Step of the intro in stepStage. stageTimer counts frames inside a step, and stageFrames is
     * -1 from startStage, set to 1 on chosen frames, and reset to 0 by finishStage.
     */
    int stageStep;
    int stageTimer;
    int stageFrames;
    /**
     * Speed of the final slide apart, growing by one per frame up to 16.
     */
    int slideVel;
    int sableX;
    int sableY;
    int sheathX;
    int sheathY;
    int kanjiX;
    int kanjiY;
    int subtitleX;
    int subtitleY;
    int subtitleDist;
    /**
     * Start positions and travel distances for the eased title texts, fixed in startStage so each
     * frame's position is the start plus a fraction of the distance.
     */
    int subtitleStartY;
    int kanjiStartY;
    int kanjiDist;
    int ninjaX;
    int ninjaY;
    int ninjaFrame;
    int kanjiIdx;
    int subtitleIdx;
    /**
     * 1 while showMenu's box is up; closeMenuIfActive uses it to hide that box once.
     */
    int menuActive;
    long unusedTime;
    /**
     * Absolute System.currentTimeMillis value at which state 1000 moves on to nextState.
     */
    long wakeTime;
    int nextState;
    /**
     * Menu mode: 0 none, 1 static box, 2 scrolling text, 3 selection list. pollMenu also handles
     * 4, where a Command picks the action.
     */
    int menuState;
    /**
     * Set whenever the menu's look changes; paintMenu draws only while it is set, then clears it.
     */
    int needsRedraw;
    int textAreaW = 96;
    int textAreaH = 65;
    int textMaxH = 57;
    int inSubScreen;
    /**
     * Which menu screen is up. setScreen sets it, and the -2 result in applyScreenAction adds one,
     * so text screen 20 or 40 becomes 21 or 41 when its text ends.
     */
    int screenKind;
    int screenChanged;
    int prevScreenKind;
    /**
     * updateState value to return to when the menu closes.
     */
    int savedState;
    int unusedFlag;
    /**
     * Stored preferences: byte 0 is vibraOption and byte 1 is soundOption. The initial values are
     * the defaults written on first run.
     */
    byte[] prefsData = {1, 1};
    int soundOption = 1;
    int menuX;
    int menuY;
    int menuW;
    int menuH;
    int textX;
    int textY;
    int textW;
    int textH;
    int maxTextW;
    int totalTextH;
    int scrollOff;
    int scrollDelay;
    int scrollCounter;
    int selIdx;
    int fontHeight;
    /**
     * Menu rows. menuTexts[i] holds the alternatives a row can show, and menuOpts[i] is {flags,
     * action, index of the alternative shown}.
     */
    String[][] menuTexts;
    int[][] menuOpts;
    Command[] commandList;
    Canvas unusedCanvas;
    /**
     * Action of a chosen Command waiting for pollMenu, or -1 when none is waiting.
     */
    int pendingCmd = -1;
    int markerY;
    /**
     * Set by a pointer press inside the menu; the next pollMenu consumes it as a skip or a
     * confirm.
     */
    boolean tapped = false;
    /**
     * When nonzero, startDeath does nothing; checkToggles flips it between 0 and -1.
     */
    int invincible = 0;
    int ready = 0;

    /**
     * The game thread starts here, so the loop runs as soon as the canvas is current; startApp
     * only makes the canvas current again after a pause.
     */
    public Game() {
        System.gc();
        this.canvas = new GameCanvas(this);
        System.gc();
        Display.getDisplay(this).setCurrent(this.canvas);
        this.thread = new Thread(this);
        System.gc();
        this.thread.start();
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    public void pauseApp() {
    }

    /**
     * Setting done stops the loop. run calls this with true once the loop ends, so both exit paths
     * reach notifyDestroyed.
     */
    public void destroyApp(boolean unconditional) {
        this.done = 1;
        Display.getDisplay(this).setCurrent(null);
        this.notifyDestroyed();
    }

    public void run() {
        this.initScreen();
        System.gc();

        while(this.done == 0) {
            // Each frame reads input, advances the state machine and paints. serviceRepaints
            // returns only after the pending repaint has run, so painting never overlaps the next
            // update.
            this.frameStart = System.currentTimeMillis();
            this.readInput();
            this.updateState();
            this.canvas.repaint();
            this.canvas.serviceRepaints();
            // Sleeps for what is left of a 40 ms frame, aiming at 25 frames per second. A frame
            // that took 15 ms sleeps 25 ms; one that took 50 ms still sleeps 1 ms, so other
            // threads get a turn.
            this.sleepMs = 40 - (int)(System.currentTimeMillis() - this.frameStart);
            if(this.sleepMs < 1) {
                this.sleepMs = 1;
            }

            try {
                Thread.sleep(this.sleepMs);
            } catch (InterruptedException e) {
                ;
            }
        }

        this.destroyApp(true);
    }

    /**
     * Fills the buffer from a classpath resource, looping because read may return fewer bytes than
     * asked, until the buffer is full or the stream ends. Any exception, including the one from
     * the null stream a missing resource gives, is swallowed, so unread bytes keep their old
     * values.
     */
    void loadResource(byte[] buffer, String path) {
        InputStream in = this.getClass().getResourceAsStream(path);

        try {
            int read = 0;
            int count;
            while(read < buffer.length && (count = in.read(buffer, read, buffer.length - read)) > 0) {
                read += count;
            }

            in.close();
        } catch (Exception e) {
            ;
        }

    }

    public void readInput() {
        // keyState 2 marks a release and clears all input; 1 marks a press, decoded from keyCode.
        // Both reset keyState to 0, so between events the last press keeps its direction.
        if(this.canvas.keyState == 2) {
            this.inX = 0;
            this.inY = 0;
            this.inAction = 0;
            this.canvas.keyState = 0;
        } else if(this.canvas.keyState == 1) {
            this.inX = 0;
            this.inY = 0;
            this.inAction = 0;
            this.canvas.keyState = 0;
            // Game actions are mapped first and the digit switch then overrides them. A digit key
            // sets both a direction and inAction equal to its digit; 0 gives 10 like the A and B
            // game keys, and 5 gives the same 5 as FIRE.
            switch(this.canvas.getGameAction(this.canvas.keyCode)) {
                case Canvas.UP:
                    this.inY = -1;
                    break;
                case Canvas.LEFT:
                    this.inX = -1;
                    break;
                case Canvas.RIGHT:
                    this.inX = 1;
                    break;
                case Canvas.DOWN:
                    this.inY = 1;
                    break;
                case Canvas.FIRE:
                    this.inAction = 5;
                    break;
                case Canvas.GAME_A:
                case Canvas.GAME_B:
                    this.inAction = 10;
            }

            switch(this.canvas.keyCode) {
                case Canvas.KEY_NUM0:
                    this.inAction = 10;
                    break;
                case Canvas.KEY_NUM1:
                    this.inAction = 1;
                    this.inX = -1;
                    this.inY = -1;
                    break;
                case Canvas.KEY_NUM2:
                    this.inAction = 2;
                    this.inY = -1;
                    break;
                case Canvas.KEY_NUM3:
                    this.inAction = 3;
                    this.inX = 1;
                    this.inY = -1;
                    break;
                case Canvas.KEY_NUM4:
                    this.inAction = 4;
                    this.inX = -1;
                    break;
                case Canvas.KEY_NUM5:
                    this.inAction = 5;
                    break;
                case Canvas.KEY_NUM6:
                    this.inAction = 6;
                    this.inX = 1;
                    break;
                case Canvas.KEY_NUM7:
                    this.inAction = 7;
                    this.inX = -1;
                    this.inY = 1;
                    break;
                case Canvas.KEY_NUM8:
                    this.inAction = 8;
                    this.inY = 1;
                    break;
                case Canvas.KEY_NUM9:
                    this.inAction = 9;
                    this.inX = 1;
                    this.inY = 1;
            }
        }

        // inAction is cleared after the copy, so an action is seen for one frame only, while
        // directions persist until the key is released.
        this.prevX = this.curX;
        this.prevY = this.curY;
        this.prevAction = this.curAction;
        this.curX = this.inX;
        this.curY = this.inY;
        this.curAction = this.inAction;
        this.inAction = 0;
    }

    public void initScreen() {
        this.canvas.onShow();
        this.viewWidth = this.canvas.getWidth();
        this.viewHeight = this.canvas.getHeight();
        // A display larger than the game area centres it. A 240 by 320 screen gives offsets 32 and
        // 88 and a 176 by 144 view; a 128 by 160 screen gives offset 0 across, 8 down, and a 128
        // by 144 view.
        if(this.viewWidth <= this.gameWidth) {
            this.offsetX = 0;
        } else {
            this.offsetX = (this.viewWidth - this.gameWidth) / 2;
            this.viewWidth = this.gameWidth;
        }

        if(this.viewHeight <= this.gameHeight) {
            this.offsetY = 0;
        } else {
            this.offsetY = (this.viewHeight - this.gameHeight) / 2;
            this.viewHeight = this.gameHeight;
        }

        // The menu text area takes the clipped view size; ready then marks that sizes are known.
        this.setScreenSize(this.viewWidth, this.viewHeight);
        this.ready = 1;
    }

    // Main state machine; 900 runs a menu screen, 1000 waits until wakeTime
    public void updateState() {
        // Usual path: 0 goes to the intro at 80, then to the cover at 10. The Play item sets 12,
        // which builds the game through 20 to 22, waits in 1000, and plays in 23. Cases 10, 21 and
        // 50 do one-time setup and fall through into the next case in the same frame.
        switch(this.state) {
            case 0:
                this.state = 80;
                break;
            case 10:
                this.canvas.loadCover();
                ++this.state;
            case 11:
                this.coverShown = 1;
                // Leaves the cover on a fresh key press, or at once when the intro was skipped
                // with action 10.
                if(this.menuRequest == 1 || this.curAction != 0 && this.prevAction == 0) {
                    this.menuRequest = 0;
                    this.setScreen(0);
                }
                break;
            case 12:
                this.coverShown = 0;
                this.canvas.releaseCover();
                this.state = 20;
                break;
            case 20:
                this.canvas.loadLevel();
                this.backgroundColor = 0;
                this.clearScreen = 1;
                // resetGame and loadSheet run once per game; state 21 refills ammo for each life
                // and state 22 rebuilds each level.
                this.resetGame();
                this.loadSheet();
                ++this.state;
                break;
            case 21:
                this.initAmmo();
                ++this.state;
            case 22:
                this.buildLevel();
                this.canvas.invalidateCaches();
                this.showMenu(0);
                // showMenu(0) shows the level label. waitThenState parks the machine in 1000 for
                // two seconds, then enters 23 to play.
                this.waitThenState(2000, this.state + 1);
                break;
            case 23:
                this.closeMenuIfActive();
                this.stepWorld();
                // A fresh action 10 opens the pause menu; setScreen saves 23, so closing the menu
                // resumes play.
                if(this.curAction == 10 && this.prevAction != 10) {
                    this.setScreen(30);
                } else if(this.levelEnd != 0) {
                    ++this.state;
                }
                break;
            case 24:
                this.clearLevel();
                // levelEnd 1 means cleared and 2 means dead. The level increments only on a clear;
                // clearing level 5 wraps to 1 and runs the ending at 50, and clearing an earlier
                // level reaches the last branch and rebuilds at 22, keeping ammo.
                if(this.levelEnd == 1 && ++this.level > 5) {
                    this.level = 1;
                    this.canvas.unloadLevel();
                    this.state = 50;
                } else if(this.levelEnd == 2) {
                    // With no spare lives the game is over. Otherwise a life is spent and state 21
                    // refills ammo to 3 before rebuilding the same level.
                    if(this.lives == 0) {
                        this.state = 30;
                    } else {
                        --this.lives;
                        this.state = 21;
                    }
                } else {
                    this.state = 22;
                }
                break;
            case 30:
                this.showMenu(2);
                this.waitThenState(3000, this.state + 1);
                break;
            case 31:
                this.closeMenuIfActive();
                this.state = 10;
                this.canvas.unloadLevel();
                break;
            case 50:
                this.canvas.loadFinal();
                this.canvas.playSound(1, 1);
                this.finalDone = 0;
                this.backgroundColor = 0;
                this.clearScreen = 1;
                ++this.state;
            case 51:
                // Keeps finalFrames at 1 each frame until finalDone turns nonzero, then stops the
                // sound, releases the ending and returns to the cover.
                if(this.finalDone == 0) {
                    this.finalFrames = 1;
                } else {
                    this.canvas.stopSound();
                    this.canvas.releaseFinal();
                    this.state = 10;
                }
                break;
            case 80:
                this.backgroundColor = 0;
                this.clearScreen = 1;
                this.startStage();
                ++this.state;
                break;
            case 81:
                // stepStage returns true when the intro finishes or is skipped.
                if(this.stepStage()) {
                    this.finishStage();
                    this.state = 10;
                }
                break;
            case 900:
                this.handleScreen();
                break;
            case 1000:
                this.checkWait();
        }

    }

    public void resetGame() {
        this.level = 1;
        this.lives = 3;
    }

    public void initAmmo() {
        this.ammo = 3;
    }

    public void stepWorld() {
        this.updateEntities();
    }

    public void loadSheet() {
        this.loadResource(this.sheetData, "/data/Anims.map");
    }

    public void buildLevel() {
        // levelEnd is cleared here; updatePlayer, updateBoss, deathStep, checkToggles and menu
        // actions set it to end the level.
        this.levelLoaded = 1;
        this.levelEnd = 0;
        this.loadResource(this.tileMap, "/data/Stage" + this.level + ".map");
        // The pools must exist before placeLevelObjects and initPlayer, which allocate sprites
        // from them.
        this.initSprites();
        this.initAnims();
        this.initShurikens();
        this.initPillars();
        this.initTraps();
        this.initSoldiers();
        this.initShots();
        this.initGuards();
        this.initDarts();
        this.clearPlatforms();
        this.clearBossParts();
        this.placeLevelObjects();
        this.initPlayer();

        // Turns marker tiles into objects. A -1 cell becomes tile 34 and spawns a pillar at its
        // column times 8 and its row times 8 plus 4; index 100 is column 7, row 3, so that pillar
        // starts at (56, 28).
        for(int i = 0; i < this.mapCols * this.mapRows; ++i) {
            switch(this.tileMap[i]) {
                case -1:
                    this.tileMap[i] = 34;
                    this.spawnPillar(i % this.mapCols * 8, i / this.mapCols * 8 + 4, this.pillarSpeeds[this.pillarSpeedIdx++]);
                    if(this.pillarSpeedIdx == this.pillarSpeeds.length) {
                        this.pillarSpeedIdx = 0;
                    }
                    break;
                case 22:
                    // Tile 22 with tile 23 to its right gets a 2 by 2 animation from sheet row 2;
                    // otherwise it gets a 3 by 2 one from row 0. Each loops four frames in mode 1
                    // with no delay, then pauses for the next delays entry. Frames lie side by
                    // side, so four 3-wide frames span the whole 12-column sheet.
                    if(this.tileMap[i + 1] == 23) {
                        this.addAnimEx(i, 0, 2, 2, 2, 4, 0, 1, this.delays[this.delayIdx++]);
                    } else {
                        this.addAnimEx(i, 0, 0, 3, 2, 4, 0, 1, this.delays[this.delayIdx++]);
                    }

                    if(this.delayIdx == this.delays.length) {
                        this.delayIdx = 0;
                    }
                    break;
                case 35:
                    // Tiles 35 and 36 spawn traps 6 pixels right or 14 pixels left of the cell,
                    // with frame offsets 2 and 0.
                    this.spawnTrap(i % this.mapCols * 8 + 6, i / this.mapCols * 8, 2);
                    break;
                case 36:
                    this.spawnTrap(i % this.mapCols * 8 - 14, i / this.mapCols * 8, 0);
            }
        }

    }

    public void placeLevelObjects() {
        switch(this.level) {
            case 1:
                this.spawnSoldier(144, 208, 1);
                this.spawnSoldier(128, 160, -1);
                this.spawnSoldier(192, 112, 1);
                this.spawnSoldier(48, 112, 1);
                this.spawnSoldier(136, 64, -1);
                this.spawnGuard(160, 64, -1);
                this.spawnGuard(8, 64, 1);
                break;
            case 2:
                this.spawnSoldier(144, 208, -1);
                this.spawnSoldier(96, 16, -1);
                this.spawnSoldier(144, 64, -1);
                this.spawnSoldier(176, 160, 1);
                this.spawnGuard(216, 16, -1);
                this.spawnGuard(48, 112, 1);
                break;
            case 3:
                this.spawnSoldier(96, 208, -1);
                this.spawnSoldier(184, 88, 1);
                this.spawnGuard(96, 88, -1);
                this.spawnGuard(8, 144, 1);
                this.spawnGuard(216, 16, -1);
                this.spawnPlatforms(48, 120, 112);
                break;
            case 4:
                this.spawnSoldier(184, 208, 1);
                this.spawnSoldier(80, 136, 1);
                this.spawnGuard(8, 16, 1);
                this.spawnPlatforms(200, 48, 184);
                break;
            case 5:
                this.spawnGuard(8, 56, 1);
                this.spawnGuard(216, 56, -1);
                this.spawnPlatforms(48, 224, 0);
                this.spawnBoss(160, 88);
        }

    }

    /**
     * Releases the entity pools first. The platform and boss sprites are killed while the sprite
     * table still exists, and only then are the sprite and animation tables dropped.
     */
    public void clearLevel() {
        this.levelLoaded = 0;
        this.releaseShurikens();
        this.releasePillars();
        this.releaseTraps();
        this.releaseSoldiers();
        this.releaseShots();
        this.releaseGuards();
        this.releaseDarts();
        this.removePlatforms();
        this.removeBoss();
        this.idleEmpty();
        this.releaseSprites();
        this.releaseAnims();
    }

    /**
     * Sprites advance before any owner reads them, so a test for SP_STATE == -1 sees the frame
     * just finished. The player runs last, so its collision test uses this frame's enemy
     * positions.
     */
    public void updateEntities() {
        this.updateSprites();
        this.updateAnims();
        this.updateShurikens();
        this.updatePillars();
        this.updateTraps();
        this.updateSoldiers();
        this.updateShots();
        this.updateGuards();
        this.updateDarts();
        this.movePlatforms();
        this.updateBoss();
        this.updatePlayer();
    }

    public void idleEmpty() {
    }

    public void updatePlayer() {
        // The hurt box is 12 wide, starting 2 pixels in. Standing it spans y + 8 to y + 30;
        // crouching (pose 1) it spans y + 12 to y + 30. A dying player skips the test, so a death
        // starts only once.
        if(this.pose != 7 && this.hitsAnything(this.playerX + 2, this.playerY + (this.pose != 1?8:12), 12, this.pose != 1?22:18)) {
            this.startDeath();
        }

        this.runPose();
        this.collectItem();
        // Leaving the map to the right, rising more than 24 pixels above the top, or passing the
        // bottom all end the level as cleared.
        if(this.playerX >= this.mapCols * 8 || this.playerY <= -24 || this.playerY >= this.mapRows * 8) {
            this.levelEnd = 1;
        }

        this.sprites[this.playerSprite][this.SP_X] = this.playerX;
        this.sprites[this.playerSprite][this.SP_Y] = this.playerY;
    }

    public int tileAt(int x, int y) {
        // Clamps the point into the map, so probes past an edge read the edge cell. Example: (20,
        // 35) reads row 4, column 2, index 4 * 31 + 2 = 126.
        if(y < 0) {
            y = 0;
        } else if(y >= this.mapRows * 8) {
            y = (this.mapRows - 1) * 8;
        }

        if(x < 0) {
            x = 0;
        } else if(x >= this.mapCols * 8) {
            x = (this.mapCols - 1) * 8;
        }

        this.tileIdx = y / 8 * this.mapCols + x / 8;
        return this.tileFlags[this.tileMap[this.tileIdx]];
    }

    public int flagsInArea(int x, int y, int w, int h, int mask) {
        // ORs the flags of every cell the box from (x, y) to (x + w, y + h) touches, edges
        // included, so w or h of 0 probes a single line. A box reaching the bottom or right edge
        // collapses to the last row or column with size 1; a negative start is pinned to 0 and
        // keeps its size.
        if(y < 0) {
            y = 0;
        } else if(y + h >= this.mapRows * 8) {
            y = (this.mapRows - 1) * 8;
            h = 1;
        }

        if(x < 0) {
            x = 0;
        } else if(x + w >= this.mapCols * 8) {
            x = (this.mapCols - 1) * 8;
            w = 1;
        }

        int idx = y / 8 * this.mapCols + x / 8;
        // Cell span: x = 2 and w = 11 give 13 / 8 - 2 / 8 = 1, so the loop below visits columns 1
        // and 0. Rows work the same way.
        int cols = (x + w) / 8 - x / 8;
        int rows = (y + h) / 8 - y / 8;
        int flags = 0;

        while(rows > -1) {
            for(int col = cols; col > -1; --col) {
                flags |= this.tileFlags[this.tileMap[idx + col]];
            }

            idx += this.mapCols;
            --rows;
        }

        return flags & mask;
    }

    public void initPlayer() {
        this.swingSprite = -1;
        this.pose = 0;
        this.facing = 0;
        // The player sprite uses flags 33, loop and start stopped, so its 12-frame walk advances
        // only on frames where a step sets SP_STATE to 1. The position is then set per level.
        this.playerSprite = this.addSprite(-1, 30, 30, this.poseFrames[this.pose * 2 + this.facing], 12, 1, 33);
        switch(this.level) {
            case 1:
                this.playerX = 16;
                this.playerY = 208;
                break;
            case 2:
                this.playerX = 64;
                this.playerY = 208;
                this.facing = 1;
                this.sprites[this.playerSprite][this.SP_FRAME] = this.poseFrames[this.pose * 2 + this.facing];
                break;
            case 3:
                this.playerX = 16;
                this.playerY = 8;
                // Level 3 starts with the player clinging to a ledge.
                this.startWall(0);
                break;
            case 4:
                this.playerX = 16;
                this.playerY = 208;
                break;
            case 5:
                this.playerX = 56;
                this.playerY = 192;
        }

        this.sprites[this.playerSprite][this.SP_X] = this.playerX;
        this.sprites[this.playerSprite][this.SP_Y] = this.playerY;
    }

    // True when the given box touches a shot, a landed dart, a trap, a pillar or the boss
    public boolean hitsAnything(int x, int y, int w, int h) {
        int sprite;
        int i;
        for(i = 0; i < this.shotCount; ++i) {
            sprite = this.shots[this.shotFree[i]].sprite;
            if(this.sprites[sprite][this.SP_X] + 1 <= x + w && this.sprites[sprite][this.SP_X] + 6 >= x && this.sprites[sprite][this.SP_Y] + 3 <= y + h && this.sprites[sprite][this.SP_Y] + 6 >= y) {
                this.shots[this.shotFree[i]].life = 0;
                return true;
            }
        }

        for(i = 0; i < this.dartCount; ++i) {
            if(this.darts[this.dartFree[i]].mode == 1) {
                sprite = this.darts[this.dartFree[i]].sprite;
                if(this.sprites[sprite][this.SP_X] + 4 <= x + w && this.sprites[sprite][this.SP_X] + 12 >= x && this.sprites[sprite][this.SP_Y] + 4 <= y + h && this.sprites[sprite][this.SP_Y] + 12 >= y) {
                    return true;
                }
            }
        }

        for(i = 0; i < this.trapCount; ++i) {
            if(this.traps[this.trapFree[i]].sprite != -1) {
                sprite = this.traps[this.trapFree[i]].sprite;
                if(this.sprites[sprite][this.SP_X] + 2 <= x + w && this.sprites[sprite][this.SP_X] + 14 >= x && this.sprites[sprite][this.SP_Y] + 2 <= y + h && this.sprites[sprite][this.SP_Y] + 10 >= y) {
                    return true;
                }
            }
        }

        for(i = 0; i < this.pillarCount; ++i) {
            if(this.pillars[this.pillarFree[i]].state == 1) {
                sprite = this.pillars[this.pillarFree[i]].sprite;
                if(this.sprites[sprite][this.SP_X] + 5 <= x + w && this.sprites[sprite][this.SP_X] + 5 >= x && this.sprites[sprite][this.SP_Y] + 2 <= y + h && this.sprites[sprite][this.SP_Y] + 8 >= y) {
                    return true;
                }
            }
        }

        if(this.bossTL != -1 && this.sprites[this.bossTL][this.SP_X] + 8 <= x + w && this.sprites[this.bossTL][this.SP_X] + 44 >= x && this.sprites[this.bossTL][this.SP_Y] + 32 <= y + h && this.sprites[this.bossTL][this.SP_Y] + 48 >= y) {
            return true;
        } else {
            return false;
        }
    }

    public void collectItem() {
        // Probes the cell under the player's centre near the feet; tileAt leaves that cell in
        // tileIdx for the checks below, and the mask keeps only the pickup bits.
        int item = this.tileAt(this.playerX + 8, this.playerY + 26) & 240;
        // Tiles 68 and 69 are the left and right halves of a 2 by 2 block. Either one is replaced
        // by tiles 72 to 75, marked for redraw, and a one-shot 5 by 1 sheet animation is placed at
        // map index 25.
        if(this.tileMap[this.tileIdx] == 68) {
            this.tileMap[this.tileIdx] = 72;
            this.tileMap[this.tileIdx + 1] = 73;
            this.tileMap[this.tileIdx + this.mapCols] = 74;
            this.tileMap[this.tileIdx + this.mapCols + 1] = 75;
            this.canvas.invalidateRect(this.tileIdx % this.mapCols, this.tileIdx / this.mapCols, 2, 2);
            this.addAnim(25, 7, 4, 5, 1, 1, 1, 0);
        } else if(this.tileMap[this.tileIdx] == 69) {
            this.tileMap[this.tileIdx - 1] = 72;
            this.tileMap[this.tileIdx] = 73;
            this.tileMap[this.tileIdx + this.mapCols - 1] = 74;
            this.tileMap[this.tileIdx + this.mapCols] = 75;
            this.canvas.invalidateRect((this.tileIdx - 1) % this.mapCols, this.tileIdx / this.mapCols, 2, 2);
            this.addAnim(25, 7, 4, 5, 1, 1, 1, 0);
        }

        // A pickup cell becomes tile 21. Ammo gains 5 up to 9, so 7 becomes 9; lives gain 1 up to
        // 9. Any other item value only clears the tile and plays the sound.
        if(item != 0) {
            this.tileMap[this.tileIdx] = 21;
            this.canvas.invalidateTile(this.tileIdx % this.mapCols, this.tileIdx / this.mapCols);
            if(item == 16) {
                this.ammo += 5;
                if(this.ammo > 9) {
                    this.ammo = 9;
                }
            }

            if(item == 32) {
                ++this.lives;
                if(this.lives > 9) {
                    this.lives = 9;
                }
            }

            this.canvas.playSound(2, 1);
        }
    }

    public void runPose() {
        switch(this.pose) {
            case 0:
                this.idleStep();
                break;
            case 1:
                this.crouchStep();
                break;
            case 2:
                this.jumpStep();
                break;
            case 3:
                this.wallStep();
                break;
            case 4:
                this.fallStep();
                break;
            case 5:
                this.attackStep();
                break;
            case 6:
                this.throwStep();
                break;
            case 7:
                this.deathStep();
        }

        // After the pose step, a player standing on a platform or the boss, and not jumping, is
        // moved onto its surface and carried by its horizontal speed. This is skipped when the
        // shifted box would overlap solid tiles.
        if(this.onPlatform() && this.pose != 2 && this.flagsInArea(this.playerX + 2 + this.adjustX, this.adjustY, 11, 31, 1) == 0) {
            this.playerY = this.adjustY;
            this.playerX += this.adjustX;
        }

    }

    public void standPose() {
        this.pose = 0;
        this.addSprite(this.playerSprite, this.playerX, this.playerY, this.poseFrames[this.pose * 2 + this.facing], 12, 1, 33);
        if(!this.onPlatform()) {
            // Rounding down to a multiple of 8 (213 becomes 208) puts the feet on a cell edge. A
            // platform's y need not be aligned, so runPose places the player in that case.
            this.playerY &= -8;
        }

    }

    public void idleStep() {
        // Checks run in priority order: fire, then a fall, then up, down and walking. Fire throws
        // while ammo remains and swings the sword otherwise.
        if(this.curAction == 5 && this.prevAction != 5) {
            if(this.ammo != 0) {
                this.startThrow();
            } else {
                this.startAttack();
            }

        } else if(this.flagsInArea(this.playerX + 2, this.playerY + 32, 11, 0, 1) == 0 && !this.onPlatform()) {
            // The zero-height probe along the row under the feet found no ground and no platform.
            this.startFall();
        } else if(this.curY == -1 && this.prevY != -1) {
            // Up with a ledge at mid-body grabs it, otherwise it starts a jump. Down with a ledge
            // below the feet climbs down onto it, otherwise it crouches.
            if(this.hasLedge(this.playerX, this.playerY + 16)) {
                this.startWall(0);
            } else {
                this.startJump();
            }

        } else if(this.curY == 1 && this.prevY != 1) {
            if(this.hasLedge(this.playerX, this.playerY + 32)) {
                this.startWall(2);
            } else {
                this.startCrouch();
            }

        } else if(this.curX == -1 && this.flagsInArea(this.playerX, this.playerY, 0, 31, 1) == 0) {
            // Walking moves 3 pixels when the full-height line at the leading edge (x, or x + 14
            // to the right) is clear; SP_STATE 1 advances the walk by one frame.
            this.facing = 1;
            this.playerX -= 3;
            this.sprites[this.playerSprite][this.SP_FRAME] = this.poseFrames[this.pose * 2 + this.facing];
            this.sprites[this.playerSprite][this.SP_STATE] = 1;
        } else if(this.curX == 1 && this.flagsInArea(this.playerX + 14, this.playerY, 0, 31, 1) == 0) {
            this.facing = 0;
            this.playerX += 3;
            this.sprites[this.playerSprite][this.SP_FRAME] = this.poseFrames[this.pose * 2 + this.facing];
            this.sprites[this.playerSprite][this.SP_STATE] = 1;
        }
    }

    public void startJump() {
        this.pose = 2;
        // Four frames with a one-frame delay; flag 2 holds the last frame.
        this.addSprite(this.playerSprite, this.playerX, this.playerY, this.poseFrames[this.pose * 2 + this.facing], 4, 1, 2);
        this.jumpIdx = 0;
    }

    public void jumpStep() {
        // Jumping and falling can throw without stopping, as long as ammo remains.
        if(this.curAction == 5 && this.prevAction != 5 && this.ammo != 0) {
            this.spawnShuriken(this.playerX + 6 - 6 * this.facing, this.playerY + 12);
        }

        if(this.curX == -1 && this.flagsInArea(this.playerX, this.playerY, 0, 31, 1) == 0) {
            this.playerX -= 2;
        } else if(this.curX == 1 && this.flagsInArea(this.playerX + 14, this.playerY, 0, 31, 1) == 0) {
            this.playerX += 2;
        }

        // Rises by jumpOffsets and falls when the table ends or when the probe at head height
        // meets a solid cell.
        this.playerY += this.jumpOffsets[this.jumpIdx];
        ++this.jumpIdx;
        if(this.jumpIdx == this.jumpOffsets.length) {
            this.startFall();
        } else if(this.flagsInArea(this.playerX + 2, this.playerY, 11, 0, 1) != 0) {
            this.startFall();
        }
    }

    public void startCrouch() {
        this.pose = 1;
        this.addSprite(this.playerSprite, this.playerX, this.playerY, this.poseFrames[this.pose * 2 + this.facing], 3, 0, 2);
    }

    public void crouchStep() {
        // curY stays 1 while down is held, because directions persist until the key is released.
        if(this.curY != 1) {
            this.standPose();
        }

    }

    /**
     * Mode 0 clings using the looping climb frames, flags 33, stopped until the player moves. Mode
     * 2 plays the climb-over frames backwards from the last one, flags 18, to climb down onto a
     * ledge. subState keeps the mode.
     */
    public void startWall(int mode) {
        this.pose = 3;
        if(mode == 0) {
            this.addSprite(this.playerSprite, this.playerX, this.playerY, this.poseFrames[this.pose * 2], 10, 1, 33);
        } else if(mode == 2) {
            this.addSprite(this.playerSprite, this.playerX, this.playerY, 84, 11, 0, 18);
        }

        this.subState = mode;
    }

    public void wallStep() {
        // subState 0 clings, 1 climbs over the top, and 2 climbs back down from the top.
        switch(this.subState) {
            case 0:
                if(this.curY == -1) {
                    // While the ledge continues 10 pixels below playerY, up climbs 2 pixels. At
                    // the top the climb-over animation starts, unless the cell hasLedge probed
                    // last is tile 3.
                    if(this.hasLedge(this.playerX, this.playerY + 10)) {
                        this.playerY -= 2;
                        this.sprites[this.playerSprite][this.SP_STATE] = 1;
                    } else if(this.tileMap[this.tileIdx] != 3) {
                        this.addSprite(this.playerSprite, this.playerX, this.playerY, 84, 11, 0, 2);
                        this.subState = 1;
                    }
                } else if(this.curY == 1) {
                    // Down climbs 2 pixels while the ledge continues below the feet; otherwise the
                    // player stands.
                    if(this.hasLedge(this.playerX, this.playerY + 32)) {
                        this.playerY += 2;
                        this.sprites[this.playerSprite][this.SP_STATE] = 1;
                    } else {
                        this.standPose();
                    }
                }

                // Sideways moves along the ledge while it continues, and otherwise steps off into
                // a fall if the leading edge is clear.
                if(this.curX == -1) {
                    this.facing = 1;
                    if(this.hasLedge(this.playerX - 2, this.playerY + 10)) {
                        this.playerX -= 2;
                        this.sprites[this.playerSprite][this.SP_STATE] = 1;
                    } else if(this.flagsInArea(this.playerX, this.playerY, 0, 31, 1) == 0) {
                        this.playerX -= 2;
                        this.startFall();
                    }
                } else if(this.curX == 1) {
                    this.facing = 0;
                    if(this.hasLedge(this.playerX + 2, this.playerY + 10)) {
                        this.playerX += 2;
                        this.sprites[this.playerSprite][this.SP_STATE] = 1;
                    } else if(this.flagsInArea(this.playerX + 14, this.playerY, 0, 31, 1) == 0) {
                        this.playerX += 2;
                        this.startFall();
                    }
                }
                break;
            case 1:
                // The forward climb-over stops on its last frame and the player stands on top.
                // Pressing down instead reverses the sprite's step so the same frames run back.
                if(this.sprites[this.playerSprite][this.SP_STATE] == -1) {
                    this.standPose();
                } else {
                    this.playerY -= 2;
                    if(this.curY == 1) {
                        this.sprites[this.playerSprite][this.SP_STEP] = -1;
                        this.subState = 2;
                    }
                }
                break;
            case 2:
                // The reversed run stops on the first frame, which returns to clinging; pressing
                // up turns it forward again.
                if(this.sprites[this.playerSprite][this.SP_STATE] == -1) {
                    this.startWall(0);
                } else {
                    this.playerY += 2;
                    if(this.curY == -1) {
                        this.sprites[this.playerSprite][this.SP_STEP] = 1;
                        this.subState = 1;
                    }
                }
        }

    }

    public boolean hasLedge(int x, int y) {
        // Both probe points, 4 and 10 pixels in from x, must carry ledge bit 2. tileIdx ends at
        // whichever point was probed last.
        return(this.tileAt(x + 4, y) & 2) == 2 && (this.tileAt(x + 10, y) & 2) == 2;
    }

    public void startFall() {
        this.pose = 4;
        this.addSprite(this.playerSprite, this.playerX, this.playerY, this.poseFrames[this.pose * 2 + this.facing], 1, 1, 1);
        this.fallIdx = 0;
    }

    public void fallStep() {
        if(this.curAction == 5 && this.prevAction != 5 && this.ammo != 0) {
            this.spawnShuriken(this.playerX + 6 - 6 * this.facing, this.playerY + 12);
        }

        // Holding up beside a ledge grabs it mid-fall; otherwise the player can steer 2 pixels.
        if(this.curY == -1 && this.hasLedge(this.playerX, this.playerY + 16)) {
            this.startWall(0);
        } else if(this.curX == -1 && this.flagsInArea(this.playerX, this.playerY, 0, 31, 1) == 0) {
            this.playerX -= 2;
        } else if(this.curX == 1 && this.flagsInArea(this.playerX + 14, this.playerY, 0, 31, 1) == 0) {
            this.playerX += 2;
        }

        this.playerY += this.fallOffsets[this.fallIdx];
        ++this.fallIdx;
        if(this.fallIdx == this.fallOffsets.length) {
            --this.fallIdx;
        }

        // Landing is tested after the move, so the feet can end up to 6 pixels into the floor
        // cell. standPose then rounds y down to a multiple of 8, lifting them back to the cell
        // edge.
        if(this.flagsInArea(this.playerX + 2, this.playerY + 32, 11, 0, 1) != 0 || this.onPlatform()) {
            this.standPose();
        }

    }

    public void startAttack() {
        this.pose = 5;
        this.addSprite(this.playerSprite, this.playerX, this.playerY, this.poseFrames[this.pose * 2 + this.facing], 3, 1, 2);
        this.swingTimer = 0;
    }

    public void attackStep() {
        // swingTimer is compared before it increments. The swing sprite appears on the third call,
        // 16 pixels in front (x + 16 facing right, x - 16 facing left), and the eighth call ends
        // the attack.
        if(this.swingTimer++ == 2) {
            this.swingSprite = this.addSprite(-1, this.playerX + 16 - 32 * this.facing, this.playerY, 54 + this.facing * 12, 3, 1, 0);
        } else if(this.swingTimer == 8) {
            this.swingSprite = -1;
            this.standPose();
        }

    }

    public boolean hitBySwing(int x, int y, int w, int h) {
        // The sword box is 20 pixels wide in front of the player, x + 8 to x + 28 facing right or
        // x - 12 to x + 12 facing left, and spans y + 8 to y + 24.
        return this.pose == 5 && this.swingSprite != -1 && this.playerX + (this.facing == 0?8:-12) <= x + w && this.playerX + (this.facing == 0?28:12) >= x && this.playerY + 8 <= y + h && this.playerY + 24 >= y;
    }

    public void startThrow() {
        this.pose = 6;
        // Three frames played backwards with flag 2, so SP_STATE becomes -1 once the first of them
        // has been shown.
        this.addSprite(this.playerSprite, this.playerX, this.playerY, this.poseFrames[this.pose * 2 + this.facing], 3, 0, 18);
    }

    public void throwStep() {
        // The shuriken leaves after the throw animation stops, at x + 6 when facing right and at x
        // when facing left.
        if(this.sprites[this.playerSprite][this.SP_STATE] == -1) {
            this.spawnShuriken(this.playerX + 6 - 6 * this.facing, this.playerY + 12);
            this.standPose();
        }

    }

    public void startDeath() {
        // Flag 2 holds the last death frame. The 70-frame timer lasts about 2.8 s at 40 ms per
        // frame.
        if(this.invincible == 0) {
            this.pose = 7;
            this.addSprite(this.playerSprite, this.playerX, this.playerY, this.poseFrames[this.pose * 2 + this.facing], 7, 2, 2);
            this.deathTimer = 70;
            this.canvas.playSound(0, 1);
        }
    }

    public void deathStep() {
        // The body sinks 2 pixels per frame until it rests on ground; on the 71st call levelEnd 2
        // hands the death to state 24.
        if(this.flagsInArea(this.playerX + 2, this.playerY + 32, 11, 0, 1) == 0) {
            this.playerY += 2;
        }

        if(--this.deathTimer < 0) {
            this.levelEnd = 2;
        }

    }

    // Copies the current frame from the sheet into the tile map; true when the animation has ended
    public boolean stepAnim(int id) {
        // IDX_TIMER counts down IDX_DELAY frames between steps, so a delay of 0 steps every frame.
        if(this.anims[id][this.IDX_TIMER] > 0) {
            --this.anims[id][this.IDX_TIMER];
            return false;
        } else {
            this.anims[id][this.IDX_TIMER] = this.anims[id][this.IDX_DELAY];
            // Frames sit side by side in a sheet row: frame f of a w-wide animation starts w * f
            // columns after the source. Rows then advance by the sheet's 12-column stride and the
            // map's 31-column stride.
            int src = this.anims[id][this.IDX_SRC] + this.anims[id][this.IDX_W] * this.anims[id][this.IDX_FRAME];
            int dst = this.anims[id][this.IDX_DST];

            for(int row = 0; row < this.anims[id][this.IDX_H]; ++row) {
                for(int col = 0; col < this.anims[id][this.IDX_W]; ++col) {
                    this.tileMap[dst + col] = this.sheetData[src + col];
                }

                src += this.sheetStride;
                dst += this.mapCols;
            }

            // Marks the rewritten cells for redraw.
            this.canvas.invalidateRect(this.anims[id][this.IDX_DST] % this.mapCols, this.anims[id][this.IDX_DST] / this.mapCols, this.anims[id][this.IDX_W], this.anims[id][this.IDX_H]);
            // Modes: 0 plays count frames once and ends; 1 loops, adding IDX_EXTRA frames of pause
            // at each wrap; 2 plays forward and back once and ends; 3 bounces forever. With count
            // 3, mode 2 draws frames 0, 1, 2, 1, 0, and mode 3 keeps going 1, 2, 1, 0.
            switch(this.anims[id][this.IDX_MODE]) {
                case 0:
                    ++this.anims[id][this.IDX_FRAME];
                    --this.anims[id][this.IDX_COUNT];
                    if(this.anims[id][this.IDX_COUNT] == 0) {
                        return true;
                    }

                    return false;
                case 1:
                    ++this.anims[id][this.IDX_FRAME];
                    --this.anims[id][this.IDX_COUNT];
                    if(this.anims[id][this.IDX_COUNT] == 0) {
                        this.anims[id][this.IDX_COUNT] = this.anims[id][this.IDX_RESET];
                        this.anims[id][this.IDX_FRAME] = 0;
                        this.anims[id][this.IDX_TIMER] += this.anims[id][this.IDX_EXTRA];
                    }

                    return false;
                case 2:
                    this.anims[id][this.IDX_FRAME] += this.anims[id][this.IDX_DIR];
                    --this.anims[id][this.IDX_COUNT];
                    if(this.anims[id][this.IDX_COUNT] == 0) {
                        if(this.anims[id][this.IDX_DIR] == 1) {
                            this.anims[id][this.IDX_COUNT] = this.anims[id][this.IDX_RESET] - 1;
                            this.anims[id][this.IDX_FRAME] -= 2;
                            this.anims[id][this.IDX_DIR] = -1;
                        } else {
                            return true;
                        }
                    }

                    return false;
                case 3:
                    this.anims[id][this.IDX_FRAME] += this.anims[id][this.IDX_DIR];
                    --this.anims[id][this.IDX_COUNT];
                    if(this.anims[id][this.IDX_COUNT] == 0) {
                        if(this.anims[id][this.IDX_DIR] == 1) {
                            this.anims[id][this.IDX_COUNT] = this.anims[id][this.IDX_RESET] - 1;
                            this.anims[id][this.IDX_FRAME] -= 2;
                            this.anims[id][this.IDX_DIR] = -1;
                        } else {
                            this.anims[id][this.IDX_COUNT] = this.anims[id][this.IDX_RESET] - 1;
                            this.anims[id][this.IDX_FRAME] = 1;
                            this.anims[id][this.IDX_DIR] = 1;
                        }
                    }
                // Mode 3 falls through to here, so a bouncing animation never reports an end.
                default:
                    return false;
            }
        }
    }

    /**
     * Returns -1 when all 32 records are live. srcX and srcY locate the first frame in the sheet,
     * and IDX_EXTRA starts at 0.
     */
    public int addAnim(int dst, int srcX, int srcY, int w, int h, int count, int delay, int mode) {
        if(this.animCount == this.animCap) {
            return -1;
        } else {
            int id = this.animFree[this.animCount++];
            this.anims[id] = new int[12];
            this.anims[id][this.IDX_DST] = dst;
            this.anims[id][this.IDX_SRC] = srcY * this.sheetStride + srcX;
            this.anims[id][this.IDX_W] = w;
            this.anims[id][this.IDX_H] = h;
            this.anims[id][this.IDX_COUNT] = count;
            this.anims[id][this.IDX_RESET] = count;
            this.anims[id][this.IDX_FRAME] = 0;
            this.anims[id][this.IDX_DELAY] = delay;
            this.anims[id][this.IDX_TIMER] = 0;
            this.anims[id][this.IDX_MODE] = mode;
            this.anims[id][this.IDX_DIR] = 1;
            return id;
        }
    }

    public int addAnimEx(int dst, int srcX, int srcY, int w, int h, int count, int delay, int mode, int extra) {
        int id = this.addAnim(dst, srcX, srcY, w, h, count, delay, mode);
        if(id != -1) {
            this.anims[id][this.IDX_EXTRA] = extra;
        }

        return id;
    }

    public void initAnims() {
        this.animCount = 0;
        this.animFree = new int[this.animCap];
        this.anims = new int[this.animCap][];

        for(int i = 0; i < this.animCap; ++i) {
            this.animFree[i] = i;
        }

    }

    public void releaseAnims() {
        this.animFree = null;
        this.anims = null;
        this.animCount = 0;
    }

    public void updateAnims() {
        // A finished animation is dropped by swapping the last live id into this position; --i
        // makes the loop step the moved id too.
        for(int i = 0; i < this.animCount; ++i) {
            if(this.stepAnim(this.animFree[i])) {
                int id = this.animFree[i];
                this.anims[id] = null;
                this.animFree[i] = this.animFree[--this.animCount];
                this.animFree[this.animCount] = id;
                --i;
            }
        }

    }

    public boolean stepSprite(int id) {
        // Returns true when the sprite should be freed. A stopped sprite stays as it is; any other
        // nonzero state is set to stopped before this single step runs.
        if(this.sprites[id][this.SP_STATE] != 0) {
            if(this.sprites[id][this.SP_STATE] == -1) {
                return false;
            }

            this.sprites[id][this.SP_STATE] = -1;
        }

        // SP_LEN 0 is how killSprite marks a sprite for removal.
        if(this.sprites[id][this.SP_LEN] == 0) {
            return true;
        } else if(this.sprites[id][this.SP_TIMER] > 0) {
            --this.sprites[id][this.SP_TIMER];
            return false;
        } else {
            // With a delay of d, each frame shows for d + 1 calls before the position moves by
            // SP_STEP.
            this.sprites[id][this.SP_TIMER] = this.sprites[id][this.SP_RESET];
            this.sprites[id][this.SP_POS] += this.sprites[id][this.SP_STEP];
            if(this.sprites[id][this.SP_POS] >= 0 && this.sprites[id][this.SP_POS] < this.sprites[id][this.SP_LEN]) {
                return false;
            } else {
                // Past either end, the low flag bits decide: 0 frees the sprite, 1 wraps to the
                // other end, 2 steps back onto the last frame shown and stops, 3 returns to
                // position 0 and stops.
                switch(this.sprites[id][this.SP_FLAGS] & 3) {
                    case 0:
                        return true;
                    case 1:
                        if(this.sprites[id][this.SP_POS] < 0) {
                            this.sprites[id][this.SP_POS] = this.sprites[id][this.SP_LEN] - 1;
                        } else {
                            this.sprites[id][this.SP_POS] = 0;
                        }
                        break;
                    case 2:
                        this.sprites[id][this.SP_POS] -= this.sprites[id][this.SP_STEP];
                        this.sprites[id][this.SP_STATE] = -1;
                        break;
                    case 3:
                        this.sprites[id][this.SP_POS] = 0;
                        this.sprites[id][this.SP_STATE] = -1;
                }

                return false;
            }
        }
    }

    public int addSprite(int id, int x, int y, int frame, int len, int delay, int flags) {
        // A negative id allocates a new record, or returns -1 when 128 are live. A valid id
        // rebuilds that sprite in place and keeps its slot, so owners change animations without
        // reallocating.
        if(id < 0) {
            if(this.spriteCount == this.maxSprites) {
                return -1;
            }

            id = this.spriteFree[this.spriteCount++];
            this.sprites[id] = new int[11];
        }

        this.sprites[id][this.SP_X] = x;
        this.sprites[id][this.SP_Y] = y;
        this.sprites[id][this.SP_FRAME] = frame;
        this.sprites[id][this.SP_LEN] = len;
        this.sprites[id][this.SP_POS] = 0;
        this.sprites[id][this.SP_RESET] = delay;
        this.sprites[id][this.SP_TIMER] = delay;
        this.sprites[id][this.SP_FLAGS] = flags;
        // Example: flags 290 is 256 + 32 + 2, giving sheet 1, stopped at the start, and hold at
        // the end. Flags 274 is 256 + 16 + 2, giving sheet 1 played backwards from the last frame.
        this.sprites[id][this.SP_STATE] = (flags & 32) == 0?0:-1;
        this.sprites[id][this.SP_SHEET] = flags >> 8 & 15;
        if((flags & 16) == 0) {
            this.sprites[id][this.SP_STEP] = 1;
        } else {
            this.sprites[id][this.SP_STEP] = -1;
            this.sprites[id][this.SP_POS] = len - 1;
        }

        return id;
    }

    public void initSprites() {
        this.spriteCount = 0;
        this.spriteFree = new int[this.maxSprites];
        this.sprites = new int[this.maxSprites][];

        for(int i = 0; i < this.maxSprites; ++i) {
            this.spriteFree[i] = i;
        }

    }

    public void killSprite(int id) {
        // The next updateSprites frees the slot. The owner must drop the id, since a later
        // addSprite may reuse it.
        this.sprites[id][this.SP_LEN] = 0;
        this.sprites[id][this.SP_STATE] = 0;
    }

    public void releaseSprites() {
        this.sprites = null;
        this.spriteFree = null;
        this.spriteCount = 0;
    }

    public void updateSprites() {
        int i = 0;

        while(i < this.spriteCount) {
            // Same swap removal as updateAnims.
            if(this.stepSprite(this.spriteFree[i])) {
                int id = this.spriteFree[i];
                this.sprites[id] = null;
                this.spriteFree[i] = this.spriteFree[--this.spriteCount];
                this.spriteFree[this.spriteCount] = id;
                --i;
            }

            ++i;
        }

    }

    public int spawnShuriken(int x, int y) {
        // Returns -1 when five shurikens are already flying. Ammo is taken before the sprite is
        // allocated and never drops below 0.
        if(this.shurikenCount == this.shurikenCap) {
            return -1;
        } else {
            if(this.ammo > 0) {
                --this.ammo;
            }

            int sprite = this.addSprite(-1, x, y, 82, 2, 2, 1);
            if(sprite == -1) {
                return -1;
            } else {
                int slot = this.shurikenFree[this.shurikenCount++];
                this.shurikens[slot] = new Shuriken();
                this.shurikens[slot].sprite = sprite;
                // Flies 6 pixels per frame in the facing direction.
                this.shurikens[slot].dir = this.facing == 0?6:-6;
                return slot;
            }
        }
    }

    public boolean hitsShurikens(int x, int y, int w, int h) {
        for(int i = 0; i < this.shurikenCount; ++i) {
            int sprite = this.shurikens[this.shurikenFree[i]].sprite;
            // Only the first overlapping shuriken counts; its life is set to 0 so its own next
            // update removes it.
            if(this.sprites[sprite][this.SP_X] + 2 <= x + w && this.sprites[sprite][this.SP_X] + 6 >= x && this.sprites[sprite][this.SP_Y] + 2 <= y + h && this.sprites[sprite][this.SP_Y] + 6 >= y) {
                this.shurikens[this.shurikenFree[i]].life = 0;
                return true;
            }
        }

        return false;
    }

    public void initShurikens() {
        this.shurikenCount = 0;
        this.shurikenFree = new int[this.shurikenCap];
        this.shurikens = new Shuriken[this.shurikenCap];

        for(int i = 0; i < this.shurikenCap; ++i) {
            this.shurikenFree[i] = i;
        }

    }

    public void releaseShurikens() {
        this.shurikens = null;
        this.shurikenFree = null;
        this.shurikenCount = 0;
    }

    public void updateShurikens() {
        for(int i = 0; i < this.shurikenCount; ++i) {
            if(this.shurikens[this.shurikenFree[i]].update()) {
                int slot = this.shurikenFree[i];
                this.shurikens[slot] = null;
                this.shurikenFree[i] = this.shurikenFree[--this.shurikenCount];
                this.shurikenFree[this.shurikenCount] = slot;
                --i;
            }
        }

    }

    /**
     * Only records the spot and speed; Pillar.update creates the sprite.
     */
    public int spawnPillar(int x, int y, int speed) {
        if(this.pillarCount == this.pillarCap) {
            return -1;
        } else {
            int slot = this.pillarFree[this.pillarCount++];
            this.pillars[slot] = new Pillar();
            this.pillars[slot].x = x;
            this.pillars[slot].y = y;
            this.pillars[slot].speed = speed;
            return slot;
        }
    }

    public void initPillars() {
        this.pillarCount = 0;
        this.pillarFree = new int[this.pillarCap];
        this.pillars = new Pillar[this.pillarCap];

        for(int i = 0; i < this.pillarCap; ++i) {
            this.pillarFree[i] = i;
        }

    }

    public void releasePillars() {
        this.pillars = null;
        this.pillarFree = null;
        this.pillarCount = 0;
    }

    public void updatePillars() {
        for(int i = 0; i < this.pillarCount; ++i) {
            if(this.pillars[this.pillarFree[i]].update()) {
                int slot = this.pillarFree[i];
                this.pillars[slot] = null;
                this.pillarFree[i] = this.pillarFree[--this.pillarCount];
                this.pillarFree[this.pillarCount] = slot;
                --i;
            }
        }

    }

    public int spawnTrap(int x, int y, int dir) {
        if(this.trapCount == this.trapCap) {
            return -1;
        } else {
            int slot = this.trapFree[this.trapCount++];
            this.traps[slot] = new Trap();
            this.traps[slot].x = x;
            this.traps[slot].y = y;
            this.traps[slot].dir = dir;
            return slot;
        }
    }

    public void initTraps() {
        this.trapCount = 0;
        this.trapFree = new int[this.trapCap];
        this.traps = new Trap[this.trapCap];

        for(int i = 0; i < this.trapCap; ++i) {
            this.trapFree[i] = i;
        }

    }

    public void releaseTraps() {
        this.trapFree = null;
        this.traps = null;
        this.trapCount = 0;
    }

    public void updateTraps() {
        for(int i = 0; i < this.trapCount; ++i) {
            if(this.traps[this.trapFree[i]].update()) {
                int slot = this.trapFree[i];
                this.traps[slot] = null;
                this.trapFree[i] = this.trapFree[--this.trapCount];
                this.trapFree[this.trapCount] = slot;
                --i;
            }
        }

    }

    public int spawnSoldier(int x, int y, int dir) {
        if(this.soldierCount == this.soldierCap) {
            return -1;
        } else {
            // Facing right uses frame 0 and facing left frame 12; flags 257 loop six frames from
            // sheet 1.
            int sprite = this.addSprite(-1, x, y, dir == 1?0:12, 6, 2, 257);
            if(sprite == -1) {
                return -1;
            } else {
                int slot = this.soldierFree[this.soldierCount++];
                this.soldiers[slot] = new Soldier();
                this.soldiers[slot].sprite = sprite;
                this.soldiers[slot].dir = dir;
                return slot;
            }
        }
    }

    public void initSoldiers() {
        this.soldierCount = 0;
        this.soldierFree = new int[this.soldierCap];
        this.soldiers = new Soldier[this.soldierCap];

        for(int i = 0; i < this.soldierCap; ++i) {
            this.soldierFree[i] = i;
        }

    }

    public void releaseSoldiers() {
        this.soldiers = null;
        this.soldierFree = null;
        this.soldierCount = 0;
    }

    public void updateSoldiers() {
        for(int i = 0; i < this.soldierCount; ++i) {
            if(this.soldiers[this.soldierFree[i]].update()) {
                int slot = this.soldierFree[i];
                this.soldiers[slot] = null;
                this.soldierFree[i] = this.soldierFree[--this.soldierCount];
                this.soldierFree[this.soldierCount] = slot;
                --i;
            }
        }

    }

    public int spawnShot(int x, int y, int dir) {
        if(this.shotCount == this.shotCap) {
            return -1;
        } else {
            // Flags 258 or 274 play the four launch frames forward or backward and then stop;
            // Shot.update waits for that stop before moving.
            int sprite = this.addSprite(-1, x, y, dir == 1?48:52, 4, 0, dir == 1?258:274);
            if(sprite == -1) {
                return -1;
            } else {
                int slot = this.shotFree[this.shotCount++];
                this.shots[slot] = new Shot();
                this.shots[slot].sprite = sprite;
                this.shots[slot].dir = dir;
                return slot;
            }
        }
    }

    public void initShots() {
        this.shotCount = 0;
        this.shotFree = new int[this.shotCap];
        this.shots = new Shot[this.shotCap];

        for(int i = 0; i < this.shotCap; ++i) {
            this.shotFree[i] = i;
        }

    }

    public void releaseShots() {
        this.shots = null;
        this.shotFree = null;
        this.shotCount = 0;
    }

    public void updateShots() {
        for(int i = 0; i < this.shotCount; ++i) {
            if(this.shots[this.shotFree[i]].update()) {
                int slot = this.shotFree[i];
                this.shots[slot] = null;
                this.shotFree[i] = this.shotFree[--this.shotCount];
                this.shotFree[this.shotCount] = slot;
                --i;
            }
        }

    }

    public int spawnGuard(int x, int y, int dir) {
        if(this.guardCount == this.guardCap) {
            return -1;
        } else {
            // Flags 291 start the throw animation stopped. Guard.update releases it by setting
            // SP_STATE to 0, and mode 3 returns it to frame 0 when it finishes.
            int sprite = this.addSprite(-1, x, y, dir == 1?24:36, 9, 1, 291);
            if(sprite == -1) {
                return -1;
            } else {
                int slot = this.guardFree[this.guardCount++];
                this.guards[slot] = new Guard();
                this.guards[slot].sprite = sprite;
                this.guards[slot].dir = dir;
                return slot;
            }
        }
    }

    public void initGuards() {
        this.guardCount = 0;
        this.guardFree = new int[this.guardCap];
        this.guards = new Guard[this.guardCap];

        for(int i = 0; i < this.guardCap; ++i) {
            this.guardFree[i] = i;
        }

    }

    public void releaseGuards() {
        this.guards = null;
        this.guardFree = null;
        this.guardCount = 0;
    }

    public void updateGuards() {
        for(int i = 0; i < this.guardCount; ++i) {
            if(this.guards[this.guardFree[i]].update()) {
                int slot = this.guardFree[i];
                this.guards[slot] = null;
                this.guardFree[i] = this.guardFree[--this.guardCount];
                this.guardFree[this.guardCount] = slot;
                --i;
            }
        }

    }

    public int spawnDart(int x, int y, int dir, int dist) {
        if(this.dartCount == this.dartCap) {
            return -1;
        } else {
            int sprite = this.addSprite(-1, x, y, 108, 4, 1, dir == 1?1:17);
            if(sprite == -1) {
                return -1;
            } else {
                int slot = this.dartFree[this.dartCount++];
                this.darts[slot] = new Dart();
                this.darts[slot].sprite = sprite;
                this.darts[slot].x = x;
                this.darts[slot].dir = dir;
                // Range is kept in 1/256 pixel, so Dart.update can split it into 32 steps without
                // losing the fraction.
                this.darts[slot].range = dist * 256;
                return slot;
            }
        }
    }

    public void initDarts() {
        this.dartCount = 0;
        this.dartFree = new int[this.dartCap];
        this.darts = new Dart[this.dartCap];

        for(int i = 0; i < this.dartCap; ++i) {
            this.dartFree[i] = i;
        }

    }

    public void releaseDarts() {
        this.darts = null;
        this.dartFree = null;
        this.dartCount = 0;
    }

    public void updateDarts() {
        for(int i = 0; i < this.dartCount; ++i) {
            if(this.darts[this.dartFree[i]].update()) {
                int slot = this.dartFree[i];
                this.darts[slot] = null;
                this.dartFree[i] = this.dartFree[--this.dartCount];
                this.dartFree[this.dartCount] = slot;
                --i;
            }
        }

    }

    public void clearPlatforms() {
        this.platLeft = -1;
        this.platRight = -1;
    }

    public void spawnPlatforms(int x, int y, int range) {
        this.platX = x;
        this.platY = y;
        // Two sprites 24 pixels apart, each a single stopped frame from sheet 1.
        this.platLeft = this.addSprite(-1, this.platX, this.platY, 56, 1, 1, 290);
        this.platRight = this.addSprite(-1, this.platX + 24, this.platY, 57, 1, 1, 290);
        this.platRange = range;
        this.platCount = range;
        this.platDir = 1;
    }

    public void removePlatforms() {
        if(this.platLeft != -1) {
            this.killSprite(this.platLeft);
        }

        if(this.platRight != -1) {
            this.killSprite(this.platRight);
        }

        this.platLeft = -1;
        this.platRight = -1;
    }

    public void movePlatforms() {
        if(this.platLeft == -1) {
            return;
        }

        // Moves one pixel per frame for range - 1 frames, then reverses on the frame the count
        // reaches zero. A range of 112 gives 111 pixels each way; a range of 0 reverses every
        // frame and never moves.
        --this.platCount;
        if(this.platCount < 1) {
            this.platCount = this.platRange;
            this.platDir *= -1;
        } else {
            this.platY += this.platDir;
            this.sprites[this.platLeft][this.SP_Y] = this.platY;
            this.sprites[this.platRight][this.SP_Y] = this.platY;
        }

    }

    public boolean onPlatform() {
        // The player's feet band, y + 28 to y + 36, must meet the platform's top 4 pixels across a
        // 40-pixel span. adjustY = platY - 32 puts the feet on platY, with no carry across.
        if(this.platLeft != -1 && this.platX + 0 <= this.playerX + 16 && this.platX + 40 >= this.playerX && this.platY + 0 <= this.playerY + 36 && this.platY + 4 >= this.playerY + 28) {
            this.adjustX = 0;
            this.adjustY = this.platY - 32;
            return true;
        } else {
            if(this.bossTL != -1) {
                // The boss body top at bossY + 8, and the hands' top at bossY + bossBob + 18, also
                // act as platforms and carry the player by bossDir.
                if(this.bossX + 20 <= this.playerX + 16 && this.bossX + 40 >= this.playerX && this.bossY + 8 <= this.playerY + 36 && this.bossY + 12 >= this.playerY + 28) {
                    this.adjustX = this.bossDir;
                    this.adjustY = this.bossY - 24;
                    return true;
                }

                if(this.bossX - 14 <= this.playerX + 16 && this.bossX - 8 >= this.playerX && this.bossY + this.bossBob + 17 <= this.playerY + 36 && this.bossY + this.bossBob + 20 >= this.playerY + 28) {
                    this.adjustX = this.bossDir;
                    this.adjustY = this.bossY + this.bossBob - 32 + 18;
                    return true;
                }
            }

            return false;
        }
    }

    public void clearBossParts() {
        this.bossTL = -1;
        this.bossTR = -1;
        this.bossBL = -1;
        this.bossBR = -1;
        this.bossHandL = -1;
        this.bossHandR = -1;
    }

    public void spawnBoss(int x, int y) {
        this.bossHealth = 30;
        this.bossX = x;
        this.bossY = y;
        this.bossDir = 1;
        this.bossPhase = 0;
        this.bossFrame = 60;
        this.phaseTimer = 230;
        // The body is four quarter sprites 24 pixels apart across and 32 down; frames +1, +12 and
        // +13 take the neighbouring frames of the sheet. The hands hang 40 and 16 pixels to the
        // left of bossX.
        this.bossTL = this.addSprite(-1, this.bossX, this.bossY, this.bossFrame, 4, 1, 257);
        this.bossTR = this.addSprite(-1, this.bossX + 24, this.bossY, this.bossFrame + 1, 4, 1, 257);
        this.bossBL = this.addSprite(-1, this.bossX, this.bossY + 32, this.bossFrame + 12, 4, 1, 257);
        this.bossBR = this.addSprite(-1, this.bossX + 24, this.bossY + 32, this.bossFrame + 13, 4, 1, 257);
        this.bossBob = 0;
        this.bossBobDir = 1;
        this.bossHandL = this.addSprite(-1, this.bossX - 48 + 8, this.bossY, 58, 1, 1, 290);
        this.bossHandR = this.addSprite(-1, this.bossX - 24 + 8, this.bossY, 59, 1, 1, 290);
        // SP_STEP 2 makes each quarter alternate between frames 0 and 2 of its four. If any
        // allocation failed, removeBoss drops every part.
        if(this.bossTL != -1 && this.bossTR != -1 && this.bossBL != -1 && this.bossBR != -1 && this.bossHandL != -1 && this.bossHandR != -1) {
            this.sprites[this.bossTL][this.SP_STEP] = 2;
            this.sprites[this.bossTR][this.SP_STEP] = 2;
            this.sprites[this.bossBL][this.SP_STEP] = 2;
            this.sprites[this.bossBR][this.SP_STEP] = 2;
        } else {
            this.removeBoss();
        }

    }

    public void removeBoss() {
        if(this.bossTL != -1) {
            this.killSprite(this.bossTL);
        }

        if(this.bossTR != -1) {
            this.killSprite(this.bossTR);
        }

        if(this.bossBL != -1) {
            this.killSprite(this.bossBL);
        }

        if(this.bossBR != -1) {
            this.killSprite(this.bossBR);
        }

        if(this.bossHandL != -1) {
            this.killSprite(this.bossHandL);
        }

        if(this.bossHandR != -1) {
            this.killSprite(this.bossHandR);
        }

        this.clearBossParts();
    }

    public void updateBoss() {
        if(this.bossTL != -1) {
            // Each hit uses up one point of bossHealth; the boss dies once it runs out
            if((this.hitsShurikens(this.bossX, this.bossY + 8, 48, 32) || this.hitBySwing(this.bossX, this.bossY + 8, 48, 32)) && --this.bossHealth < 0) {
                // Starting from 30, the pre-decrement first goes below 0 on the 31st hit. A
                // shuriken or swing touching the 48 by 32 body box counts once per frame while it
                // overlaps.
                this.canvas.playSound(4, 1);
                this.removeBoss();
                this.levelEnd = 1;
                return;
            }

            // Phase 0 paces between x 32 and 186 at 1 pixel per frame while the hands bob. Once
            // phaseTimer runs out (230 at first, 64 after each volley), it waits until the
            // player's centre is within 32 pixels to the left of bossX, then freezes and aims.
            switch(this.bossPhase) {
                case 0:
                    this.bossX += this.bossDir;
                    if(this.bossX <= 32 || this.bossX >= 186) {
                        this.bossDir *= -1;
                        this.bossFrame = this.bossDir != 1?60:64;
                    }

                    this.bossBob += this.bossBobDir;
                    // Starting at 0 and rising, the bob reaches 24, reverses, and turns again at
                    // 0.
                    if(this.bossBob < 1 || this.bossBob > 23) {
                        this.bossBobDir *= -1;
                    }

                    --this.phaseTimer;
                    if(this.phaseTimer > 0) {
                        break;
                    }

                    this.phaseTimer = 0;
                    if(this.playerX + 8 >= this.bossX - 32 && this.playerX + 8 <= this.bossX) {
                        this.savedDir = this.bossDir;
                        this.bossDir = 0;
                        this.bossFrame = 68;
                        this.sprites[this.bossTL][this.SP_POS] = 0;
                        this.sprites[this.bossTL][this.SP_STATE] = -1;
                        this.sprites[this.bossTR][this.SP_POS] = 0;
                        this.sprites[this.bossTR][this.SP_STATE] = -1;
                        this.sprites[this.bossBL][this.SP_POS] = 0;
                        this.sprites[this.bossBL][this.SP_STATE] = -1;
                        this.sprites[this.bossBR][this.SP_POS] = 0;
                        this.sprites[this.bossBR][this.SP_STATE] = -1;
                        this.phaseTimer = 6;
                        ++this.bossPhase;
                    }
                    break;
                // Phases 1 to 5 show frame 70 after 6 frames, fire three shots leftward 5 frames
                // apart, then wait 5 more frames and resume patrol in the saved direction.
                case 1:
                    --this.phaseTimer;
                    if(this.phaseTimer > 0) {
                        break;
                    }

                    this.bossFrame = 70;
                    this.phaseTimer = 5;
                    ++this.bossPhase;
                    break;
                case 2:
                    --this.phaseTimer;
                    if(this.phaseTimer > 0) {
                        break;
                    }

                    this.spawnShot(this.bossX + 2, this.bossY + 9, -1);
                    this.phaseTimer = 5;
                    ++this.bossPhase;
                    break;
                case 3:
                    --this.phaseTimer;
                    if(this.phaseTimer > 0) {
                        break;
                    }

                    this.spawnShot(this.bossX + 2, this.bossY + 9, -1);
                    this.phaseTimer = 5;
                    ++this.bossPhase;
                    break;
                case 4:
                    --this.phaseTimer;
                    if(this.phaseTimer > 0) {
                        break;
                    }

                    this.spawnShot(this.bossX + 2, this.bossY + 9, -1);
                    this.phaseTimer = 5;
                    ++this.bossPhase;
                    break;
                case 5:
                    --this.phaseTimer;
                    if(this.phaseTimer > 0) {
                        break;
                    }

                    this.bossDir = this.savedDir;
                    this.bossFrame = this.bossDir != 1?60:64;
                    this.sprites[this.bossTL][this.SP_STATE] = 0;
                    this.sprites[this.bossTR][this.SP_STATE] = 0;
                    this.sprites[this.bossBL][this.SP_STATE] = 0;
                    this.sprites[this.bossBR][this.SP_STATE] = 0;
                    this.phaseTimer = 64;
                    this.bossPhase = 0;
            }

            // In every phase the parts follow bossX and bossFrame, and the hands follow the bob.
            this.sprites[this.bossTL][this.SP_X] = this.bossX;
            this.sprites[this.bossTR][this.SP_X] = this.bossX + 24;
            this.sprites[this.bossBL][this.SP_X] = this.bossX;
            this.sprites[this.bossBR][this.SP_X] = this.bossX + 24;
            this.sprites[this.bossTL][this.SP_FRAME] = this.bossFrame;
            this.sprites[this.bossTR][this.SP_FRAME] = this.bossFrame + 1;
            this.sprites[this.bossBL][this.SP_FRAME] = this.bossFrame + 12;
            this.sprites[this.bossBR][this.SP_FRAME] = this.bossFrame + 13;
            this.sprites[this.bossHandL][this.SP_X] = this.bossX - 48 + 8;
            this.sprites[this.bossHandR][this.SP_X] = this.bossX - 24 + 8;
            this.sprites[this.bossHandL][this.SP_Y] = this.bossY + this.bossBob;
            this.sprites[this.bossHandR][this.SP_Y] = this.bossY + this.bossBob;
        }

    }

    public void startStage() {
        this.canvas.loadImages();
        // Positions are derived from the view size. The sable starts 360 pixels left of the right
        // edge, and the two title texts are centred across and start off-screen above and below.
        // Their distances bring them to the vertical centre as if they were 22 and 112 pixels
        // tall.
        this.sableX = this.viewWidth - 360;
        this.sableY = (this.viewHeight - 80) / 2;
        this.sheathX = this.viewWidth - 86;
        this.sheathY = this.sableY + 18;
        this.kanjiX = (this.viewWidth - 88) / 2;
        this.subtitleX = (this.viewWidth - 83) / 2;
        this.subtitleY = this.viewHeight + 20;
        this.subtitleStartY = this.subtitleY;
        this.subtitleDist = this.subtitleY - (this.viewHeight - 22) / 2;
        this.kanjiY = -112;
        this.kanjiStartY = this.kanjiY;
        this.kanjiDist = (this.viewHeight - 112) / 2 - this.kanjiY;
        this.ninjaX = (this.viewWidth - 96) / 2;
        this.ninjaY = (this.viewHeight - 64) / 2;
        this.stageStep = 0;
        this.slideVel = 0;
        this.backgroundColor = 0;
        this.clearScreen = 1;
        this.stageFrames = -1;
        this.canvas.playSound(1, 1);
    }

    public void finishStage() {
        this.canvas.stopSound();
        this.stageFrames = 0;
        this.canvas.releaseImages();
    }

    public boolean stepStage() {
        // Steps 0 to 3 slide 95 pixels left, 23 back, then pause 15 frames. Step 6 parts the two
        // pieces at growing speed until sableX leaves the view. Steps 10 to 13 show ninjaFrame 0
        // to 15 in steps of 3, each held 12 frames. Steps 20 to 23 pause 15 frames, ease the texts
        // for 46 frames, hold 79 frames and return true.
        switch(this.stageStep) {
            case 0:
                this.stageTimer = 96;
                ++this.stageStep;
            case 1:
                --this.stageTimer;
                if(this.stageTimer > 0) {
                    --this.sableX;
                    --this.sheathX;
                } else {
                    this.stageTimer = 24;
                    ++this.stageStep;
                }
                break;
            case 2:
                --this.stageTimer;
                if(this.stageTimer > 0) {
                    ++this.sableX;
                    ++this.sheathX;
                } else {
                    this.stageTimer = 16;
                    ++this.stageStep;
                }
                break;
            case 3:
                --this.stageTimer;
                if(this.stageTimer > 0) {
                    break;
                }

                this.stageStep = 6;
                break;
            case 6:
                if(this.sheathX + 86 > 0) {
                    this.sheathX -= this.slideVel;
                }

                if(this.sableX < this.viewWidth) {
                    this.sableX += this.slideVel;
                    ++this.slideVel;
                    if(this.slideVel > 16) {
                        this.slideVel = 16;
                    }
                    break;
                }

                this.stageStep = 10;
            case 10:
                this.ninjaFrame = 0;
                ++this.stageStep;
            case 11:
                this.stageTimer = 12;
                ++this.stageStep;
            case 12:
                --this.stageTimer;
                if(this.stageTimer > 0) {
                    if(this.stageTimer != 4 && this.stageTimer != 11) {
                        break;
                    }

                    this.stageFrames = 1;
                    break;
                }

                ++this.stageStep;
            case 13:
                this.ninjaFrame += 3;
                if(this.ninjaFrame < 18) {
                    this.stageStep = 11;
                    break;
                }

                this.stageStep = 20;
                break;
            case 20:
                this.stageTimer = 16;
                ++this.stageStep;
            case 21:
                --this.stageTimer;
                if(this.stageTimer > 0) {
                    break;
                }

                ++this.stageStep;
            case 22:
                // Index 0 leaves each text at its start; index 90 reads 256, the full distance, so
                // the subtitle ends at (viewHeight - 22) / 2. The index grows by 2 per frame and
                // reaches 90 on the 46th frame.
                this.subtitleY = this.subtitleStartY - this.easeTable[this.subtitleIdx] * this.subtitleDist / 256;
                this.kanjiY = this.kanjiStartY + this.easeTable[this.kanjiIdx] * this.kanjiDist / 256;
                this.subtitleIdx += 2;
                if(this.subtitleIdx > 90) {
                    this.subtitleIdx = 90;
                }

                this.kanjiIdx += 2;
                if(this.kanjiIdx > 90) {
                    this.kanjiIdx = 90;
                    ++this.stageStep;
                }

                this.stageFrames = 1;
                this.stageTimer = 80;
                break;
            case 23:
                --this.stageTimer;
                if(this.stageTimer > 0) {
                    break;
                }

                return true;
        }

        // At any step, a fresh fire ends the intro; a fresh action 10 also ends it and asks the
        // cover to open the menu.
        if(this.curAction == 5 && this.prevAction != 5) {
            return true;
        } else {
            if(this.curAction == 10 && this.prevAction != 10) {
                this.menuRequest = 1;
                return true;
            }

            return false;
        }
    }

    public void deactivateMenu() {
        this.menuActive = 0;
    }

    public void showMenu(int kind) {
        this.menuActive = 1;
        this.clearMenu();
        switch(kind) {
            case 0:
                // Flags 273 draw the row bold and centred.
                this.addLine(273, TextScreens.levelLabel + " " + this.level);
                break;
            case 2:
                this.addLine(273, TextScreens.gameOverLabel);
        }

        this.openMenu();
    }

    public void closeMenuIfActive() {
        if(this.menuActive != 0) {
            this.hideMenu();
            this.menuActive = 0;
        }

    }

    public void setScreen(int screen) {
        this.screenChanged = 1;
        this.prevScreenKind = this.screenKind;
        this.screenKind = screen;
        // Screen 0 is the main menu and is stored as 10; 30 is the pause menu; 20 and 40 hand off
        // to TextScreens; 50 is an empty list. Unknown screens return before the state changes.
        // openSelect overwrites the flags given to addItem, so these rows draw left-aligned.
        switch(screen) {
            case 0:
                this.screenKind = 10;
            case 10:
                this.clearMenu();
                this.addItem(17, TextScreens.playLabel, 1);
                this.addItem(17, TextScreens.controlsLabel, 5);
                this.addItem(17, TextScreens.creditsLabel, 4);
                this.addItem(17, TextScreens.exitLabel, 9);
                this.openSelect();
                break;
            case 20:
                TextScreens.showCredits(this);
                break;
            case 30:
                this.clearMenu();
                this.addItem(17, TextScreens.continueLabel, 0);
                this.addItem(17, TextScreens.tryAgainLabel, 7);
                this.addItem(17, TextScreens.controlsLabel, 5);
                this.addItem(17, TextScreens.startLabel, 6);
                this.addItem(17, TextScreens.exitLabel, 9);
                this.openSelect();
                break;
            case 40:
                TextScreens.showHelp(this);
                break;
            case 50:
                this.clearMenu();
                this.openSelect();
                break;
            default:
                return;
        }

        // Parks the game in state 900, so handleScreen runs every frame until restoreState brings
        // savedState back.
        this.savedState = this.state;
        this.state = 900;
        this.inSubScreen = 1;
    }

    public void handleScreen() {
        int key = 0;
        // Text screens 20 and 40 become 21 and 41 when their text ends; these return to the screen
        // that was up before.
        switch(this.screenKind) {
            case 0:
                if(this.curAction != 0 && this.prevAction == 0) {
                    this.restoreState();
                    this.setScreen(10);
                    return;
                }
                break;
            case 21:
                this.restoreState();
                this.setScreen(this.prevScreenKind);
                break;
            case 41:
                this.restoreState();
                this.setScreen(this.prevScreenKind);
        }

        // A fresh action 10 closes the menu. Otherwise up, down and fire become keys 2, 8 and 5
        // for pollMenu, and during scrolling text any fresh action skips it as -2.
        if(this.curAction == 10 && this.prevAction != 10) {
            this.restoreState();
        } else {
            if(this.curY == -1 && this.prevY != -1) {
                key = 2;
            }

            if(this.curY == 1 && this.prevY != 1) {
                key = 8;
            }

            if(this.curAction == 5 && this.prevAction != 5) {
                key = 5;
            }

            if(this.curAction != 0 && this.prevAction == 0 && this.menuState == 2) {
                this.applyScreenAction(-2);
            } else {
                this.applyScreenAction(this.pollMenu(key));
            }

        }
    }

    public void applyScreenAction(int action) {
        // -2 means a text screen ended and -1 that nothing was chosen. Item actions: 0 continue, 1
        // play, 2 and 3 store the shown alternative as vibration or sound, 4 credits, 5 controls,
        // 6 give up, 7 lose a life, 9 exit.
        switch(action) {
            case -2:
                this.dismissMenu();
                ++this.screenKind;
                return;
            case -1:
                return;
            case 0:
                this.restoreState();
                break;
            case 1:
                this.restoreState();
                this.state = 12;
                break;
            case 2:
                this.vibraOption = this.selectedIndex();
                if(this.vibraOption == 0) {
                    ;
                }
                break;
            case 3:
                this.soundOption = this.selectedIndex();
                break;
            case 4:
                this.restoreState();
                this.setScreen(20);
                break;
            case 5:
                this.restoreState();
                this.setScreen(40);
                break;
            case 6:
                this.restoreState();
                // With no lives and levelEnd 2, state 24 goes straight to game over.
                this.lives = 0;
                this.levelEnd = 2;
                break;
            case 7:
                this.restoreState();
                // Goes through startDeath, so while invincible it does nothing.
                this.startDeath();
                break;
            case 9:
                this.done = 1;
        }

    }

    public void dismissMenu() {
        this.hideMenu();
    }

    public void restoreState() {
        this.hideMenu();
        this.state = this.savedState;
        this.inSubScreen = 0;
    }

    /**
     * Two-step form of waitThenState: this sets the target, and enterWait starts the wait.
     */
    public void scheduleState(int delay, int next) {
        this.nextState = next;
        this.wakeTime = System.currentTimeMillis() + delay;
    }

    public void enterWait() {
        this.state = 1000;
    }

    public void waitThenState(int delay, int next) {
        this.nextState = next;
        this.wakeTime = System.currentTimeMillis() + delay;
        this.state = 1000;
    }

    public void checkWait() {
        // Compares against the absolute time set by waitThenState or scheduleState.
        if(this.wakeTime < System.currentTimeMillis()) {
            this.state = this.nextState;
        }

    }

    public void loadPrefs() {
        try {
            // Opens or creates the record store. An empty store receives the defaults; otherwise
            // record 1, the first id the store hands out, is read. Any failure keeps the defaults.
            RecordStore store = RecordStore.openRecordStore("SabotPrefs", true);
            if(store.getNumRecords() == 0) {
                store.addRecord(this.prefsData, 0, this.prefsData.length);
            } else {
                this.prefsData = store.getRecord(1);
            }

            store.closeRecordStore();
        } catch (Exception e) {
            ;
        }

        this.vibraOption = this.prefsData[0];
        this.soundOption = this.prefsData[1];
    }

    public void savePrefs() {
        this.prefsData[0] = (byte)this.vibraOption;
        this.prefsData[1] = (byte)this.soundOption;

        try {
            RecordStore store = RecordStore.openRecordStore("SabotPrefs", true);
            // Writes the same single record, creating it when the store is empty.
            if(store.getNumRecords() == 0) {
                store.addRecord(this.prefsData, 0, this.prefsData.length);
            } else {
                store.setRecord(1, this.prefsData, 0, this.prefsData.length);
            }

            store.closeRecordStore();
        } catch (Exception e) {
            ;
        }

    }

    public void initFont() {
        this.fontHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE).getHeight();
    }

    public void setScreenSize(int width, int height) {
        this.textAreaW = width;
        this.textAreaH = height;
        // Menus leave an 8-pixel margin in height.
        this.textMaxH = this.textAreaH - 8;
        this.fontHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE).getHeight();
    }

    public void clearMenu() {
        this.resetMenu(0, 0);
    }

    public void resetMenuHeight(int height) {
        this.resetMenu(0, height);
    }

    /**
     * Zero sizes tell layoutMenu to use the measured text size.
     */
    public void resetMenu(int width, int height) {
        this.menuState = 0;
        this.menuTexts = null;
        this.menuOpts = null;
        this.menuW = width;
        this.menuH = height;
        this.tapped = false;
    }

    public void addLine(int flags, String text) {
        this.addRow(flags, new String[]{text}, 0, 0);
    }

    public void addItem(int flags, String text, int action) {
        this.addRow(flags, new String[]{text}, action, 0);
    }

    public void addRow(int flags, String[] texts, int action, int choice) {
        // Grows both arrays by one row and keeps earlier rows in order; each new row starts on
        // alternative index choice.
        int count = this.menuOpts != null?this.menuOpts.length:0;
        String[][] newTexts = new String[count + 1][];
        int[][] newOpts = new int[count + 1][];

        int i;
        for(i = 0; i < count; ++i) {
            newOpts[i] = this.menuOpts[i];
            newTexts[i] = this.menuTexts[i];
        }

        newTexts[i] = texts;
        newOpts[i] = new int[]{flags, action, choice};
        this.menuTexts = newTexts;
        this.menuOpts = newOpts;
    }

    public void layoutMenu(int width, int height) {
        if(this.menuW == 0) {
            this.menuW = width;
        }

        if(this.menuH == 0) {
            this.menuH = height;
        }

        // Caps the height, centres the box in the text area, and leaves a 3-pixel border. For
        // example, a text area 176 wide with a 100-wide menu gives menuX 38, textX 41 and textW
        // 94. Boxes that do not scroll centre short text vertically.
        if(this.menuH > this.textMaxH) {
            this.menuH = this.textMaxH;
        }

        this.menuX = (this.textAreaW - this.menuW) / 2;
        this.menuY = (this.textAreaH - this.menuH) / 2;
        this.textX = this.menuX + 3;
        this.textY = this.menuY + 3;
        this.textW = this.menuW - 6;
        this.textH = this.menuH - 6;
        if(this.menuState != 2 && this.textH > this.totalTextH) {
            this.textY += (this.textH - this.totalTextH) / 2;
            this.textH = this.totalTextH;
        }

        this.needsRedraw = 1;
    }

    /**
     * A static box sized to the measured text plus the border.
     */
    public void openMenu() {
        if(this.menuOpts == null) {
            return;
        }

        this.menuState = 1;
        this.measureMenu(this.menuTexts, this.menuOpts);
        this.layoutMenu(this.maxTextW + 6, this.totalTextH + 6);
        this.scrollOff = 0;
    }

    public void showScroll() {
        this.showScroll(1);
    }

    public void showScroll(int delay) {
        if(this.menuOpts == null) {
            return;
        }

        this.menuState = 2;
        this.scrollDelay = delay;
        this.scrollCounter = this.scrollDelay;
        this.measureMenu(this.menuTexts, this.menuOpts);
        this.layoutMenu(this.maxTextW + 6, this.totalTextH + 6);
        // Scrolling starts with the first line at the bottom of the text area.
        this.scrollOff = this.textH;
    }

    public void openSelect() {
        if(this.menuOpts == null) {
            return;
        }

        this.menuState = 3;

        int i;
        // measure with the bold font so the selected line always fits
        for(i = 0; i < this.menuOpts.length; ++i) {
            this.menuOpts[i][0] = 16;
        }

        this.measureMenu(this.menuTexts, this.menuOpts);

        for(i = 0; i < this.menuOpts.length; ++i) {
            this.menuOpts[i][0] = 0;
        }

        // Adds 10 pixels for the ">" marker before layout, then shifts the text right by the same
        // amount.
        this.maxTextW += 10;
        this.layoutMenu(this.maxTextW + 6, this.totalTextH + 6);
        this.textX += 10;
        this.maxTextW -= 10;
        this.scrollOff = 0;
        this.selIdx = 0;
        this.menuOpts[this.selIdx][0] = 16;
    }

    /**
     * Height is the sum of each row's font height. Width is the widest alternative of any row, and
     * at least 8.
     */
    public void measureMenu(String[][] texts, int[][] opts) {
        this.maxTextW = 8;
        this.totalTextH = 0;

        for(int i = 0; i < texts.length; ++i) {
            Font font = Font.getFont(Font.FACE_PROPORTIONAL, (opts[i][0] & 240) == 0?Font.STYLE_PLAIN:Font.STYLE_BOLD, (opts[i][0] & 3840) == 0?Font.SIZE_LARGE:Font.SIZE_LARGE);
            this.totalTextH += font.getHeight();

            for(int j = 0; j < texts[i].length; ++j) {
                int width = font.stringWidth(texts[i][j]);
                if(this.maxTextW < width) {
                    this.maxTextW = width;
                }
            }
        }

    }

    public int pollMenu(int key) {
        int result = -1;
        switch(this.menuState) {
            // Every scrollDelay + 1 frames the text moves 2 pixels up, ending with -2 once it
            // passes -totalTextH. With 60 pixels of text in a 60-pixel area and a delay of 1, that
            // is 61 moves over 122 frames.
            case 2:
                if(this.tapped) {
                    this.tapped = false;
                    result = -2;
                } else {
                    --this.scrollCounter;
                    if(this.scrollCounter < 0) {
                        this.scrollCounter = this.scrollDelay;
                        this.needsRedraw = 1;
                        this.scrollOff -= 2;
                        if(this.scrollOff < -this.totalTextH) {
                            this.scrollOff += 2;
                            result = -2;
                        }
                    }
                }
                break;
            case 3:
                // A tap confirms the current row, like fire.
                if(this.tapped) {
                    this.tapped = false;
                    key = 5;
                }

                switch(key) {
                    case 2:
                        if(this.selIdx > 0) {
                            --this.selIdx;
                            this.needsRedraw = 1;
                        }
                        break;
                    case 5:
                        // Fire cycles the row's alternatives, wrapping round, then returns the
                        // row's action, so an option row changes value with each press.
                        if(++this.menuOpts[this.selIdx][2] == this.menuTexts[this.selIdx].length) {
                            this.menuOpts[this.selIdx][2] = 0;
                        }

                        result = this.menuOpts[this.selIdx][1];
                        this.needsRedraw = 1;
                        break;
                    case 8:
                        if(this.selIdx < this.menuOpts.length - 1) {
                            ++this.selIdx;
                            this.needsRedraw = 1;
                        }
                }

                // Exactly one row, the selected one, stays bold.
                for(int i = 0; i < this.menuOpts.length; ++i) {
                    this.menuOpts[i][0] = 0;
                }

                this.menuOpts[this.selIdx][0] = 16;
                break;
            case 4:
                // Applies a Command picked through onCommand once, cycling that row's alternative
                // like fire does.
                if(this.pendingCmd != -1) {
                    if(++this.menuOpts[this.selIdx][2] == this.menuTexts[this.selIdx].length) {
                        this.menuOpts[this.selIdx][2] = 0;
                    }

                    result = this.pendingCmd;
                    this.pendingCmd = -1;
                }
        }

        return result;
    }

    public void repaintMenu(Image image) {
        this.needsRedraw = 1;
        this.paintMenu(image.getGraphics());
    }

    public void repaintMenu(Graphics g) {
        this.needsRedraw = 1;
        this.paintMenu(g);
    }

    public void paintMenuImage(Image image) {
        this.paintMenu(image.getGraphics());
    }

    /**
     * Draws only when there is a menu and something changed.
     */
    public void paintMenu(Graphics g) {
        if(this.menuState == 0) {
            return;
        }

        if(this.needsRedraw == 0) {
            return;
        }

        this.needsRedraw = 0;
        g.setClip(this.menuX, this.menuY, this.menuW, this.menuH);
        g.setColor(255, 255, 255);
        g.fillRect(this.menuX, this.menuY, this.menuW - 1, this.menuH - 1);
        g.setColor(0, 0, 0);
        g.drawRect(this.menuX, this.menuY, this.menuW - 1, this.menuH - 1);
        this.drawItems(g, this.menuTexts, this.menuOpts);
    }

    public void drawItems(Graphics g, String[][] texts, int[][] opts) {
        g.setClip(this.menuX + 3, this.menuY + 3, this.menuW - 6, this.menuH - 6);
        g.setColor(0);
        if(this.menuState == 3) {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
            // The marker moves in proportion to the selection, and the list scrolls so the
            // selected row sits beside it. With textH 45, fontHeight 15, six rows and selIdx 5,
            // markerY is 30 and scrollOff is -75 + 30 = -45.
            this.markerY = (this.textH - this.fontHeight) * 256 / (opts.length - 1) * this.selIdx / 256;
            g.drawString(">", this.textX - 8, this.textY + this.markerY, Graphics.LEFT | Graphics.TOP);
            this.scrollOff = -this.fontHeight * this.selIdx + this.markerY;
        }

        int offset = this.scrollOff;

        for(int i = 0; i < texts.length; ++i) {
            Font font = Font.getFont(Font.FACE_PROPORTIONAL, (opts[i][0] & 240) == 0?Font.STYLE_PLAIN:Font.STYLE_BOLD, (opts[i][0] & 3840) == 0?Font.SIZE_LARGE:Font.SIZE_LARGE);
            // Rows outside the visible band are not drawn, but offset still advances so later rows
            // keep their place.
            if(this.textY + offset > -20 && offset < this.textH) {
                g.setFont(font);
                int choice = opts[i][2];
                // The low nibble chooses left (0), centred (1) or right (2) alignment, measured
                // from the row's first alternative.
                if((opts[i][0] & 15) == 0) {
                    g.drawString(texts[i][choice], this.textX, this.textY + offset, Graphics.LEFT | Graphics.TOP);
                }

                if((opts[i][0] & 15) == 1) {
                    g.drawString(texts[i][choice], this.textX + (this.textW - font.stringWidth(texts[i][0])) / 2, this.textY + offset, Graphics.LEFT | Graphics.TOP);
                }

                if((opts[i][0] & 15) == 2) {
                    g.drawString(texts[i][choice], this.textX + (this.textW - font.stringWidth(texts[i][0])), this.textY + offset, Graphics.LEFT | Graphics.TOP);
                }
            }

            offset += font.getHeight();
        }

    }

    public void hideMenu() {
        this.clearMenu();
    }

    public int selectedIndex() {
        return this.menuOpts[this.selIdx][2];
    }

    public void onPointerPress(int x, int y) {
        if(x >= this.menuX + 3 && x <= this.menuX + this.menuW - 6 && y >= this.menuY + 3 && y <= this.menuY + this.menuH - 6) {
            if(this.menuState == 2) {
                this.tapped = true;
            }

            if(this.menuState == 3) {
                int previous = this.selIdx;
                // The row is found from the average line height: with totalTextH 60 and 4 rows
                // each row is 15 pixels, so a tap 40 pixels below textY picks row 2. Tapping the
                // row already selected confirms it on the next poll.
                this.selIdx = (y - this.textY) / (this.totalTextH / this.menuOpts.length);
                if(this.selIdx < 0) {
                    this.selIdx = 0;
                } else if(this.selIdx >= this.menuOpts.length) {
                    this.selIdx = this.menuOpts.length - 1;
                }

                if(this.selIdx == previous) {
                    this.tapped = true;
                } else {
                    this.needsRedraw = 1;
                }

                return;
            }

        }
    }

    public void onCommand(Command command, Displayable displayable) {
        if(this.commandList == null) {
            return;
        }

        for(int i = 0; i < this.commandList.length; ++i) {
            // Finds the row whose shown alternative is the command's label, then stores its action
            // and selects it for pollMenu mode 4.
            if(command.getLabel() == this.menuTexts[i][this.menuOpts[i][2]]) {
                this.pendingCmd = this.menuOpts[i][1];
                this.selIdx = i;
                return;
            }
        }

    }

    public void checkToggles() {
        // A fresh 9 ends the level as cleared; a fresh 7 flips invincible.
        if(this.curAction == 9 && this.prevAction != 9) {
            this.levelEnd = 1;
        }

        if(this.curAction == 7 && this.prevAction != 7) {
            this.invincible ^= -1;
        }

    }

    /**
     * A thrown dart flies in an arc toward a target distance, then turns into an impact sprite
     * that stays lethal until its animation ends.
     */
    public class Dart {
        int sprite;
        int x;
        int dir;
        int range;
        int stepTick = 0;
        int dropIdx = 0;
        int mode = 0;

        public boolean update() {
            switch(this.mode) {
                case 0:
                    if(this.stepTick <= 32) {
                        // x moves linearly by range / 32 per step in 1/256 pixels. With dist 40,
                        // range is 10240, so step 32 lands exactly 40 pixels out; after that only
                        // y changes.
                        Game.this.sprites[this.sprite][Game.this.SP_X] = this.x + this.range / 32 * this.stepTick++ / 256 * this.dir;
                    }

                    Game.this.sprites[this.sprite][Game.this.SP_Y] += Game.this.dropTable[this.dropIdx];
                    ++this.dropIdx;
                    if(this.dropIdx == Game.this.dropTable.length) {
                        --this.dropIdx;
                    }

                    // When the bottom edge meets a solid cell, the sprite becomes the 9-frame
                    // impact animation shifted 4 pixels up and left, and mode becomes 1, the only
                    // mode hitsAnything treats as lethal.
                    if(Game.this.flagsInArea(Game.this.sprites[this.sprite][Game.this.SP_X], Game.this.sprites[this.sprite][Game.this.SP_Y] + 6, 7, 0, 1) != 0) {
                        Game.this.addSprite(this.sprite, Game.this.sprites[this.sprite][Game.this.SP_X] - 4, Game.this.sprites[this.sprite][Game.this.SP_Y] - 4, 96, 9, 1, 2);
                        ++this.mode;
                    }
                    break;
                case 1:
                    if(Game.this.sprites[this.sprite][Game.this.SP_STATE] == -1) {
                        Game.this.killSprite(this.sprite);
                        return true;
                    }
            }

            return false;
        }
    }

    public class Guard {
        int sprite;
        int dir;
        int state = 0;
        int cooldown = 60;
        int dist = 0;

        public boolean update() {
            // A shuriken or sword touching the 12 by 28 body box ends the guard.
            if(!Game.this.hitsShurikens(Game.this.sprites[this.sprite][Game.this.SP_X] + (this.dir == 1?4:8), Game.this.sprites[this.sprite][Game.this.SP_Y] + 2, 12, 28) && !Game.this.hitBySwing(Game.this.sprites[this.sprite][Game.this.SP_X] + (this.dir == 1?4:8), Game.this.sprites[this.sprite][Game.this.SP_Y] + 2, 12, 28)) {
                switch(this.state) {
                    case 0:
                        // 60 frames before the first look, 32 after each throw.
                        if(this.cooldown > 0) {
                            --this.cooldown;
                            return false;
                        }

                        // Sees the player when their vertical bands overlap and the player's
                        // centre lies 24 to 116 pixels ahead of the point 12 pixels into the
                        // guard.
                        if(Game.this.sprites[this.sprite][Game.this.SP_Y] + 0 < Game.this.playerY + 32 && Game.this.sprites[this.sprite][Game.this.SP_Y] + 32 > Game.this.playerY - 48 && (this.dir == 1 && Game.this.sprites[this.sprite][Game.this.SP_X] + 12 + 24 < Game.this.playerX + 8 && Game.this.sprites[this.sprite][Game.this.SP_X] + 12 + 116 > Game.this.playerX + 8 || this.dir == -1 && Game.this.sprites[this.sprite][Game.this.SP_X] + 12 - 24 > Game.this.playerX + 8 && Game.this.sprites[this.sprite][Game.this.SP_X] + 12 - 116 < Game.this.playerX + 8)) {
                            this.dist = this.dir == 1?Game.this.playerX + 8 - Game.this.sprites[this.sprite][Game.this.SP_X]:Game.this.sprites[this.sprite][Game.this.SP_X] - Game.this.playerX + 8;
                            if(this.dist < 0) {
                                this.dist *= -1;
                            }

                            // Releases the stopped throw animation; the dart leaves when it
                            // reaches position 7.
                            Game.this.sprites[this.sprite][Game.this.SP_STATE] = 0;
                            ++this.state;
                            this.cooldown = 32;
                        }
                        break;
                    case 1:
                        if(Game.this.sprites[this.sprite][Game.this.SP_POS] != 7) {
                            return false;
                        }

                        // The dart's target distance is the measured gap plus 8.
                        Game.this.spawnDart(Game.this.sprites[this.sprite][Game.this.SP_X] + (this.dir == 1?16:0), Game.this.sprites[this.sprite][Game.this.SP_Y], this.dir, this.dist + 8);
                        this.state = 0;
                }

                return false;
            } else {
                Game.this.canvas.playSound(3, 1);
                // Flags 256 play three death frames once and then free the sprite. Returning true
                // frees the Guard slot at once.
                Game.this.addSprite(this.sprite, Game.this.sprites[this.sprite][Game.this.SP_X], Game.this.sprites[this.sprite][Game.this.SP_Y], this.dir == 1?33:45, 3, 2, 256);
                return true;
            }
        }
    }

    public class Shot {
        int sprite;
        int dir;
        int life = 50;

        public boolean update() {
            // Waits while the launch animation plays. It then moves 4 pixels per frame for 50
            // frames, or until the cell just ahead (8 pixels right or 2 left of x) is solid;
            // hitsAnything ends it early by zeroing life.
            if(Game.this.sprites[this.sprite][Game.this.SP_STATE] != -1) {
                return false;
            } else {
                --this.life;
                if(this.life < 0 || (Game.this.tileAt(Game.this.sprites[this.sprite][Game.this.SP_X] + (this.dir == 1?8:-2), Game.this.sprites[this.sprite][Game.this.SP_Y]) & 1) != 0) {
                    Game.this.killSprite(this.sprite);
                    return true;
                } else {
                    Game.this.sprites[this.sprite][Game.this.SP_X] += this.dir * 4;
                    return false;
                }
            }
        }
    }

    public class Soldier {
        int sprite;
        int dir;
        int mode = 0;
        int timer = 100;
        int turnCount = 0;

        public boolean update() {
            if(!Game.this.hitsShurikens(Game.this.sprites[this.sprite][Game.this.SP_X] + (this.dir == 1?2:10), Game.this.sprites[this.sprite][Game.this.SP_Y] + 2, 12, 28) && !Game.this.hitBySwing(Game.this.sprites[this.sprite][Game.this.SP_X] + (this.dir == 1?2:10), Game.this.sprites[this.sprite][Game.this.SP_Y] + 2, 12, 28)) {
                switch(this.mode) {
                    case 0:
                        --this.timer;
                        // Turns after 100 frames of walking or at a wall ahead, shifting 8 pixels
                        // toward the new direction and switching to the matching frame.
                        if(this.timer <= 0 || Game.this.flagsInArea(Game.this.sprites[this.sprite][Game.this.SP_X] + (this.dir == 1?24:-1), Game.this.sprites[this.sprite][Game.this.SP_Y], 0, 31, 1) != 0) {
                            this.dir *= -1;
                            this.timer = 100;
                            Game.this.sprites[this.sprite][Game.this.SP_X] += this.dir == 1?8:-8;
                            Game.this.sprites[this.sprite][Game.this.SP_FRAME] = this.dir == 1?0:12;
                            return false;
                        }

                        Game.this.sprites[this.sprite][Game.this.SP_X] += this.dir;
                        // turnCount cycles from 25 down to 0, so the player check below runs once
                        // every 26 frames.
                        if(this.turnCount != 0) {
                            --this.turnCount;
                        } else {
                            this.turnCount = 25;
                        }

                        // Reacts when the player's body band overlaps its own and the player's
                        // centre is within 60 pixels of its centre. It first turns to face the
                        // player, then starts firing.
                        if(this.turnCount == 0 && Game.this.sprites[this.sprite][Game.this.SP_Y] + 8 < Game.this.playerY + 24 && Game.this.sprites[this.sprite][Game.this.SP_Y] + 24 > Game.this.playerY + 8 && Game.this.sprites[this.sprite][Game.this.SP_X] + 12 - 60 < Game.this.playerX + 8 && Game.this.sprites[this.sprite][Game.this.SP_X] + 12 + 60 > Game.this.playerX + 8) {
                            if(this.dir == 1 && Game.this.sprites[this.sprite][Game.this.SP_X] + 12 > Game.this.playerX + 8 || this.dir == -1 && Game.this.sprites[this.sprite][Game.this.SP_X] + 12 < Game.this.playerX + 8) {
                                this.dir *= -1;
                                this.timer = 100;
                                Game.this.sprites[this.sprite][Game.this.SP_X] += this.dir == 1?8:-8;
                                Game.this.sprites[this.sprite][Game.this.SP_FRAME] = this.dir == 1?0:12;
                            }

                            ++this.mode;
                        }
                        break;
                    case 1:
                        // Modes 1 to 4 play the aim frames forward and stop, fire once stopped,
                        // play them backward, then resume walking.
                        Game.this.addSprite(this.sprite, Game.this.sprites[this.sprite][Game.this.SP_X], Game.this.sprites[this.sprite][Game.this.SP_Y], this.dir == 1?9:21, 3, 2, 258);
                        ++this.mode;
                        break;
                    case 2:
                        if(Game.this.sprites[this.sprite][Game.this.SP_STATE] == -1) {
                            Game.this.spawnShot(Game.this.sprites[this.sprite][Game.this.SP_X] + (this.dir == 1?24:-8), Game.this.sprites[this.sprite][Game.this.SP_Y] + 4, this.dir);
                            ++this.mode;
                        }
                        break;
                    case 3:
                        Game.this.addSprite(this.sprite, Game.this.sprites[this.sprite][Game.this.SP_X], Game.this.sprites[this.sprite][Game.this.SP_Y], this.dir == 1?9:21, 3, 2, 274);
                        ++this.mode;
                        break;
                    case 4:
                        if(Game.this.sprites[this.sprite][Game.this.SP_STATE] == -1) {
                            this.timer = 100;
                            // After firing, it turns around if the player's centre is less than 40
                            // pixels ahead of its own.
                            if(this.dir == 1 && Game.this.sprites[this.sprite][Game.this.SP_X] + 12 + 40 > Game.this.playerX + 8 || this.dir == -1 && Game.this.sprites[this.sprite][Game.this.SP_X] + 12 - 40 < Game.this.playerX + 8) {
                                this.dir *= -1;
                                Game.this.sprites[this.sprite][Game.this.SP_X] += this.dir == 1?8:-8;
                                Game.this.sprites[this.sprite][Game.this.SP_FRAME] = this.dir == 1?0:12;
                            }

                            Game.this.addSprite(this.sprite, Game.this.sprites[this.sprite][Game.this.SP_X], Game.this.sprites[this.sprite][Game.this.SP_Y], this.dir == 1?0:12, 6, 2, 257);
                            this.mode = 0;
                        }
                }

                return false;
            } else {
                Game.this.canvas.playSound(3, 1);
                Game.this.addSprite(this.sprite, Game.this.sprites[this.sprite][Game.this.SP_X], Game.this.sprites[this.sprite][Game.this.SP_Y], this.dir == 1?6:18, 3, 2, 256);
                return true;
            }
        }
    }

    public class Trap {
        int sprite = -1;
        int x;
        int y;
        int state = 0;
        int dir;
        int timer;

        /**
         * Creates a looping two-frame sprite with a 100-frame timer, removes it at 40, and
         * recreates it after the timer passes 0. It shows for about 60 frames and hides for 41,
         * and never reports an end, so it lasts the whole level.
         */
        public boolean update() {
            switch(this.state) {
                case 0:
                    this.sprite = Game.this.addSprite(-1, this.x, this.y, 112 + this.dir, 2, 1, 1);
                    this.timer = 100;
                    ++this.state;
                    break;
                case 1:
                    --this.timer;
                    if(this.timer < 0) {
                        this.state = 0;
                    } else if(this.timer == 40) {
                        if(this.sprite != -1) {
                            Game.this.killSprite(this.sprite);
                        }

                        this.sprite = -1;
                    }
            }

            return false;
        }
    }

    public class Pillar {
        int sprite;
        int state = 0;
        int x;
        int y;
        int speed;
        int timer = 50;

        /**
         * State 0 creates a stopped three-frame sprite; if the pool is full it waits 51 frames in
         * state 2 and retries. State 1 falls by speed each frame and is the only lethal state.
         * Landing snaps to the cell edge and releases the animation, which then plays once and
         * frees itself. State 2 waits before respawning at the start point.
         */
        public boolean update() {
            switch(this.state) {
                case 0:
                    this.sprite = Game.this.addSprite(-1, this.x, this.y, 105, 3, 1, 32);
                    if(this.sprite == -1) {
                        this.state = 2;
                    } else {
                        ++this.state;
                    }
                    break;
                case 1:
                    Game.this.sprites[this.sprite][Game.this.SP_Y] += this.speed;
                    if((Game.this.tileAt(Game.this.sprites[this.sprite][Game.this.SP_X], Game.this.sprites[this.sprite][Game.this.SP_Y] + 7) & 1) != 0) {
                        Game.this.sprites[this.sprite][Game.this.SP_Y] &= -8;
                        Game.this.sprites[this.sprite][Game.this.SP_STATE] = 0;
                        Game.this.sprites[this.sprite][Game.this.SP_TIMER] = 0;
                        ++this.state;
                    }
                    break;
                case 2:
                    --this.timer;
                    if(this.timer < 0) {
                        this.timer = 50;
                        this.state = 0;
                    }
            }

            return false;
        }
    }

    public class Shuriken {
        int sprite;
        int dir;
        int life = 30;
        int idx = 0;

        /**
         * Lives 30 frames and is removed early when its 5 by 6 box overlaps a solid cell.
         */
        public boolean update() {
            --this.life;
            if(this.life < 0 || Game.this.flagsInArea(Game.this.sprites[this.sprite][Game.this.SP_X] + 1, Game.this.sprites[this.sprite][Game.this.SP_Y] + 1, 5, 6, 1) != 0) {
                Game.this.killSprite(this.sprite);
                return true;
            } else {
                Game.this.sprites[this.sprite][Game.this.SP_X] += this.dir;
                Game.this.sprites[this.sprite][Game.this.SP_Y] += Game.this.shurikenDy[this.idx];
                ++this.idx;
                if(this.idx == Game.this.shurikenDy.length) {
                    --this.idx;
                }

                return false;
            }
        }
    }
}
