package Sabotage;

/**
 * Test helper: the way a player gets through each shipped level, watching the
 * screen (the game's fields) as a player watches it.
 */
public class Route {

    final Phone p;
    final Game g;

    public Route(Phone p) {
        this.p = p;
        this.g = p.game;
    }

    // Skips the intro to the cover
    public void toCover() {
        p.waitFor("the intro", 5000, () -> g.state == 81);
        // Fire goes from the intro to the cover; zero would skip to the main menu instead.
        p.press('5');
        p.waitFor("the cover", 5000, () -> g.state == 11);
    }

    // From the intro, through the cover and Jugar, to level 1 in play
    public void startGame() {
        toCover();
        p.press('5');
        p.waitFor("the main menu", 5000, () -> g.state == 900 && g.menuState == 3);
        p.press('5');
        playing(1);
    }

    // Climbs the ladder by the start up to the nook over the corridor
    public void toTheNook() {
        trapOff(0);
        // The trap has just cycled, so the walk to the ladder at x 44 passes it while it rests.
        walk('6', 44);
        p.hold('2');
        p.waitFor("the climb up to the nook", 5000, () -> g.pose == 0 && g.playerY == 160);
        p.release('2');
    }

    // From the nook, up the ladder under the guards' floor
    public void upUnderTheGuards() {
        walk('6', 92);
        p.hold('2');
        p.waitFor("the climb up under the guards", 5000, () -> g.playerY < 144);
        p.release('2');
    }

    public void playing(int level) {
        // All three must hold: the playing state, the right level, and no box open.
        p.waitFor("level " + level + " in play", 10000, () -> g.state == 23 && g.level == level && g.menuState == 0);
    }

    // Holds a key (6, or 3 up and to the right) until the player has moved right past x
    public void walk(int key, int x) {
        p.hold(key);
        // The key is released only once x is reached, so the player may stop a little past it.
        p.waitFor("the player to reach x " + x, 10000, () -> g.playerX >= x);
        p.release(key);
    }

    // Jumps up and to the right, letting go of the key over x, and lands
    public void jumpRight(int x) {
        walk('3', x);
        // Pose 0 again means the player has landed.
        p.waitFor("the jump to end", 5000, () -> g.pose == 0);
    }

    public Game.Trap trap(int i) {
        // Goes through trapFree, as alive() does for soldiers, so i counts live traps and not raw
        // slots.
        return g.traps[g.trapFree[i]];
    }

    // Waits for the trap's hazard to come on, then to go off
    public void trapOff(int i) {
        // Waiting for on and then off starts the walk at the beginning of the longest stretch
        // without the hazard.
        p.waitFor("the trap's hazard", 6000, () -> trap(i).sprite != -1);
        p.waitFor("the trap to rest", 6000, () -> trap(i).sprite == -1);
    }

    public Game.Pillar pillar(int i) {
        return g.pillars[g.pillarFree[i]];
    }

    // Waits for the pillar to fall and land; it then rests 50 frames
    public void pillarLanded(int i) {
        p.waitFor("the pillar to fall", 8000, () -> pillar(i).state == 1);
        p.waitFor("the pillar to land", 8000, () -> pillar(i).state == 2);
    }

    public Game.Guard guard(int i) {
        return g.guards[g.guardFree[i]];
    }

    public Game.Soldier soldier(int i) {
        return g.soldiers[g.soldierFree[i]];
    }

    public boolean alive(Object enemy) {
        // An enemy is alive while it is among the first soldierCount (or guardCount) slots the
        // Free arrays point to.
        for (int i = 0; i < g.soldierCount; i++) {
            if (g.soldiers[g.soldierFree[i]] == enemy) {
                return true;
            }
        }
        for (int i = 0; i < g.guardCount; i++) {
            if (g.guards[g.guardFree[i]] == enemy) {
                return true;
            }
        }
        return false;
    }

    // Fires (shuriken, or the sword when none are left) whenever the soldier's
    // body is in reach ahead of the player, until he is dead
    public void kill(Game.Soldier s) {
        p.waitFor("the soldier to die", 30000, () -> {
            if (!alive(s)) {
                return true;
            }
            // The body's x from the sprite's left edge: 2 in when facing right, 10 when facing
            // left.
            int body = g.sprites[s.sprite][g.SP_X] + (s.dir == 1 ? 2 : 10);
            // A shuriken is fired from 90 pixels away, the sword from 24.
            int reach = g.ammo > 0 ? 90 : 24;
            // Fires only when standing with no shuriken in flight, so each press throws once.
            if (g.pose == 0 && g.shurikenCount == 0 && body >= g.playerX + 4 && body <= g.playerX + reach) {
                p.press('5');
            }
            return false;
        });
    }

    // Holds a key until the level is over
    public void leave(int key, int level) {
        p.hold(key);
        // The level number changes once the player walks off the map.
        p.waitFor("level " + level + " to end", 10000, () -> g.level != level);
        p.release(key);
    }

    // Level 1: past the trap, over the items, kills the soldier, then under the pillar
    public void level1() {
        trapOff(0);
        walk('6', 100);
        kill(soldier(0));
        walk('6', 190);
        pillarLanded(0);
        leave('6', 1);
    }

    // Level 2: onto the block before the soldier gets near, then past the trap to
    // the chest, whose floor opens under the player
    public void level2() {
        level2ToChest();
        leave('6', 2);
    }

    public void level2ToChest() {
        Game.Soldier s = soldier(0);
        // Gets onto the block before the soldier comes near.
        jumpRight(84);
        walk('6', 100);
        kill(s);
        walk('6', 140);
        trapOff(0);
        walk('6', 180);
    }

    // Level 3: down the wall, across on the lift, along the corridor to the exit
    public void level3() {
        // In this level guard(1) is the lower guard and guard(0) the upper one.
        Game.Guard low = guard(1);
        Game.Guard high = guard(0);
        Game.Soldier corridor = soldier(1);
        p.hold('8');
        p.waitFor("the player down the wall", 8000, () -> g.pose == 0 && g.playerY == 144);
        p.release('8');
        walk('6', 22);
        // Turns left to face the low guard before striking.
        p.press('4');
        p.press('5');
        p.waitFor("the guard to die", 3000, () -> !alive(low));
        walk('6', 40);
        // Steps on only while the rising lift passes 170 to 178, level with the floor.
        p.waitFor("the lift going up past the floor", 15000, () -> g.platDir == -1 && g.platY >= 170 && g.platY <= 178);
        walk('6', 70);
        p.waitFor("the lift to carry the player near the top", 5000,
                  () -> g.platDir == -1 && g.platY <= 124 && g.playerY == g.platY - 32);
        walk('6', 80);
        p.waitFor("the player to stand", 5000, () -> g.pose == 0);
        p.press('5');
        p.waitFor("the guard to die", 3000, () -> !alive(high));
        walk('6', 100);
        kill(corridor);
        leave('6', 3);
    }

    // Level 4: past the trap and the pillar, onto the block, kills the soldier
    public void level4() {
        Game.Soldier s = soldier(0);
        walk('6', 30);
        trapOff(0);
        walk('6', 80);
        pillarLanded(0);
        walk('6', 118);
        jumpRight(128);
        walk('6', 150);
        kill(s);
        leave('6', 4);
    }

    // Level 5: to the ladder, up it while the boss is away, then fights him from the ledge
    public void level5() {
        walk('6', 199);
        // Climbs only once the boss is left of x 100 and moving away.
        p.waitFor("the boss to go away", 20000, () -> g.bossX < 100 && g.bossDir == -1);
        p.hold('2');
        p.waitFor("the player on the ledge", 8000, () -> g.pose == 0 && g.playerY == 80);
        p.release('2');
        // Turns left to face the boss.
        p.press('4');
        p.waitFor("the boss to die", 60000, () -> {
            if (g.bossTL == -1) {
                return true;
            }
            // Shurikens are fired at the boss from 148 pixels away, the sword from 60.
            boolean inReach = g.ammo > 0 ? g.bossX + 148 >= g.playerX : g.bossX + 60 >= g.playerX;
            if (g.pose == 0 && g.shurikenCount == 0 && inReach) {
                p.press('5');
            }
            return false;
        });
    }
}
