/*
 * Plays the levels through Route's scripted moves and checks movement, combat, enemies, items,
 * lives and level changes against the game's fields, its tile map and screen pixels. Some tests
 * play earlier levels first to reach the state they check. Time limits are measured on the wall
 * clock around the waits.
 */
package Sabotage;

import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest extends GameTest {

    @Test
    public void jugarShowsNivel1OnBlackThenPlaysLevel1() {
        r.toCover();
        p.press('5');
        p.waitFor("the main menu", 5000, () -> g.state == 900);
        p.press('5');
        p.waitFor("Nivel 1", 5000, () -> "Nivel 1".equals(p.box()));
        // The time is taken when the Nivel 1 box is first seen, so the later assertion shows that
        // the box stays up for more than 1.8 s before play starts.
        long shown = System.currentTimeMillis();
        p.waitFor("black around the box", 1000, () -> p.pixel(4, 4) == 0x000000);
        r.playing(1);
        assertTrue(System.currentTimeMillis() - shown > 1800);
        assertNull(p.box());
        assertEquals(3, g.lives);
        assertEquals(3, g.ammo);
        // Subtracting the canvas view origin (vx, vy) turns a map position into a screen point.
        // The offsets 8 and 16 aim inside the sprite.
        p.waitFor("the player on the screen", 1000,
                  () -> p.pixel(g.playerX - p.canvas.vx + 8, g.playerY - p.canvas.vy + 16) == 0xffffff);
        int[] soldier = g.sprites[r.soldier(0).sprite];
        p.waitFor("the soldier on the screen", 1000,
                  () -> p.pixel(soldier[g.SP_X] - p.canvas.vx + 12, soldier[g.SP_Y] - p.canvas.vy + 16) == 0xff0000);
        assertEquals(0, p.canvas.vx);
        r.trapOff(0);
        r.walk('6', 100);
        // The view keeps the point 8 pixels right of the player at screen x 88. For example, with
        // playerX 100, vx becomes 20.
        p.waitFor("the view to follow the player", 1000, () -> p.canvas.vx == g.playerX + 8 - 88);
    }

    @Test
    public void movingWalksClimbsJumpsCrouchesAndFalls() {
        r.startGame();
        p.hold('4');
        // Holding 4 at the start ends at the wall at x 7, and four more frames show the player
        // stays there.
        p.waitFor("the wall to stop the walk", 2000, () -> g.playerX == 7);
        p.frames(4);
        assertEquals(7, g.playerX);
        p.release('4');
        r.trapOff(0);
        r.walk('6', 44);
        p.press('2');
        // At x 44, a press of 2 starts a climb (pose 3) rather than a jump, because a ladder is
        // there. At y 208, the same key gives a jump (pose 2).
        assertEquals(3, g.pose);
        p.hold('2');
        p.waitFor("the climb up to the nook", 5000, () -> g.pose == 0 && g.playerY == 160);
        p.release('2');
        p.press('8');
        p.waitFor("the climb down", 2000, () -> g.pose == 3 && g.playerY > 160);
        p.hold('2');
        p.waitFor("the climb back up", 5000, () -> g.pose == 0 && g.playerY == 160);
        p.release('2');
        p.hold('4');
        // Walking left off the nook makes the player fall (pose 4), and the landing puts them back
        // on the floor at y 208.
        p.waitFor("the fall off the nook", 5000, () -> g.pose == 4);
        p.release('4');
        p.waitFor("the landing", 2000, () -> g.pose == 0 && g.playerY == 208);
        p.hold('8');
        p.waitFor("the crouch", 1000, () -> g.pose == 1);
        // The crouch lasts only while 8 is held. Pose 0 is back within the two frames that release
        // waits.
        p.release('8');
        assertEquals(0, g.pose);
        p.press('2');
        p.waitFor("the jump", 1000, () -> g.pose == 2 && g.playerY < 208);
        p.waitFor("the landing", 2000, () -> g.pose == 0 && g.playerY == 208);
    }

    @Test
    public void fireThrowsAShurikenWhileThereAreAnyThenSwingsTheSword() {
        r.startGame();
        // Each press takes one shot, so ammo goes 2, 1, 0, and the test waits each time until a
        // shuriken is in the air.
        for (int left = 2; left >= 0; left--) {
            p.press('5');
            final int ammo = left;
            p.waitFor("a shuriken", 2000, () -> g.ammo == ammo && g.shurikenCount > 0);
        }
        p.waitFor("the shurikens to land", 3000, () -> g.shurikenCount == 0);
        p.press('5');
        // With no shurikens left, fire swings the sword (pose 5) and throws nothing.
        p.waitFor("the sword", 1000, () -> g.pose == 5 && g.swingSprite != -1);
        assertEquals(0, g.shurikenCount);
    }

    @Test
    public void aShurikenKillsTheSoldier() {
        r.startGame();
        Game.Soldier s = r.soldier(0);
        r.trapOff(0);
        r.walk('6', 100);
        r.kill(s);
        // Walking to x 100 picks up the items that raise ammo toward 9, so ammo below 9 shows that
        // shurikens were thrown in the kill.
        assertTrue(g.ammo < 9);
        assertEquals(0, g.pose);
    }

    @Test
    public void theSwordKillsTheSoldierFromTheBlock() {
        r.startGame();
        // Level 1 is played through so the fight takes place on level 2's block.
        r.level1();
        r.playing(2);
        Game.Soldier s = r.soldier(0);
        r.jumpRight(84);
        p.press('4');
        // All shurikens are thrown away first, so kill can only use the sword, whose reach is 24
        // rather than 90.
        while (g.ammo > 0) {
            final int ammo = g.ammo - 1;
            p.press('5');
            p.waitFor("a shuriken", 2000, () -> g.ammo == ammo);
        }
        r.walk('6', 103);
        // y 192 is above the floor's 208, which shows the player is still on the block when he
        // strikes.
        assertEquals(192, g.playerY);
        r.kill(s);
    }

    @Test
    public void enemiesPatrolFallAndSpawnOnTheirOwn() {
        r.startGame();
        Game.Soldier s = r.soldier(0);
        Game.Pillar pillar = r.pillar(0);
        int x = g.sprites[s.sprite][g.SP_X];
        p.waitFor("the soldier to walk", 2000, () -> g.sprites[s.sprite][g.SP_X] > x);
        r.pillarLanded(0);
        p.waitFor("the pillar to fall again from its start", 4000, () -> pillar.state == 1 && g.sprites[pillar.sprite][g.SP_Y] == 204);
        r.trapOff(0);
        Game.Trap trap = r.trap(0);
        // After trapOff the trap is at rest. Frames until the hazard appears, plus frames until it
        // goes, make up one full cycle. The range from 96 to 106 allows for polling slack.
        int period = p.framesUntil("the hazard again", 6000, () -> trap.sprite != -1)
                     + p.framesUntil("the hazard to go", 6000, () -> trap.sprite == -1);
        assertTrue("trap period " + period, period >= 96 && period <= 106);
        p.waitFor("the soldier to turn back", 6000, () -> s.dir == -1);
        // The player has not moved since the start, so he still stands at x 16.
        assertEquals(16, g.playerX);
    }

    @Test
    public void theSoldierShootsAtAPlayerInFrontOfHim() {
        r.startGame();
        r.trapOff(0);
        r.walk('6', 100);
        p.waitFor("a shot", 15000, () -> g.shotCount > 0);
        p.waitFor("the shot to hit", 3000, () -> g.pose == 7);
    }

    @Test
    public void theGuardThrowsDartsAtAPlayerInFrontOfHim() {
        r.startGame();
        r.toTheNook();
        r.upUnderTheGuards();
        p.waitFor("a dart", 5000, () -> g.dartCount > 0);
        p.waitFor("the dart to land", 5000, () -> g.darts[g.dartFree[0]].mode == 1);
    }

    @Test
    public void itemsAddShurikensAndLivesUpToNineAndTheChestOpensTheGate() {
        r.startGame();
        byte[] map = g.tileMap;
        // tileMap is read row by row with 31 columns: index 26 * 31 + 1 is row 26, column 1, and
        // the tile below it changes from 22 to 28.
        assertEquals(22, map[26 * 31 + 1]);
        p.waitFor("tile 22 to animate", 1000, () -> map[27 * 31 + 1] == 28);
        r.trapOff(0);
        p.hold('6');
        p.waitFor("a life", 2000, () -> g.lives == 4);
        // A picked-up item leaves tile 21. The life comes first, then five shurikens (3 + 5 = 8),
        // and after the last item both lives and ammo stand at 9.
        assertEquals(21, map[29 * 31 + 4]);
        p.waitFor("five shurikens", 2000, () -> g.ammo == 8);
        assertEquals(21, map[29 * 31 + 8]);
        p.waitFor("the last item", 3000, () -> map[29 * 31 + 12] == 21);
        p.release('6');
        assertEquals(9, g.lives);
        assertEquals(9, g.ammo);
        r.level1();
        r.playing(2);
        r.level2ToChest();
        // Map indexes 25 to 29 are row 0, columns 25 to 29: the gate tiles, which read 3 while
        // shut and 0 once the chest at row 29, column 26 turns to 72.
        for (int c = 25; c < 30; c++) {
            assertEquals(3, map[c]);
        }
        p.hold('6');
        p.waitFor("the chest to open", 3000, () -> map[29 * 31 + 26] == 72);
        GameCanvas screen = p.canvas;
        // The canvas's own tile buffer must also show 72, not only the map.
        p.waitFor("the open chest on the screen", 1000, () -> screen.md[29 % screen.bv * screen.bo + 26 % screen.bo] == 72);
        p.release('6');
        p.waitFor("the gate to open", 1000, () -> map[25] == 0);
        for (int c = 25; c < 30; c++) {
            assertEquals(0, map[c]);
        }
    }

    @Test
    public void aHitCostsALifeAndTheLastOneEndsTheGame() {
        r.startGame();
        // The loop has four hits. The hits at 3, 2 and 1 lives each restart level 1 after more
        // than 2.4 s with one life fewer, and the hit at 0 ends the game.
        for (int lives = 3; lives >= 0; lives--) {
            p.hold('6');
            p.waitFor("the hit", 5000, () -> g.pose == 7);
            p.release('6');
            long hit = System.currentTimeMillis();
            if (lives > 0) {
                final int left = lives - 1;
                p.waitFor("Nivel 1 again", 5000, () -> "Nivel 1".equals(p.box()) && g.lives == left);
                assertTrue(System.currentTimeMillis() - hit > 2400);
                r.playing(1);
            }
        }
        p.waitFor("Fin del juego", 5000, () -> "Fin del juego".equals(p.box()));
        long over = System.currentTimeMillis();
        p.waitFor("the cover", 5000, () -> g.state == 11);
        // The Fin del juego box stays up for more than 2.8 s before the cover returns.
        assertTrue(System.currentTimeMillis() - over > 2800);
    }

    @Test
    public void eachLevelEndsLeavingTheMapAndTheBossEndsTheGame() {
        r.startGame();
        r.level1();
        nivel(2);
        r.level2();
        nivel(3);
        r.level3();
        nivel(4);
        r.level4();
        nivel(5);
        // Boss health starts at 30 on level 5 and ends at -1.
        assertEquals(30, g.bossHealth);
        r.level5();
        assertEquals(-1, g.bossHealth);
        p.waitFor("the ending strip", 3000, () -> g.state == 51);
        // The ending strip's colour at x 170 shows it scrolling in from the right before the cover
        // returns.
        p.waitFor("the strip to scroll in", 2000, () -> p.pixel(170, 72) == 0x0080ff);
        p.waitFor("the cover", 40000, () -> g.state == 11);
    }

    /**
     * Waits for the box naming the level and then for that level to be in play.
     */
    void nivel(int level) {
        p.waitFor("Nivel " + level, 5000, () -> ("Nivel " + level).equals(p.box()));
        r.playing(level);
    }
}
