/**
 * Plays the running level with the phone's keys only, reading the game's public fields to choose
 * them: it closes message boxes and cards, fights what blocks the exit, dodges what it can, takes
 * pickups when low and leaves through each exit. Tests seed the game's random generator so that
 * a run is the same every time.
 */
class Bot {

    /**
     * The key held to close each message box, indexed by messageId. A 0 entry makes hold let go of
     * the current key without pressing another.
     */
    private static final int[] CLOSING_KEYS = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 54, 51, 56, 57, 50, 51, 53};

    private final EmulatorCase test;
    /**
     * The one key the bot has down, or 0 for none.
     */
    private int held;
    /**
     * Frames the bot waits after a tap or after closing a box. step counts it down.
     */
    private int quiet;

    Bot(EmulatorCase test) {
        this.test = test;
    }

    /** Plays until done says so; false when the frames run out first. */
    boolean playUntil(java.util.concurrent.Callable<Boolean> done, int frames) throws Exception {
        // done is tested before each step, so a condition that already holds returns at once with
        // no key sent. On success the held key is released, so the test goes on with no key down.
        for (int f = 0; f < frames; f++) {
            if (done.call()) {
                hold(0);
                return true;
            }
            step(test.game);
            test.frame(50);
        }
        return false;
    }

    /**
     * A key kept the same over many frames sends only one keyPressed. A change releases the old
     * key before pressing the new one.
     */
    private void hold(int key) {
        if (held != key) {
            if (held != 0) {
                test.game.keyReleased(held);
            }
            held = key;
            if (key != 0) {
                test.game.keyPressed(key);
            }
        }
    }

    /**
     * Pressed and released in the same frame. Any held key is let go first so the tap is not mixed
     * with a walk.
     */
    private void tap(int key) {
        hold(0);
        test.game.keyPressed(key);
        test.game.keyReleased(key);
    }

    private void toward(Sprite p, Sprite a, boolean away) {
        // away flips the comparison. Example: a to the right of p with away false gives true !=
        // false, so key 6; with away true it gives key 4.
        hold((a.posX > p.posX) != away ? 54 : 52);
    }

    /**
     * States 16 and 17 are passed with left soft every frame. On even levels above 0 an open box
     * is closed with left soft; on other levels its closing key is held. Either way the bot then
     * waits 12 frames. Outside state 3 no key is held; only state 3 reaches fight.
     */
    private void step(Game game) {
        if (game.state == 16 || game.state == 17) {
            tap(EmulatorCase.LEFT_SOFT);
        } else if (game.state == 19 && game.boxOpened) {
            if (game.level % 2 == 0 && game.level > 0) {
                tap(EmulatorCase.LEFT_SOFT);
            } else {
                hold(CLOSING_KEYS[game.messageId]);
            }
            quiet = 12;
        } else if (quiet > 0) {
            // The key stays down through the quiet frames and is released on the frame the count
            // reaches 0.
            if (--quiet == 0) {
                hold(0);
            }
        } else if (game.state != 3) {
            hold(0);
        } else {
            fight(game, game.actors[0]);
        }
    }

    private void fight(Game game, Sprite p) {
        // Positions carry 8 fraction bits, so >> 8 gives whole pixels.
        int px = p.posX >> 8;
        // A new move is started only from these player states; otherwise the branches below mostly
        // wait.
        boolean ready = p.state == 0 || p.state == 11 || p.state == 31 || p.state == 42 || p.state == 53;
        Sprite target = null, pickup = null, shot = null, bolt = null, beam = null, runner = null, boss = null;
        int best = 9999;
        // Slot 0 is the player. target is the nearest kind 16 to 25 by horizontal pixel distance.
        // The other roles take the last matching actor in slot order, each within its own distance
        // limit where one is given.
        for (int i = 1; i < 12; i++) {
            Sprite a = game.actors[i];
            int d = Math.abs((a.posX >> 8) - px);
            if (a.kind >= 16 && a.kind <= 25 && d < best) {
                best = d;
                target = a;
            }
            if (a.kind >= 131 && a.kind <= 133 || a.kind == 142) {
                pickup = a;
            }
            if ((a.kind == 32 || a.kind == 141) && d < 40) {
                shot = a;
            }
            if (a.kind == 33 && d < 60) {
                bolt = a;
            }
            if (a.kind == 34 && d < 24) {
                beam = a;
            }
            if ((a.kind == 24 || a.kind == 25) && d < 45) {
                runner = a;
            }
            if (a.kind == 23) {
                boss = a;
            }
        }
        // When the nearest enemy is kind 23, a kind 24 or 25 within 45 pixels becomes the target
        // instead, and best is recomputed for it.
        if (runner != null && target != null && target.kind == 23) {
            target = runner;
            best = Math.abs((runner.posX >> 8) - px);
        }
        // With no target, kind 0 and state -1 match none of the tests below, so danger and leap
        // stay false.
        int kind = target == null ? 0 : target.kind, state = target == null ? -1 : target.state;
        boolean danger = kind == 16 && state == 51 || kind == 18 && (state == 50 || state == 51)
                || kind == 19 && (state == 41 || state == 122) || kind == 20 && (state == 50 || state == 51 || state == 70 || state == 71)
                || kind == 23 && (state >= 20 && state <= 22 || state == 41 || state == 0x70 || state == 0x79);
        // leap marks a kind 19 or 20 close enough to be jumped with key 2. The back-off branch
        // below skips it when leap holds.
        boolean leap = kind == 19 && (state == 51 || state >= 121) && best < 70 || kind == 20 && state == 51 && best < 45;
        // Branches are tried in order and only the first that fits acts this frame. This one needs
        // bonusCount above 0 and the boss targeted 41 to 89 pixels away. It turns to the boss
        // first, then taps key 5 and waits 3 frames.
        if (boss != null && game.energyDrain && game.bonusCount > 0 && best > 40 && best < 90 && kind == 23
                && !boss.untargetable && ready && p.height == 0) {
            if ((boss.posX > p.posX) != (p.facing > 0)) {
                toward(p, boss, false);
            } else {
                tap(53);
                quiet = 3;
            }
        } else if (boss != null && (boss.state == 20 || boss.state == 21) && ready) {
            // Projects the boss's velX 400 times ahead. With jumpTime at 500 or more the bot moves
            // away from that point; below 500 it moves toward it.
            int landing = boss.posX + boss.velX * 400;
            hold((boss.jumpTime < 500) == (landing > p.posX) ? 54 : 52);
        } else if (beam != null && ready) {
            toward(p, beam, true);
        } else if (pickup != null && game.lives <= 4 && ready && !danger) {
            toward(p, pickup, false);
        } else if ((kind == 23 && state == 41 && best < 90 || bolt != null) && ready) {
            hold(56);
        } else if (kind == 17 && game.bonusCount > 0 && best < 90 && ready) {
            tap(53);
            quiet = 2;
        } else if ((shot != null || leap) && ready && p.height == 0) {
            tap(50);
            quiet = 2;
        } else if (target != null && best < (kind == 20 ? 100 : 60) && danger && !leap) {
            if (ready) {
                toward(p, target, true);
            } else {
                hold(0);
            }
        } else if (target != null && best < 40) {
            attack(p, target, best, ready);
        } else if (target != null || pickup != null) {
            toward(p, target != null ? target : pickup, false);
        } else if (game.objectTable[game.levelIndex * 6 + 4] >= 0) {
            int exit = game.objectTable[game.levelIndex * 6 + 4];
            if (game.nearEnd) {
                tap(50);
            } else {
                hold(px < exit ? 54 : 52);
            }
        } else {
            hold(0);
        }
    }

    private void attack(Sprite p, Sprite target, int best, boolean ready) {
        boolean right = target.posX > p.posX;
        // True when the player already looks toward the target, with facing above 0 paired with
        // the target lying right.
        boolean facing = right == (p.facing > 0);
        // Key 3 when the target is to the right, key 1 when it is to the left.
        int punch = right ? 51 : 49;
        if (target.untargetable) {
            if (ready) {
                toward(p, target, true);
            }
        } else if (target.kind == 24 || target.kind == 25) {
            // In the air (states 20, 21) the bot punches only when the target is 19 to 45 pixels
            // higher and 5 to 33 pixels away. On the ground it backs off inside 8 pixels. It
            // closes in when facing away, farther than 36, out of height range or high and past
            // 30; otherwise it taps key 2 for a high target or punches.
            int above = target.height >> 8, jumped = p.height >> 8;
            if (p.state == 20 || p.state == 21) {
                if (above - jumped >= 19 && above - jumped <= 45 && best >= 5 && best <= 33) {
                    tap(punch);
                }
            } else if (!ready) {
                hold(0);
            } else if (best < 8) {
                toward(p, target, true);
            } else if (!facing || best > 36 || above > 37 && best > 30 || above < 17) {
                toward(p, target, false);
            } else {
                tap(above > 37 ? 50 : punch);
            }
        } else if (target.kind == 23) {
            if (ready && best < 34) {
                tap(punch);
            } else if (ready) {
                toward(p, target, false);
            }
        } else if (best > 28 && ready) {
            toward(p, target, false);
        } else if (ready) {
            // Within 28 pixels of other kinds: key 9 toward the right, key 7 toward the left.
            tap(right ? 57 : 55);
        } else {
            hold(0);
        }
    }
}
