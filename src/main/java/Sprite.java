/**
 * Runs one game actor. spawn gives it a kind-specific state, path and hit box. Each frame,
 * updatePhysics saves the old position, lets updateByKind run that kind's state machine, then
 * restarts or advances the PathWalker path when animId changes. After that it applies velocity,
 * the jump arc and the position limits. Positions, heights and velocities are fixed-point with 8
 * fractional bits, while hit boxes are in whole pixels. Sprites share state through Game: actors
 * slot 0 is read as the player, and pendingKey, level, stage, drawFlags and the HUD counters are
 * read and written here. reset must run before spawn, because spawn calls into anim.
 */
public class Sprite {

    /**
     * Shared game object. Every behaviour reads actors[0] as the player and writes level, stage,
     * message and HUD fields on it.
     */
    private final Game game;

    public Sprite(Game game) {

        // nextState -1 means no state is queued for updatePlayer to take after landing. anim stays
        // null until reset is called.
        this.game = game;
        nextState = -1;
    }

    public void reset() {

        // Kind 0 matches no case in updateByKind, so the sprite does nothing until spawn assigns a
        // kind. tryAttack also skips kind 0 slots.
        this.kind = 0;
        // A fresh PathWalker is needed before spawn, because every spawn case calls anim.initPath.
        this.anim = new PathWalker(this.game);
    }

    public void releaseAnim() {

        // Drops the path walker. The sprite needs reset again before spawn, draw or updatePhysics
        // can use anim.
        this.anim = null;
    }

    /**
     * The box runs from (x, y) to (x + width, y + height), in pixels relative to the feet.
     */
    public void setHitBox(int x, int y, int width, int height) {

        // Offsets are in whole pixels from the feet, unlike posX and posY, which carry 8
        // fractional bits and are shifted down before being compared with them.
        this.boxX = x;
        this.boxY = y;

        this.boxW = width;
        this.boxH = height;
    }

    public boolean overlaps(Sprite other) {

        // Converts the other sprite's feet to pixels. Subtraction binds tighter than >>, so the y
        // term is (posY - height) >> 8, the drawn feet lifted by the jump height.
        int otherX = (other.posX >> 8) + other.boxX;
        int otherY = (other.posY - other.height >> 8) + other.boxY;

        return overlapsBox(otherX, otherY, other.boxW, other.boxH);
    }

    /**
     * Separating-axis test between the given pixel box and this sprite's box. Each check rejects
     * when one box lies wholly past the other on one side. The comparisons are strict, so boxes
     * that only touch edges still count as overlapping. Example: this box left edge 90, width 20.
     * A box at x 70 with width 20 gives 70 - 90 = -20, which is not below -20, so it overlaps. A
     * box at x 111 gives 21 > 20, so it does not.
     */
    public boolean overlapsBox(int x, int y, int width, int height) {

        if (x - ((this.posX >> 8) + boxX) < -width) {
            return false;
        }

        if (x - ((this.posX >> 8) + boxX) > this.boxW) return false;

        if (y - ((this.posY - this.height >> 8) + boxY) < -height) return false;

        if (y - ((this.posY - this.height >> 8) + boxY) > this.boxH) return false;

        return true;
    }

    /**
     * Same test as overlapsBox, but against the other sprite's box. this is never read. A negative
     * width means the reach extends to the left of x, so callers pass width times facing. Example:
     * x 100 with width -10 becomes x 90 with width 10.
     */
    public boolean inReach(Sprite other, int x, int y, int width, int height) {

        // Normalise a leftward reach into a positive-width box starting further left.
        if (width < 0) {

            width *= -1;
            x -= width;
        }

        if (x - ((other.posX >> 8) + other.boxX) < -width) {
            return false;
        }

        if (x - ((other.posX >> 8) + other.boxX) > other.boxW) return false;

        if (y - ((other.posY - other.height >> 8) + other.boxY) < -height) return false;

        if (y - ((other.posY - other.height >> 8) + other.boxY) > other.boxH) return false;

        return true;
    }

    /**
     * Places the sprite at pixel (x, y), stored shifted left by 8, and clears all motion and jump
     * state before the kind switch. anim must already exist (see reset). plr is only read to aim
     * kinds 32, 35 and 141.
     */
    public void spawn(int type, int x, int y, int speed) {

        Sprite plr = this.game.actors[0];

        this.kind = type;
        this.stateTime = 0;
        this.posX = x << 8;
        this.posY = y << 8;
        // The speed argument is stored shifted into drawLayer. Every later assignment below
        // replaces it, so it survives only for kinds with neither flag bit that no case sets.
        this.drawLayer = speed << 8;
        this.prevX = this.posX;
        this.prevY = this.posY;
        // Limits of ±0x1000000 units are ±65536 px, so in practice the sprite is unclamped until a
        // case narrows them.
        this.minX = -0x1000000;
        this.maxX = 0x1000000;
        this.minY = -0x1000000;
        this.maxY = 0x1000000;
        this.facing = 1;
        this.state = 0;
        this.height = 0;
        this.jumpTime = 0;
        this.baseHeight = 0;
        this.velX = 0;
        this.velY = 0;
        this.active = true;
        this.untargetable = false;
        this.attackIndex = 0;
        this.cooldown = 0;

        // These flag-bit layers apply only to kinds that the switch below does not override.
        if ((this.kind & 0x10) > 0) this.drawLayer = 3;
        // Example: kind 24 (0x18) has bit 0x10 and gets layer 3. Kind 33 (0x21) gets 10. Kind 131
        // (0x83) has neither bit.
        if ((this.kind & 0x20) > 0) this.drawLayer = 10;

        switch (this.kind) {

            case 1: {
                this.drawLayer = 8;
                // The player faces left when spawned right of x 200 px.
                this.facing = x > 200 ? -1 : 1;
                // lastAnimId is not set here, so the first updatePhysics restarts path 1340 unless
                // lastAnimId already holds 1340 from an earlier life.
                this.animId = 1340;
                this.animLoop = true;

                this.anim.initPath(1340, true, false, 0x10000);
                this.setHitBox(-10, -32, 16, 32);
            }
            break;

            case 16: {
                this.health = 1;
                this.state = 22;
                // Drop-in entry: the sprite starts 0x5000 units (80 px) up in state 22. startJump
                // with fromPeak true begins at the peak, so it falls from there.
                this.height = 0x5000;

                // Worked numbers: jumpPeak = 600 × 600 = 360000 and jumpStep = 360000 / 10240 =
                // 35. baseHeight = 0x5000 - 0x2800 = 0x2800 and jumpTime starts at 600. The first
                // height is then 360000 / 35 + 0x2800 = 0x502D. currentHeight goes negative once
                // (jumpTime - 600)² passes about 718000, about 848 ms into the fall.
                this.startJump(0x2800, 0x4B0, true);

                this.anim.initPath(467, true, false, 0x10000);
                this.setHitBox(-10, -32, 20, 32);
            }
            break;

            case 17:
            case 22: {
                this.health = 2;
                // updateMelee's idle state clears this velocity on its first frame, so it only
                // matters if the state is changed first.
                this.velX = 10;
                this.anim.initPath(572, true, false, 0x10000);
                this.setHitBox(-10, -32, 20, 32);
            }
            break;

            case 18: {
                // Outside level 2 this kind is an ordinary three-hit enemy that starts idle on the
                // ground.
                this.health = 3;
                this.velX = 10;
                this.anim.initPath(671, true, false, 0x10000);
                this.setHitBox(-10, -32, 20, 32);

                // On level 2 this kind is the boss variant. It gets a different path, a drop-in
                // entry and 10 health, which is shown on the HUD through extraCount and flag
                // 0x20.
                if (this.game.level == 2) {

                    this.anim.initPath(650, true, false, 0x10000);
                    this.state = 22;
                    this.height = 0x5000;

                    this.startJump(0x2800, 0x4B0, true);

                    this.health = 10;
                    this.game.extraCount = this.health;
                    this.game.drawFlags |= 0x20;
                }
            }
            break;

            case 19: {
                this.health = 3;
                this.state = 22;
                this.height = 0x5000;

                this.startJump(0x2800, 0x4B0, true);

                // On level 6 this kind gets 10 health shown on the HUD, matching the boss handling
                // in onHit, which keeps extraCount in sync for level 6 kind 19.
                if (this.game.level == 6) {

                    this.health = 10;
                    this.game.extraCount = this.health;
                    this.game.drawFlags |= 0x20;
                }

                // The path does not loop, unlike the other enemy start paths.
                this.anim.initPath(759, false, false, 0x10000);
                this.setHitBox(-10, -32, 20, 32);
            }
            break;

            case 20: {
                // Kind 20 always reports its health to the HUD. onHit also keeps extraCount in
                // step for it on every level.
                this.health = 10;
                this.game.extraCount = this.health;
                this.game.drawFlags |= 0x20;

                this.velX = 4;
                this.anim.initPath(891, true, false, 0x10000);
                this.setHitBox(-10, -32, 20, 32);
            }
            break;

            case 23: {
                this.health = 10;
                this.game.extraCount = this.health;
                this.game.drawFlags |= 0x20;

                this.velX = 4;
                this.anim.initPath(1004, true, false, 0x10000);
                this.setHitBox(-10, -32, 20, 32);

                // Clears the game's bossLocked flag as soon as this kind appears. updateBoss
                // clears it again each frame of its defeat state.
                this.game.bossLocked = false;
            }
            break;

            case 24:
            case 25: {
                this.health = 3;
                // Kinds 24 and 25 hang 0x4000 units (64 px) up. updatePhysics subtracts the jump
                // arc from this, so their hops swoop downward.
                this.height = 0x4000;

                this.anim.initPath(1048, true, false, 0x10000);
                this.setHitBox(-5, -5, 10, 10);
            }
            break;

            case 32: {
                this.untargetable = true;
                // Faces toward the player: left when spawned to the player's right.
                this.facing = (this.posX > plr.posX) ? -1 : 1;

                this.anim.initPath(1496, true, false, 0x10000);
                this.setHitBox(-2, -2, 4, 4);

            }
            break;

            case 33: {
                this.untargetable = true;

                // Takes facing from a kind 23 actor in slots 0 to 11. If there are several, the
                // highest slot wins.
                for (int i = 0; i < 12; i++) {

                    if (this.game.actors[i].kind == 23) {
                        this.facing = this.game.actors[i].facing;
                    }
                }

                this.anim.initPath(1503, true, false, 0x10000);
                this.setHitBox(-2, -4, 4, 9);
            }
            break;

            case 34: {
                this.drawLayer = 9;
                this.untargetable = true;
                this.anim.initPath(1510, false, false, 0x10000);

                // The path is frozen. updateBeam picks its frame by writing anim.pointIndex
                // directly.
                this.anim.active = false;
                this.setHitBox(-4, -20, 8, 20);
            }
            break;

            case 35: {
                this.untargetable = true;
                this.facing = (this.posX > plr.posX) ? 1 : -1;

                this.anim.initPath(1496, true, false, 0x10000);
                this.setHitBox(-2, -2, 4, 4);
            }
            break;

            case 36: {
                this.untargetable = true;
                this.height = -3;
                // The first assignment is replaced at once. The sprite starts 0xC00 units (12 px)
                // below ground, and updatePhysics leaves kind 36 height to updateBobbing.
                this.height = -3 << 10;
                // A random 0 to 1023 ms head start, so several bobbing hazards spawned together do
                // not rise in step.
                this.stateTime = game.nextRandom() & 0x3FF;
                this.anim.initPath(1558, true, false, 0x10000);
                this.setHitBox(-2, -18, 4, 18);
            }
            break;

            case 129:
            case 139: {
                this.untargetable = true;
                this.drawLayer = 10;

                if (this.kind == 129) {
                    this.anim.initPath(1080, true, false, 0x10000);
                } else {
                    this.anim.initPath(1087, true, false, 0x10000);
                }
            }
            break;

            case 131:
            case 132:
            case 133: {

                // No break: after starting a small hop (0x1800 units high, 600 ms) these kinds
                // continue into the kind 142 setup below. Height is still 0, so the hop's base is
                // ground level.
                this.startJump(0x1800, 0x258, false);
            }

            case 142: {
                this.untargetable = true;
                this.drawLayer = 2;
                // State 11 makes updatePowerup play out the hop until landing before the pickup
                // can be collected. Kind 142 leaves state 11 on its first update.
                this.state = 11;

                if (this.kind == 131)
                    anim.initPath(1094, true, false, 0x10000);
                if (this.kind == 132)
                    anim.initPath(1101, true, false, 0x10000);
                if (this.kind == 133)
                    anim.initPath(1108, true, false, 0x10000);
                if (this.kind == 142)
                    anim.initPath(1122, true, false, 0x10000);

                this.setHitBox(-6, -12, 12, 12);
                // Pickups stay within the segment's horizontal limits. objectTable holds 6 ints
                // per segment; entries 1 and 2 are the left and right x in pixels.
                this.minX = this.game.objectTable[this.game.levelIndex * 6 + 1] << 8;
                this.maxX = this.game.objectTable[this.game.levelIndex * 6 + 2] << 8;
            }
            break;

            case 134:
            case 135:
            case 136:
            case 137: {
                // Kinds 134 to 137 stay targetable and idle in state 11. When onHit moves them to
                // state 0x3C, updateBurst plays path 1523 and, for 135 to 137, spawns pickup kinds
                // 131 to 133.
                this.drawLayer = 2;
                this.state = 11;

                anim.initPath(1115, true, false, 0x10000);
                this.setHitBox(-7, -14, 14, 14);
            }
            break;

            case 138: {
                this.untargetable = true;
                this.drawLayer = 10;

                anim.initPath(1523, false, false, 0x10000);

                if (this.game.level == 8) {
                    // On level 8 this moves at 20 units per ms toward actor slot 1. updateFading
                    // removes it after 400 ms or when its path ends.
                    this.velX = game.actors[1].posX < this.posX ? -20 : 20;
                }
            }
            break;

            case 140: {
                // Kind 140 stays in state 11, where updateSpawner emits a kind 141 every 2000 ms
                // until a hit moves it to 0x3C.
                this.drawLayer = 2;
                this.state = 11;

                anim.initPath(1068, true, false, 0x10000);
                this.setHitBox(-7, 0, 7, 14);
            }
            break;

            case 141: {
                this.untargetable = true;
                // Unlike kind 32, this faces away from the player.
                this.facing = (this.posX > plr.posX) ? 1 : -1;
                this.drawLayer = 3;
                this.anim.initPath(1061, true, false, 0x10000);
                this.setHitBox(-2, -2, 4, 4);
            }
            break;

            default:
                break;
        }
    }

    /**
     * Per-frame step, with delta in ms. prevX and prevY keep the pre-move position for other code
     * to compare against.
     */
    public void updatePhysics(int delta) {

        if (!this.active) return;

        this.prevX = this.posX;
        this.prevY = this.posY;

        // Behaviour runs before the path and movement so that animId, velocities and jump state
        // set this frame are used at once.
        updateByKind(delta);

        // Behaviours only set animId. A change restarts the path, and an unchanged id advances it.
        // Setting lastAnimId equal to animId, as updatePlayer does, keeps the running path.
        // Setting lastAnimId to 0 forces a restart of the same id.
        if (this.animId != this.lastAnimId) {
            this.anim.initPath(this.animId, this.animLoop, false, 0x10000);
            this.lastAnimId = this.animId;
        } else {
            this.anim.advance(delta, false);
        }

        // Velocity is units per ms. Example: velX 8 over a 40 ms frame moves 320 units, which is
        // 1.25 px.
        this.posX += this.velX * delta;
        this.posY += this.velY * delta;

        // Kinds 24 and 25 measure height downward from 0x4000, so their arc hangs below that line.
        // Kind 36 keeps the height that updateBobbing assigns, and kind 34 the one updateBeam raises.
        if (this.kind == 24 || this.kind == 25) {
            this.height = 0x4000 - currentHeight();
        } else if (this.kind != 36 && this.kind != 34) {
            this.height = currentHeight();
        }

        // Clamping comes after movement, so a sprite pushed past a limit ends the frame exactly on
        // it.
        if (this.posX < this.minX) this.posX = this.minX;
        if (this.posX > this.maxX) this.posX = this.maxX;
        if (this.posY < this.minY) this.posY = this.minY;
        if (this.posY > this.maxY) this.posY = this.maxY;
    }

    public void draw(boolean full) {

        // Screen position in pixels is the camera-relative feet, lifted by height. A negative
        // facing draws the path mirrored.
        this.anim.applyPoint((this.posX - this.game.cameraX) >> 8, (this.posY - this.game.cameraY - this.height) >> 8, this.facing < 0);
    }

    public void updatePlayer(int delta) {

        // Breaking out of this block skips the idle input handling below
        handled: {

            // States 0 and 31, idle standing and crouched, break only the switch, so they reach
            // the key handling after it. Every other case leaves through break handled.
            switch (this.state) {

                case 0:
                case 31:
                    break;

                case 11: {

                    // Holding a left key keeps walking at 8 units per ms until posX reaches the
                    // segment's left edge (objectTable entry 1). There it is pinned and stopped.
                    if (this.game.pendingKey == 52 || this.game.pendingKey == -61) {

                        if (this.posX > this.game.objectTable[this.game.levelIndex * 6 + 1] << 8) {
                            this.velX = -8;
                        } else {
                            this.velX = 0;
                            this.posX = this.game.objectTable[this.game.levelIndex * 6 + 1] << 8;
                        }

                        this.facing = -1;
                    }

                    if (this.game.pendingKey == 54 || this.game.pendingKey == -62) {

                        if (this.posX < this.game.objectTable[this.game.levelIndex * 6 + 2] << 8) {
                            this.velX = 8;
                        } else {
                            this.velX = 0;
                            this.posX = this.game.objectTable[this.game.levelIndex * 6 + 2] << 8;
                        }

                        this.facing = 1;
                    }

                    // With no movement key pending the walk ends in the standing idle state.
                    if (this.game.pendingKey != 52 && this.game.pendingKey != 54 && this.game.pendingKey != -62 && this.game.pendingKey != -61) {
                        this.animId = 1340;
                        this.animLoop = false;
                        this.state = 0;

                        this.velX = 0;
                    }
                }
                break handled;

                case 20:
                case 21: {
                    // Airborne: jumpTime drives currentHeight, and the steering keys work as in
                    // state 11.
                    this.jumpTime += delta;

                    if (this.game.pendingKey == 52 || this.game.pendingKey == -61) {

                        if (this.posX > this.game.objectTable[this.game.levelIndex * 6 + 1] << 8) {
                            this.velX = -8;
                        } else {
                            this.velX = 0;
                            this.posX = this.game.objectTable[this.game.levelIndex * 6 + 1] << 8;
                        }

                        this.facing = -1;
                    }

                    if (this.game.pendingKey == 54 || this.game.pendingKey == -62) {

                        if (this.posX < this.game.objectTable[this.game.levelIndex * 6 + 2] << 8) {
                            this.velX = 8;
                        } else {
                            this.velX = 0;
                            this.posX = this.game.objectTable[this.game.levelIndex * 6 + 2] << 8;
                        }

                        this.facing = 1;
                    }

                    // An air attack switches to state 0x17. Clearing pendingKey stops the same key
                    // from also triggering the check below.
                    if (this.game.pendingKey == 49) {

                        this.facing = -1;

                        if (this.game.energyDrain) {
                            this.animId = 1315;
                            this.animLoop = false;
                        } else {
                            this.animId = 1290;
                            this.animLoop = false;
                        }

                        this.game.pendingKey = 0;
                        this.state = 0x17;

                        this.game.playEffect(-1);
                    }

                    if (this.game.pendingKey == 51) {

                        this.facing = 1;

                        if (this.game.energyDrain) {
                            this.animId = 1315;
                            this.animLoop = false;
                        } else {
                            this.animId = 1290;
                            this.animLoop = false;
                        }

                        this.game.pendingKey = 0;
                        this.state = 0x17;

                        this.game.playEffect(-1);
                    }

                    // Landing goes to crouch state 31, unless a state was queued through nextState
                    // (states 0, 94 and 123 queue themselves this way).
                    if (currentHeight() < 0) {

                        this.height = 0;
                        this.jumpTime = 0;

                        if (this.nextState == -1) {
                            this.state = 31;
                            this.animId = 1203;
                            this.animLoop = false;

                        } else {

                            this.state = this.nextState;
                            this.nextState = -1;
                        }
                    }
                }
                break handled;

                case 0x17: {

                    // tryAttack is retried each frame of the swing until it hits. The state then
                    // changes, so one swing hits at most one target once.
                    if (tryAttack(3)) {

                        if (this.game.hudVisible) {

                            this.game.drawFlags |= 8;

                            // Only while the HUD is visible, each hit adds 0x400 energy. Drain
                            // mode starts once energy passes 0x2B00. Example: from 0, the eleventh
                            // hit reaches 0x2C00.
                            if (!this.game.energyDrain) this.game.energy += 0x400;
                            if (this.game.energy > 0x2B00) this.game.energyDrain = true;
                        }

                        this.state = 0x15;
                        // animId and lastAnimId are set equal so updatePhysics keeps advancing the
                        // attack path instead of restarting path 1263.
                        this.lastAnimId = 1263;
                        this.animId = 1263;
                    }

                    if (!this.anim.active) {

                        this.lastAnimId = 1263;
                        this.animId = 1263;
                        this.state = 0x15;
                    }

                    // jumpTime advances at a quarter of the frame time, so the arc slows while
                    // attacking in the air.
                    this.jumpTime += delta >> 2;

                    if (currentHeight() < 0) {

                        this.height = 0;
                        this.jumpTime = 0;
                        this.state = 31;
                        this.animId = 1203;
                        this.animLoop = false;
                    }
                }
                break handled;

                case 41: {

                    // Ground attack using profile 1. No break follows, so the end-of-path check in
                    // state 42 also runs this frame.
                    if (tryAttack(1)) {

                        if (this.game.hudVisible) {

                            this.game.drawFlags |= 8;

                            if (!this.game.energyDrain) this.game.energy += 0x400;
                            if (this.game.energy > 0x2B00) this.game.energyDrain = true;
                        }

                        this.state = 42;
                    }

                }
                case 42: {

                    // When the swing path ends the player returns to idle. A pending attack key
                    // starts the next swing at once.
                    if (!this.anim.active) {

                        this.animId = 1340;
                        this.animLoop = false;
                        this.state = 0;

                        if (this.game.pendingKey == 51) {

                            this.velX = 0;

                            if (this.game.energyDrain) {
                                this.animId = 1354;
                                this.animLoop = false;
                            } else {
                                this.animId = 1129;
                                this.animLoop = false;
                            }

                            this.facing = 1;
                            this.state = 41;
                            // lastAnimId 0 forces updatePhysics to restart the attack path even
                            // though animId is the same id the previous swing used.
                            this.lastAnimId = 0;
                            this.game.pendingKey = 0;
                        }

                        if (this.game.pendingKey == 49) {

                            this.velX = 0;

                            if (this.game.energyDrain) {
                                this.animId = 1354;
                                this.animLoop = false;
                            } else {
                                this.animId = 1129;
                                this.animLoop = false;
                            }

                            this.facing = -1;
                            this.state = 41;
                            this.lastAnimId = 0;
                            this.game.pendingKey = 0;
                        }
                    }
                }
                break handled;

                case 51: {

                    // Low attack with profile 2. It falls through into state 52 to watch for the
                    // end of the path.
                    if (tryAttack(2)) {
                        this.state = 52;
                    }
                }

                case 52: {
                    if (!this.anim.active) {

                        this.animId = 1203;
                        this.animLoop = false;
                        this.state = 53;
                    }
                }
                break handled;

                case 53: {

                    // A plain break leaves only the switch. The key handling after it then runs
                    // this frame with the same pendingKey, in crouch state 31.
                    if (this.game.pendingKey != 0) {
                        this.state = 31;
                        break;
                    }
                }
                break handled;

                case 60: {

                    this.untargetable = true;

                    // Death hop of 0x1400 units over 600 ms. Worked numbers: jumpPeak 90000 and
                    // jumpStep 17. The height then passes -0x3000 once (jumpTime - 300)² exceeds
                    // about 298900, about 847 ms in, which triggers the vibration and state 62.
                    this.startJump(0x1400, 0x258, false);
                    this.state = 61;
                    this.anim.initPath(1252, true, false, 0x10000);

                    this.game.playEffect(0);
                }
                break handled;

                case 61: {

                    // The first assignment is replaced by the level check that follows. Knockback
                    // is away from facing, faster on level 8.
                    this.velX = this.facing * -10;

                    if (this.game.level == 8) {
                        this.velX = this.facing * -24;
                    } else {
                        this.velX = this.facing * -10;
                    }

                    this.velY = 0;
                    this.jumpTime += delta;

                    // Nothing stops the arc at ground level here, so the body keeps sinking until
                    // the threshold is crossed.
                    if (this.height < -0x3000) {

                        this.game.vibrate(50, 500);
                        this.state = 62;
                    }
                }
                break handled;

                case 62: {

                    this.velX = 0;
                    this.velY = 0;
                }
                break handled;

                case 70: {

                    this.animId = 1252;
                    this.animLoop = false;
                    this.state = 71;
                    // Hurt reaction: stateTime times the 500 ms minimum recovery in state 71.
                    this.stateTime = 0;

                    if (this.game.level == 8) {

                        // On level 8, near either edge (below 32 px or above 176 px) facing is
                        // flipped so the knockback pushes back toward the middle. It is 48 units
                        // per ms while actor slot 1 is in state 51, otherwise 4.
                        if (this.posX < 0x2000 || this.posX > 0xB000) {
                            this.facing *= -1;
                        }

                        this.velX = game.actors[1].state == 51 ? this.facing * -48 : this.facing * -4;
                        this.startJump(0x2800, 0x4B0, true);
                    } else {

                        this.velX = this.facing * -4;
                        this.startJump(0x2800, 0x4B0, true);
                    }

                    this.game.drawFlags |= 8;
                    this.untargetable = true;
                }
                break handled;

                case 71: {

                    this.stateTime += delta;

                    // jumpTime starts at half the duration because of the fromPeak jump, so it
                    // only advances while it is non-zero. Landing resets it to 0 and freezes the
                    // arc.
                    if (this.jumpTime > 0) this.jumpTime += delta;

                    if (currentHeight() < 0) {

                        this.height = 0;
                        this.jumpTime = 0;
                        this.baseHeight = 0;
                    }

                    // Recovery needs both 500 ms elapsed and the body back on the ground.
                    if (this.stateTime > 500 && currentHeight() <= 0) {

                        this.animId = 1340;
                        this.animLoop = false;
                        this.state = 0;
                    }

                    // On level 4 with one life or less, the hurt ends in a scripted scene. The
                    // player is frozen in state 1, actor slot 1 is put into state 113, stage
                    // becomes 2, and any kind 34 beams are cleared.
                    if (this.stateTime > 500 && this.game.level == 4 && this.game.lives <= 1) {

                        this.animId = 1241;
                        this.animLoop = false;
                        this.state = 1;

                        game.actors[1].state = 113;
                        game.stage = 2;
                        this.velX = 0;

                        for (int i = 1; i < 12; i++) {
                            if (game.actors[i].kind == 34)
                                game.actors[i].kind = 0;
                        }
                    }

                    // Knockback cannot push the player past the segment's left or right limit from
                    // objectTable.
                    if (this.posX < this.game.objectTable[this.game.levelIndex * 6 + 1] << 8) {

                        this.posX = this.game.objectTable[this.game.levelIndex * 6 + 1] << 8;
                        this.velX = 0;
                    }

                    if (this.posX > this.game.objectTable[this.game.levelIndex * 6 + 2] << 8) {

                        this.posX = this.game.objectTable[this.game.levelIndex * 6 + 2] << 8;
                        this.velX = 0;
                    }
                }
                break handled;

                case 81: {

                    // Timed rise: velY from state 93 carries the body upward for jumpDuration ms.
                    // Then posY snaps to the segment's row (objectTable entry 3) and the player
                    // lands crouched.
                    this.jumpTime += delta;

                    if (this.jumpTime > this.jumpDuration) {

                        this.height = 0;
                        this.velY = 0;
                        this.posY = this.game.objectTable[this.game.levelIndex * 6 + 3] << 8;
                        this.jumpTime = 0;

                        this.untargetable = false;
                        this.state = 31;
                        this.animId = 1203;
                        this.animLoop = false;
                    }
                }
                break handled;

                case 90: {

                    // Faces away from the 200 px mark (0xC800 units), halves the horizontal speed
                    // and goes straight to state 92.
                    this.facing = this.posX < 0xC800 ? -1 : 1;
                    this.velY = 0;
                    this.velX >>= 1;
                    this.stateTime = 0;
                    this.state = 92;
                    this.animId = 1203;
                    this.animLoop = false;
                }
                break handled;

                case 91: {

                    this.stateTime += delta;
                    if (this.stateTime > 1500) {

                        this.velX = 0;
                        this.velY = 0;

                        this.stateTime = 0;
                        this.state = 92;
                        this.animId = 1203;
                        this.animLoop = false;
                    }
                }
                break handled;

                case 92: {

                    this.stateTime += delta;
                    // stateTime is not reset here, so state 93 keeps counting from the same timer.
                    // Its 1000 ms check fires about 500 ms after entering 93.
                    if (this.stateTime > 500) {

                        this.facing *= -1;
                        this.velX = 0;
                        this.state = 93;
                    }
                }
                break handled;

                case 93: {

                    this.stateTime += delta;
                    if (this.stateTime > 1000) {

                        // velY -20 moves up 20 units per ms. The startJump supplies the 1024 ms
                        // jumpDuration that state 81 waits for.
                        this.velY = -20;
                        this.velX = 0;

                        this.startJump(0x2800, 0x400, false);
                        this.state = 81;
                        this.animId = 1263;
                        this.animLoop = false;
                        this.game.playEffect(1);
                    }
                }
                break handled;

                case 94: {

                    // Still in the air: hand over to the airborne state and queue 94 so this runs
                    // again after landing.
                    if (currentHeight() > 0) {

                        this.state = 21;
                        this.nextState = 94;
                        break handled;
                    }

                    this.animId = 1263;
                    this.animLoop = false;
                    this.state = 95;

                    this.startJump(0x5000, 0x7D0, false);
                    this.game.playEffect(1);

                    // On levels 1, 2, 4, 6, 8 and 10 the player turns to face away from the 200 px
                    // mark before the exit leap.
                    if (this.game.level - 1 == 0 || this.game.level - 1 == 1
                            || this.game.level - 1 == 3 || this.game.level - 1 == 5
                            || this.game.level - 1 == 7
                            || this.game.level - 1 == 9)
                        this.facing = this.posX < 0xC800 ? -1 : 1;

                }
                break handled;

                case 95: {

                    // Once the path reaches point 1, jumpTime climbs until it is no longer below
                    // 1000, the midpoint of the 2000 ms arc. The body then holds near its peak
                    // while moving sideways at 16 units per ms.
                    if (this.anim.pointIndex > 0) {

                        if (this.jumpTime < 1000) {
                            this.jumpTime += delta;
                        }

                        this.velX = this.facing * 8 * 2;
                    }

                    if (currentHeight() < 0) {

                        this.height = 0;
                        this.jumpTime = 0;

                        this.state = 31;
                        this.animId = 1203;
                        this.animLoop = false;
                    }
                }
                break handled;

                case 100: {

                    if (!this.anim.active) {
                        this.animId = 1340;
                        this.animLoop = false;
                        this.state = 0;
                    }
                }
                break handled;

                case 101: {

                    if (!this.anim.active) {
                        this.animId = 1203;
                        this.animLoop = false;
                        this.state = 31;
                    }
                }
                break handled;

                case 123: {

                    // Waits for landing through state 21, then stands still with the arc cleared.
                    if (currentHeight() > 0) {

                        this.state = 21;
                        this.nextState = 123;
                        break handled;
                    }

                    this.stateTime += delta;

                    this.height = 0;
                    this.jumpTime = 0;
                    this.baseHeight = 0;

                    if (this.stateTime > 2000) {

                        this.state = 0;
                        this.animId = 1340;
                        this.animLoop = false;

                        // After 2000 ms a kind 23 appears 128 px to the right of the player's x,
                        // whatever the facing.
                        Game.spawnActorOf(this.game, 23, (this.posX >> 8) + 0x80, this.posY >> 8);
                    }
                }
                break handled;

                default:
                    break handled;
            }

            // Idle handling starts here. If still above ground, hand over to the airborne state
            // with nextState 0, so the landing returns to standing rather than crouch.
            if (currentHeight() > 0) {

                this.state = 21;
                this.nextState = 0;
                break handled;
            }

            // Idle clears untargetable set by earlier states such as 60, 70 or 81, and stops
            // horizontal motion unless a key below sets it again.
            this.untargetable = false;
            this.velX = 0;

            if (this.game.pendingKey == 52 || this.game.pendingKey == -61) {

                this.velX = -8;
                this.facing = -1;
                this.state = 11;
                this.animId = 0x57F;
                this.animLoop = true;
            }

            if (this.game.pendingKey == 54 || this.game.pendingKey == -62) {

                this.velX = 8;
                this.facing = 1;
                this.state = 11;
                this.animId = 0x57F;
                this.animLoop = true;
            }

            // These checks are separate ifs in sequence. Attack keys clear pendingKey, so later
            // checks in this frame see 0. Movement keys leave it set for state 11 to read.
            if (this.game.pendingKey == 51) {

                this.velX = 0;

                if (this.game.energyDrain) {
                    this.animId = 1354;
                    this.animLoop = false;
                } else {
                    this.animId = 1129;
                    this.animLoop = false;
                }

                this.facing = 1;
                this.state = 41;

                this.game.pendingKey = 0;
                this.game.playEffect(-1);
            }

            if (this.game.pendingKey == 49) {

                this.velX = 0;

                if (this.game.energyDrain) {
                    this.animId = 1354;
                    this.animLoop = false;
                } else {
                    this.animId = 1129;
                    this.animLoop = false;
                }

                this.facing = -1;
                this.state = 41;

                this.game.pendingKey = 0;
                this.game.playEffect(-1);
            }

            if (this.game.pendingKey == 53) {

                this.velX = 0;

                // With bonusCount above 0 a kind 35 shot is spawned 20 px ahead. It starts 26 px
                // up when standing (state 0) and 16 px up when crouched.
                if (this.game.bonusCount > 0) {

                    if (this.state == 0) {
                        Game.spawnActorOf(this.game, 35, (this.posX >> 8) + 0x14 * this.facing,
                                (this.posY >> 8) - 0x1A);
                    } else {
                        Game.spawnActorOf(this.game, 35, (this.posX >> 8) + 0x14 * this.facing,
                                (this.posY >> 8) - 0x10);
                    }

                    this.game.bonusCount--;
                    this.game.drawFlags |= 0x10;
                    this.game.playEffect(-1);
                }

                // The throw pose is played even with no bonus left. Standing goes to state 100 and
                // crouched to 101, each returning when its path ends.
                if (this.state == 0) {
                    this.state = 100;
                    this.animId = 0x563;
                    this.animLoop = false;
                } else {
                    this.state = 101;
                    this.animId = 0x571;
                    this.animLoop = false;
                }

                this.game.pendingKey = 0;
            }

            if (this.game.pendingKey == 57) {

                this.velX = 0;
                this.facing = 1;
                this.state = 51;
                this.animId = 0x551;
                this.animLoop = false;

                this.game.pendingKey = 0;
                this.game.playEffect(-1);
            }

            if (this.game.pendingKey == 55) {

                this.velX = 0;
                this.facing = -1;
                this.state = 51;
                this.animId = 0x551;
                this.animLoop = false;

                this.game.pendingKey = 0;
                this.game.playEffect(-1);
            }

            if (this.game.pendingKey == 56 || this.game.pendingKey == -60) {

                this.velX = 0;
                this.state = 31;
                this.animId = 1203;
                this.animLoop = false;
            }

            if (this.game.pendingKey == 50 || this.game.pendingKey == -59) {

                this.velX = 0;
                this.animId = 1263;
                this.animLoop = false;
                this.state = 21;

                this.startJump(0x2800, 0x4B0, false);
                // playEffect(1) is skipped when holdKey is set.
                if (!this.game.holdKey) this.game.playEffect(1);

                // Starting the jump path at point 1 skips its first point.
                this.anim.pointIndex = 1;
            }
        }

        // Crouched and low-attack states use a 20 px tall box. Every other state uses the 32 px
        // standing box.
        if (this.state != 31 && this.state != 50 && this.state != 51 && this.state != 52 && this.state != 53
                && this.state != 101) {

            this.setHitBox(-10, -32, 20, 32);
        } else {

            this.setHitBox(-10, -20, 20, 20);
        }
    }

    /**
     * Behaviour for kind 16. It approaches, picks a high or low strike at random, pauses and
     * sometimes backs off. Death states are left to updateFighter.
     */
    public void updateDasher(int delta) {

        Sprite plr = this.game.actors[0];

        switch (this.state) {
            case 0: {

                this.facing = plr.posX < this.posX ? -1 : 1;
                this.stateTime += delta;

                // withinRange(plr, 30, 1) needs the player 0 to 29 px in front on the same row
                // (less than 1 px apart vertically).
                if (withinRange(plr, 30, 1)) {

                    // stateTime keeps counting while in range, so a strike starts once 400 ms have
                    // passed in this idle state.
                    if (this.stateTime > 400) {

                        if ((this.game.nextRandom() & 1) > 0) {

                            this.state = 0x29;
                            this.anim.initPath(419, false, false, 0x10000);
                        } else {

                            this.state = 0x33;
                            this.anim.initPath(438, false, false, 0x10000);
                        }
                    }
                } else {

                    this.state = 0x0B;
                    this.anim.initPath(487, true, false, 0x10000);
                }
            }
            break;

            case 11:
            case 12: {

                this.facing = plr.posX < this.posX ? -1 : 1;
                // State 11 walks toward the player at 10 units per ms. State 12 backs away at the
                // same speed for 800 ms.
                this.velX = this.state == 12 ? 10 * -this.facing : 10 * this.facing;

                this.stateTime += delta;

                if (this.stateTime > 800 && this.state == 12 ||
                        withinRange(plr, 30, 1) && this.state == 11) {

                    this.state = 0;
                    this.anim.initPath(477, true, false, 0x10000);

                    this.velX = 0;
                    this.stateTime = 0;
                }
            }
            break;

            case 22: {

                this.facing = plr.posX < this.posX ? -1 : 1;
                this.velX = 0;
                this.jumpTime += delta;

                if (currentHeight() < 0) {

                    this.height = 0;
                    this.jumpTime = 0;
                    this.baseHeight = 0;

                    this.state = 0;
                    this.anim.initPath(477, true, false, 0x10000);
                }
            }
            break;

            case 41: {

                // The hit lands only when the path is on point 1. The reach is 10 px wide and 5 px
                // tall, starting 12 px ahead and 27 px above the drawn feet. Moving to 42 makes it
                // one hit per strike.
                if (this.anim.pointIndex == 1 && inReach(plr, (this.posX >> 8) + 0xC * this.facing,
                        -0x1B + (this.posY - height >> 8), 10 * this.facing, 5)) {

                    plr.onHit(0x16, this);
                    this.state = 42;
                    this.stateTime = 0;
                }

                if (!this.anim.active) {

                    this.anim.initPath(477, true, false, 0x10000);
                    this.state = 42;
                    this.stateTime = 0;
                }
            }
            break;

            case 42: {

                this.stateTime += delta;
                if (this.stateTime > 400) {

                    // After a 400 ms pause, a coin flip picks between idling again and backing
                    // away.
                    if ((this.game.nextRandom() & 1) > 0) {

                        this.anim.initPath(477, true, false, 0x10000);
                        this.state = 0;
                    } else {

                        this.state = 12;
                        this.anim.initPath(487, true, false, 0x10000);
                    }
                }
            }
            break;

            case 51: {

                // Low strike: same reach as the high one but 16 px above the feet, with power
                // 0x10.
                if (this.anim.pointIndex == 1 && inReach(plr, (this.posX >> 8) + 0xC * this.facing,
                        -0x10 + (this.posY - height >> 8), 10 * this.facing, 5)) {

                    plr.onHit(0x10, this);

                    this.state = 42;
                    this.stateTime = 0;
                }

                if (!this.anim.active) {

                    // Rewinds the frozen path to point 0 so the next low strike starts from its
                    // first point.
                    this.anim.pointIndex = 0;
                    this.state = 42;
                    this.stateTime = 0;
                }
            }
            break;

            case 70: {

                untargetable = true;
                this.animId = 457;
                this.animLoop = false;
                this.state = 71;
                this.stateTime = 0;

                this.velX = this.facing * -4;
                // fromPeak with 0x2800 over 1200 ms starts the knockback at the current height, so
                // a grounded sprite falls below ground. State 71 clamps it back to 0.
                this.startJump(0x2800, 0x4B0, true);
            }
            break;

            case 71: {

                this.stateTime += delta;

                // jumpTime is only advanced while non-zero, so once landing clears it the arc
                // stays at baseHeight 0.
                if (this.jumpTime > 0) this.jumpTime += delta;

                if (currentHeight() < 0) {

                    this.height = 0;
                    this.jumpTime = 0;
                    this.baseHeight = 0;
                }

                if (this.stateTime > 500 && currentHeight() <= 0) {

                    this.untargetable = false;

                    this.animId = 477;
                    this.animLoop = false;
                    this.state = 0;
                }
            }
            break;

            default:
                break;
        }

        // Runs after the kind-specific switch so death states 60 to 62 set by onHit are handled
        // the same frame. A drop kind of 0 means no item.
        updateFighter(delta, 457, 0);
    }

    /**
     * Behaviour for kinds 17 and 22. Kind 17 fires a high shot and kind 22 a low one, each
     * followed by a random cooldown.
     */
    public void updateMelee(int delta) {

        Sprite plr = this.game.actors[0];

        switch (this.state) {
            case 0: {

                this.velX = 0;
                this.facing = plr.posX < this.posX ? -1 : 1;
                this.stateTime += delta;

                if (withinRange(plr, 80, 1)) {

                    // cooldown is the minimum idle time in ms before the next shot. It starts at
                    // 0, so the first shot can come on the first in-range frame.
                    if (this.stateTime > this.cooldown) {

                        this.velX = 0;

                        if (this.kind == 17) {

                            this.state = 0x29;
                            this.anim.initPath(514, false, false, 0x10000);
                        } else {

                            this.state = 0x33;
                            this.anim.initPath(533, false, false, 0x10000);
                        }

                        this.stateTime = 0;
                    }
                } else {

                    this.state = 11;
                    this.anim.initPath(572, true, false, 0x10000);
                }
            }
            break;

            case 11: {

                this.facing = plr.posX < this.posX ? -1 : 1;
                this.velX = 10 * this.facing;

                if (withinRange(plr, 80, 1)) {

                    this.velX = 0;
                    this.anim.initPath(562, true, false, 0x10000);
                    this.state = 0;
                }
            }
            break;

            case 41: {

                if (!this.anim.active) {

                    // The frame the path ends (stateTime still 0) spawns a kind 32 shot 20 px
                    // ahead and 26 px up. stateTime then becomes non-zero, so the next frame
                    // returns to idle with a cooldown of 3000 to 4023 ms.
                    if (this.stateTime == 0) {

                        this.velX = 0;
                        Game.spawnActorOf(this.game, 32, (this.posX >> 8) + 0x14 * this.facing,
                                (this.posY >> 8) - 0x1A);
                    } else {

                        this.anim.initPath(562, true, false, 0x10000);
                        this.cooldown = this.game.nextRandom() & 0x3FF;
                        this.cooldown += 3000;

                        this.stateTime = 0;
                        this.state = 0;
                    }

                    this.stateTime += delta;
                }
            }
            break;

            case 51: {

                if (!this.anim.active) {

                    if (this.stateTime == 0) {

                        this.velX = 0;
                        Game.spawnActorOf(this.game, 32, (this.posX >> 8) + 0x14 * this.facing,
                                (this.posY >> 8) - 0x10);
                    } else {

                        this.anim.initPath(562, true, false, 0x10000);
                        // For any int, the quotient lies within ±2000. After the sign flip and the
                        // 2000 added below, the cooldown falls between 2000 and 4000 ms.
                        this.cooldown = this.game.nextRandom() / 1073741;

                        if (this.cooldown < 0) this.cooldown *= -1;

                        this.cooldown += 2000;
                        this.state = 0;
                    }

                    this.stateTime += delta;
                }
            }
            break;

            case 70: {

                this.untargetable = true;
                this.animId = 0x228;
                this.animLoop = false;
                this.state = 71;
                this.stateTime = 0;

                this.velX = this.facing * -4;
                this.startJump(10240, 1200, true);
            }
            break;

            case 71: {

                this.stateTime += delta;
                if (this.jumpTime > 0) this.jumpTime += delta;

                if (currentHeight() < 0) {

                    this.height = 0;
                    this.jumpTime = 0;
                    this.baseHeight = 0;
                }

                if (this.stateTime > 500 && currentHeight() <= 0) {

                    this.untargetable = false;

                    this.animId = 562;
                    this.animLoop = false;
                    this.state = 0;
                }
            }
            break;

            default:
                break;
        }

        // Kind 133 is dropped on death, except on level 2 (see updateFighter).
        updateFighter(delta, 0x228, 0x85);

        if (this.state != 31 && this.state != 50 && this.state != 51
                && this.state != 52 && this.state != 53) {

            this.setHitBox(-10, -32, 20, 32);
        } else {

            this.setHitBox(-10, -20, 20, 20);
        }
    }

    /**
     * Behaviour for kind 18. It approaches, winds up a frozen strike path for 1000 ms and then
     * strikes. On level 2 it acts as a boss that calls in kind 17 helpers.
     */
    public void updateHover(int delta) {

        Sprite plr = this.game.actors[0];

        switch (this.state) {
            case 0: {

                this.facing = plr.posX < this.posX ? -1 : 1;

                if (withinRange(plr, 40, 1)) {

                    // The strike path is loaded frozen. State 40 unfreezes it after 1000 ms.
                    this.state = 0x28;
                    this.anim.initPath(599, false, false, 0x10000);
                    this.anim.active = false;
                } else {

                    this.state = 11;
                    this.anim.initPath(671, true, false, 0x10000);
                }

                this.stateTime = 0;
            }
            break;

            case 11:
            case 12: {

                this.facing = plr.posX < this.posX ? -1 : 1;
                this.velX = this.state == 12 ? 10 * -this.facing : 10 * this.facing;

                this.stateTime += delta;

                if (this.stateTime > 800 && this.state == 12 ||
                        withinRange(plr, 40, 1) && this.state == 11) {

                    this.state = 0;
                    this.anim.initPath(660, true, false, 0x10000);
                    this.velX = 0;
                }

                // Only on level 2 and only near either edge (outside 32 to 160 px) is a helper
                // considered.
                if (this.posX >= 0x2000 && this.posX <= 0xA000 || this.game.level != 2) break;

                int droneCount = 0;

                for (int i = 1; i < 12; i++) {

                    if (this.game.actors[i].kind == 17) droneCount++;
                }

                // A kind 17 is added 192 px ahead only when none is among slots 1 to 11, so at
                // most one is brought in at a time this way.
                if (droneCount == 0) {
                    Game.spawnActorOf(this.game, 17, (this.posX >> 8) + 0xC0 * this.facing, this.posY >> 8);
                }
            }
            break;

            case 22: {

                this.facing = plr.posX < this.posX ? -1 : 1;
                this.velX = 0;
                this.jumpTime += delta;

                if (currentHeight() < 0) {

                    this.height = 0;
                    this.jumpTime = 0;
                    this.baseHeight = 0;

                    this.state = 0;
                    this.anim.initPath(619, true, false, 0x10000);
                    this.anim.active = false;

                    // On level 2, landing from the drop-in shows message 10 and advances the stage
                    // once.
                    if (this.game.level == 2 && this.game.stage == 0) {

                        this.game.messageId = 10;
                        this.game.state = 19;
                        this.game.stage += 1;

                        this.state = 0;
                    }
                }
            }
            break;

            case 40: {

                this.stateTime += delta;
                if (this.stateTime > 1000) {

                    this.state = 0x29;
                    this.anim.active = true;
                }
            }
            break;

            case 41: {

                // Reach is 23 px wide and 6 px tall, starting 15 px ahead. Power is 0x16 high and
                // 0x10 low.
                if (this.anim.pointIndex == 1 && inReach(plr, (this.posX >> 8) + 0xF * this.facing,
                        -0x1B + (this.posY - height >> 8), 0x17 * this.facing, 6)) {

                    plr.onHit(0x16, this);

                    this.state = 42;
                    this.stateTime = 0;
                }

                if (!this.anim.active) {

                    this.anim.initPath(660, true, false, 0x10000);
                    this.state = 42;
                    this.stateTime = 0;
                }
            }
            break;

            case 42: {

                this.stateTime += delta;
                if (this.stateTime > 400) {

                    this.state = 12;
                    this.anim.initPath(671, true, false, 0x10000);
                }
            }
            break;

            case 50: {

                this.stateTime += delta;
                if (this.stateTime > 1000) {

                    this.state = 51;
                    this.anim.active = true;
                }
            }
            break;

            case 51: {

                if (this.anim.pointIndex == 1 && inReach(plr, (this.posX >> 8) + 0xF * this.facing,
                        -0x10 + (this.posY - height >> 8), 0x17 * this.facing, 6)) {

                    plr.onHit(0x10, this);

                    this.state = 42;
                    this.stateTime = 0;
                }

                if (!this.anim.active) {

                    this.anim.pointIndex = 0;
                    this.state = 42;
                    this.stateTime = 0;
                }
            }
            break;

            case 70: {

                this.untargetable = true;
                this.animId = 639;
                this.animLoop = false;
                this.state = 71;
                this.stateTime = 0;

                this.velX = this.facing * -4;
                this.startJump(0x2800, 0x4B0, true);
            }
            break;

            case 71: {

                this.stateTime += delta;

                if (this.jumpTime > 0) this.jumpTime += delta;

                if (currentHeight() < 0) {

                    this.height = 0;
                    this.jumpTime = 0;
                    this.baseHeight = 0;
                }

                // Recovery leads into the frozen low wind-up (state 50) rather than idle, so a
                // hurt kind 18 strikes back low after 1000 ms.
                if (this.stateTime > 500 && currentHeight() <= 0) {

                    this.untargetable = false;
                    this.velX = 0;

                    this.state = 50;
                    this.anim.initPath(619, false, false, 0x10000);
                    this.anim.active = false;
                }
            }
            break;

            default:
                break;
        }

        updateFighter(delta, 639, 0x83);

        if (this.state != 31 && this.state != 50 && this.state != 51
                && this.state != 52 && this.state != 53) {

            this.setHitBox(-10, -32, 20, 32);
        } else {

            this.setHitBox(-10, -20, 20, 20);
        }
    }

    /**
     * Behaviour for kind 19. It paces, backs away, and from 60 to 80 px either dashes while
     * shedding kind 138 or jump-attacks. It reacts to hits with a retreating run.
     */
    public void updateWalker(int delta) {

        Sprite plr = this.game.actors[0];

        switch (this.state) {
            case 0: {

                this.facing = plr.posX < this.posX ? -1 : 1;

                // A coin flip picks backing off (12) or pacing forward (11). Only the forward
                // branch resets stateTime.
                if ((this.game.nextRandom() & 1) > 0) {
                    this.state = 12;
                    this.anim.initPath(805, true, false, 0x10000);
                } else {
                    this.state = 11;
                    this.anim.initPath(805, true, false, 0x10000);
                    this.stateTime = 0;
                }
            }
            break;

            case 11: {

                this.velX = this.facing * 10;
                this.stateTime += delta;

                if (this.stateTime > 500) this.state = 0;
                if (withinRange(plr, 60, 1)) this.state = 12;
            }
            break;

            case 12: {

                this.velX = -this.facing * 10;
                this.stateTime += delta;

                // Attacks only when the player is 60 to 79 px in front, which is the band left as
                // it backs away.
                if (!withinRange(plr, 60, 1) && withinRange(plr, 80, 1)) {

                    // attackIndex cycles 0 to 3, so one dash in four follows the jump attack three
                    // times. Example: indices 0, 1, 2, 3 give dash, jump, jump, jump.
                    if (this.attackIndex == 0) {

                        this.state = 51;
                        // * binds before <<, so this is 20 units per ms in the facing direction.
                        this.velX = 10 * this.facing << 1;
                        this.anim.initPath(720, false, false, 0x10000);
                        this.stateTime = 0;
                    } else {

                        this.state = 41;
                        this.velX = 10 * this.facing << 1;
                        this.startJump(0x1400, 0x4B0, false);
                        this.anim.initPath(701, false, false, 0x10000);
                    }

                    this.attackIndex++;
                    if (this.attackIndex > 3) this.attackIndex = 0;
                }

                if (!withinRange(plr, 80, 1) && this.stateTime > 500) {

                    this.state = 11;
                    this.stateTime = 0;
                }
            }
            break;

            case 22: {

                this.facing = plr.posX < this.posX ? -1 : 1;
                this.velX = 0;
                this.jumpTime += delta;

                if (currentHeight() < 0) {

                    this.height = 0;
                    this.jumpTime = 0;
                    this.baseHeight = 0;

                    this.state = 0;
                    this.anim.initPath(769, true, false, 0x10000);

                    // On level 6, landing from the drop-in shows message 1 and parks this sprite
                    // in state 113 until the next stage.
                    if (this.game.level == 6 && this.game.stage == 0) {
                        this.game.messageId = 1;
                        this.game.state = 19;
                        this.game.stage += 1;

                        this.state = 113;
                    }
                }
            }
            break;

            case 41: {

                this.jumpTime += delta;

                if (inReach(plr, (this.posX >> 8) + 0xA * this.facing,
                        -17 + (this.posY - height >> 8), 0xD * this.facing, 10)) {

                    plr.onHit(0x16, this);
                }

                if (currentHeight() < 0) {

                    this.height = 0;
                    this.jumpTime = 0;
                    this.baseHeight = 0;
                    this.stateTime = 0;
                    this.velX = 0;

                    this.state = 42;
                    this.anim.initPath(739, true, false, 0x10000);
                }
            }
            break;

            case 42: {

                this.stateTime += delta;
                if (this.stateTime > 200) {

                    this.velX = 0;
                    this.state = 0;
                    this.anim.initPath(769, true, false, 0x10000);
                }
            }
            break;

            case 51: {

                this.stateTime += delta;

                if (inReach(plr, (this.posX >> 8) + 0xD * this.facing,
                        -10 + (this.posY - height >> 8), 0xD * this.facing, 10)) {

                    plr.onHit(0x16, this);
                }

                // cooldown is a latch here. A kind 138 is spawned once in the second half of each
                // 250 ms cycle, and the first half re-arms it. Example: stateTime 130 spawns, 260
                // re-arms, 380 spawns again.
                if (this.stateTime % 0xFA > 0x7D && this.cooldown == -1) {

                    Game.spawnActorOf(this.game, 138, this.posX >> 8, (this.posY >> 8) - 2);
                    this.cooldown = 1;
                }

                if (this.stateTime % 0xFA < 0x7D) this.cooldown = -1;
                if (this.stateTime > 1200) {

                    // After 1200 ms it turns away from the player and runs. Near x 39 px (10000
                    // units) or 153 px (39152 units) the direction is forced toward the middle.
                    this.facing = plr.posX < this.posX ? 1 : -1;
                    if (this.posX < 10000) this.facing = 1;
                    if (this.posX > 39152) this.facing = -1;

                    this.state = 0x79;
                    this.velX = 10 * this.facing << 1;

                    this.anim.initPath(805, false, false, 0x10000);
                    this.stateTime = 0;
                }
            }
            break;

            case 70: {

                this.untargetable = true;
                this.animId = 749;
                this.animLoop = false;
                this.state = 71;
                this.stateTime = 0;

                this.velX = this.facing * -4;
                this.startJump(0x2800, 0x4B0, true);
            }
            break;

            case 71: {

                this.stateTime += delta;
                if (this.jumpTime > 0) this.jumpTime += delta;

                if (currentHeight() < 0) {

                    this.height = 0;
                    this.jumpTime = 0;
                    this.baseHeight = 0;
                }

                // After recovery it stays untargetable through the 500 ms run in state 0x7A, which
                // clears it at the end.
                if (this.stateTime > 500 && currentHeight() <= 0) {

                    this.untargetable = true;
                    this.facing = plr.posX < this.posX ? 1 : -1;

                    this.state = 0x7A;
                    this.velX = 10 * this.facing << 1;

                    this.anim.initPath(805, false, false, 0x10000);
                    this.stateTime = 0;
                }
            }
            break;

            case 0x71: {

                // Waits in state 113 until the game reaches stage 1 on level 6, then shows message
                // 2 and resumes.
                if (this.game.level == 6 && this.game.stage == 1) {

                    this.game.messageId = 2;
                    this.game.state = 19;
                    this.game.stage += 1;

                    this.state = 0;
                }
            }
            break;

            case 0x78: {

                this.untargetable = false;
                this.velX = 0;
                this.stateTime += delta;

                if (this.stateTime > 2400) {

                    this.stateTime = 0;
                    this.state = 0;
                    this.anim.initPath(769, true, false, 0x10000);
                }
            }
            break;

            case 0x79: {

                this.stateTime += delta;
                if (this.stateTime > 500) {

                    this.stateTime = 0;
                    this.velX = 0;
                    this.state = 0x78;
                    this.anim.initPath(769, true, false, 0x10000);
                }
            }
            break;

            case 0x7A: {

                this.stateTime += delta;
                if (this.stateTime > 500) {

                    this.stateTime = 0;
                    this.velX = 0;
                    this.state = 0;
                    this.anim.initPath(769, true, false, 0x10000);

                    this.untargetable = false;
                }
            }
            break;

            default:
                break;
        }

        updateFighter(delta, 749, 0);

        if (this.state != 31 && this.state != 50 && this.state != 51
                && this.state != 52 && this.state != 53) {

            this.setHitBox(-10, -32, 20, 32);
        } else {

            this.setHitBox(-10, -20, 20, 20);
        }
    }

    /**
     * Behaviour for kind 20. It walks slowly, charges while shedding kind 138 hazards, and every
     * fourth approach spins. The spin pulls the player in and is immune to hits.
     */
    public void updateDropper(int delta) {

        Sprite plr = this.game.actors[0];

        switch (this.state) {
            case 0: {

                this.facing = plr.posX < this.posX ? -1 : 1;

                if (withinRange(plr, 80, 1)) {

                    // attackIndex values 0 to 2 pick the charge wind-up (40) and 3 picks the spin
                    // wind-up (50). The reset at 4 makes the cycle four long.
                    if (this.attackIndex > 2) this.state = 50;
                    else this.state = 0x28;

                    this.attackIndex += 1;
                    if (this.attackIndex > 3) this.attackIndex = 0;

                    this.anim.initPath(832, false, false, 0x10000);
                    this.anim.active = false;

                    this.stateTime = 0;
                } else {

                    this.state = 11;
                    this.anim.initPath(891, true, false, 0x10000);
                }
            }
            break;

            case 11: {

                this.facing = plr.posX < this.posX ? -1 : 1;
                this.velX = this.facing * 4;

                if (withinRange(plr, 80, 1)) {

                    this.velX = 0;
                    this.anim.initPath(861, true, false, 0x10000);
                    this.state = 0;

                    // First contact at stage 0 shows message 6 and waits in state 113 for stage 1.
                    if (this.game.stage == 0) {

                        this.game.messageId = 6;
                        this.game.state = 19;
                        this.game.stage += 1;

                        this.state = 113;
                    }
                }
            }
            break;

            case 40: {

                this.stateTime += delta;
                if (this.stateTime > 1000) {

                    this.anim.pointIndex = 1;

                    this.state = 0x29;
                    // The charge runs at 20 units per ms for 600 ms, spawning one kind 138 per 250
                    // ms cycle through the cooldown latch.
                    this.velX = this.facing * 10 * 2;
                    this.stateTime = 0;
                }
            }
            break;

            case 41: {

                this.stateTime += delta;

                if (this.stateTime % 0xFA > 0x7D && this.cooldown == -1) {

                    Game.spawnActorOf(this.game, 138, this.posX >> 8, (this.posY >> 8) - 2);
                    this.cooldown = 1;
                }

                if (this.stateTime % 0xFA < 0x7D) this.cooldown = -1;

                if (inReach(plr, (this.posX >> 8) + 0xF * this.facing,
                        -0x1B + (this.posY - height >> 8), 0x17 * this.facing, 6)) {

                    plr.onHit(0x16, this);
                }

                if (this.stateTime > 600) {

                    this.velX = 0;
                    this.anim.initPath(861, true, false, 0x10000);
                    this.state = 42;
                    this.stateTime = 0;
                }
            }
            break;

            case 42: {

                this.stateTime += delta;
                if (this.stateTime > 2000) {

                    this.velX = 0;
                    this.anim.initPath(861, true, false, 0x10000);
                    this.state = 0;
                }
            }
            break;

            case 50: {

                this.untargetable = true;
                this.stateTime += delta;

                if (this.stateTime > 1000) {

                    this.anim.pointIndex = 1;
                    this.state = 0x33;
                    this.anim.initPath(871, true, false, 0x10000);
                    this.stateTime = 0;
                    this.cooldown = -1;
                }
            }
            break;

            case 51: {

                this.stateTime += delta;
                // facing flips every frame, so the reach box below and the drawn sprite alternate
                // sides.
                this.facing *= -1;

                int dropDir = plr.posX < this.posX ? 1 : -1;

                // After the first second, a player no higher than 0x1000 units (16 px) who is
                // targetable is dragged toward this sprite at 10 units per ms.
                if (plr.height <= 0x1000 && this.stateTime > 1000 && !plr.untargetable) {
                    plr.posX += dropDir * 10 * delta;
                }

                // Hazards alternate each half cycle: one at the player's x, then one 140 px from
                // this sprite on the side away from the player.
                if (this.stateTime % 0xFA > 0x7D && this.cooldown == -1) {

                    Game.spawnActorOf(this.game, 138, plr.posX >> 8, (this.posY >> 8) - 2);
                    this.cooldown = 1;
                }

                if (this.stateTime % 0xFA < 0x7D && this.cooldown == 1) {

                    Game.spawnActorOf(this.game, 138, (this.posX >> 8) + 0x8C * -dropDir,
                            (this.posY >> 8) - 2);
                    this.cooldown = -1;
                }

                if (inReach(plr, (this.posX >> 8), -0x1B + (this.posY - height >> 8), 0x1A * this.facing, 0x14)) {

                    plr.onHit(0x16, this);
                }

                if (this.stateTime > 4000) {

                    this.untargetable = false;
                    this.velX = 0;
                    this.anim.initPath(861, true, false, 0x10000);
                    this.state = 42;
                    this.stateTime = 0;
                }
            }
            break;

            case 70: {

                this.animId = 851;
                this.animLoop = false;
                this.state = 0x47;
                this.stateTime = 0;

                this.velX = this.facing * -4;
                this.startJump(10240, 1200, true);
            }
            break;

            case 0x47: {

                // Set every frame here because state 70 of this kind does not set it.
                this.untargetable = true;
                this.stateTime += delta;
                if (this.jumpTime > 0) this.jumpTime += delta;

                if (currentHeight() < 0) {

                    this.height = 0;
                    this.jumpTime = 0;
                    this.baseHeight = 0;
                }

                // Recovery leads straight into the spin wind-up with attackIndex reset.
                if (this.stateTime > 500 && currentHeight() <= 0) {

                    this.state = 50;
                    this.anim.initPath(832, false, false, 0x10000);
                    this.anim.active = false;
                    this.attackIndex = 0;
                    this.velX = 0;
                }
            }
            break;

            case 0x71: {

                if (this.game.stage == 1) {

                    this.game.messageId = 7;
                    this.game.state = 19;
                    this.game.stage += 1;

                    this.state = 0;
                }
            }
            break;

            default:
                break;
        }

        updateFighter(delta, 851, 0);
    }

    /**
     * Behaviour for kind 23. It picks from throwing, ground-pound, leaping and summoning attacks,
     * drives the camera shake through cameraOffset, and scripts the level 4 and level 10 scenes.
     * Death and the level exit are handled inside it.
     */
    public void updateBoss(int delta) {

        Sprite plr = this.game.actors[0];

        switch (this.state) {
            case 0: {

                this.facing = plr.posX < this.posX ? -1 : 1;
                this.stateTime += delta;

                // In drain mode, with no kind 16 or 18 left in slots 1 to 11, it enters the
                // summoning state. return skips the rest of this frame's idle logic.
                if (this.game.energyDrain) {

                    boolean hasEnemies = false;

                    for (int i = 1; i < 12; i++) {

                        if (this.game.actors[i].kind == 16
                                || this.game.actors[i].kind == 18) {

                            hasEnemies = true;
                        }
                    }

                    if (!hasEnemies) {
                        this.velX = 0;
                        this.state = 0x70;
                        this.stateTime = 0;
                        return;
                    }
                }

                if (withinRange(plr, 64, 1)) {

                    // Inside 34 px it always backs off. From 34 to 63 px a coin flip picks between
                    // backing off and attacking.
                    if (withinRange(plr, 34, 1) || (this.game.nextRandom() & 1) > 0) {

                        this.state = 12;
                        this.animId = 1004;
                        this.animLoop = true;
                    } else {

                        this.velX = 0;

                        // attackIndex 0 to 2 throws, 3 to 5 pound the ground, and 6 to 8 leap. At
                        // 9 it summons a kind 25 when at most one exists, otherwise it pounds.
                        switch (this.attackIndex) {
                            case 0:
                            case 1:
                            case 2:
                                this.state = 0x29;
                                this.animId = 918;
                                this.animLoop = false;
                                break;

                            case 3:
                            case 4:
                            case 5:
                                this.state = 50;
                                this.animId = 982;
                                this.animLoop = false;
                                break;

                            case 6:
                            case 7:
                            case 8:
                                this.state = 20;
                                this.animId = 960;
                                this.animLoop = true;
                                break;

                            case 9:
                                int droneCount = 0;

                                for (int i = 1; i < 12; i++) {

                                    if (this.game.actors[i].kind == 25) droneCount++;
                                }

                                this.state = droneCount > 1 ? 50 : 0x6E;
                                this.animId = 982;
                                this.animLoop = false;
                                break;

                            default:
                                break;
                        }

                        this.attackIndex += 1;
                        // On level 4 the cycle resets at 5, so only throws and ground-pounds occur
                        // there. Elsewhere it runs 0 to 9.
                        if (this.attackIndex == 5 && this.game.level == 4
                                || this.attackIndex > 9) {

                            this.attackIndex = 0;
                        }

                        this.stateTime = 0;
                    }
                } else {

                    this.state = 11;
                    this.animId = 1004;
                    this.animLoop = true;
                }
            }
            break;

            case 11:
            case 12: {

                this.facing = plr.posX < this.posX ? -1 : 1;
                this.velX = this.state == 12 ? 4 * -this.facing : 4 * this.facing;

                this.stateTime += delta;
                if (this.stateTime > 500) this.state = 0;

                // break keeps walking only while the player is within 104 px in front and the
                // sprite is not near an edge (left of 32 px, or right of 224 px on level 10).
                // Otherwise it leaps.
                if (withinRange(plr, 104, 1) && this.posX >= 0x2000
                        && (this.posX <= 0xE000 || this.game.level != 10)) {

                    break;
                }

                this.state = 20;
                this.untargetable = true;
                this.animId = 960;
                this.animLoop = true;
            }
            break;

            case 20: {

                this.velX = this.facing * 4 * 4;
                // Leaps 0x5000 units (80 px) high over 1200 ms at 16 units per ms toward its
                // facing.
                this.startJump(0x5000, 0x4B0, false);

                this.animId = 982;
                this.animLoop = true;
                this.state = 21;

                // At stage 0 the player is frozen in state 1 for the scene that follows the
                // landing.
                if (this.game.stage == 0) {
                    plr.state = 1;
                    plr.velX = 0;
                    plr.animId = 1340;
                    plr.animLoop = false;
                }
            }
            break;

            case 21: {

                this.jumpTime += delta;

                // Contact hurts only after the first 600 ms of the leap. power is the player's
                // feet minus this sprite's drawn feet in px, less 8, so the hit spark appears near
                // the contact height.
                if (overlaps(plr) && this.jumpTime > 600) {
                    plr.onHit(((plr.posY - this.posY + this.height) >> 8) - 8, this);
                }

                if (currentHeight() < 0) {

                    this.height = 0;
                    this.jumpTime = 0;
                    this.baseHeight = 0;
                    this.stateTime = 0;
                    this.velX = 0;

                    this.state = 0x16;
                    this.anim.initPath(950, true, false, 0x10000);

                    this.untargetable = false;
                    // cameraOffset 4 starts the landing shake that state 0x16 plays out.
                    this.game.cameraOffset = 4;
                }
            }
            break;

            case 22: {

                // For 300 ms the sign of cameraOffset flips every frame, then it settles at 0.
                if (this.stateTime < 300) {
                    this.game.cameraOffset *= -1;
                } else {
                    this.game.cameraOffset = 0;
                }

                if (this.stateTime > 600) {

                    this.stateTime = 0;
                    this.state = 0;
                    this.animId = 993;
                    this.animLoop = true;

                    // The first landing on level 4 or 10 at stage 0 shows a message and parks in
                    // state 113.
                    if (this.game.level == 4 && this.game.stage == 0) {

                        this.game.messageId = 3;
                        this.game.state = 19;
                        this.game.stage += 1;

                        this.state = 113;
                    }

                    if (this.game.level == 10 && this.game.stage == 0) {

                        this.game.messageId = 12;
                        this.game.state = 19;
                        this.game.stage += 1;

                        this.state = 113;
                    }
                }

                this.stateTime += delta;
            }
            break;

            case 41: {

                // The throw happens on path point 2. The frame stateTime is 0 spawns a kind 33 42
                // px ahead and 30 px up. It returns to idle after 500 ms more.
                if (this.anim.pointIndex == 2) {

                    if (this.stateTime == 0) {

                        this.velX = 0;
                        Game.spawnActorOf(this.game, 33, (this.posX >> 8) + 0x2A * this.facing,
                                (this.posY >> 8) - 0x1E);
                    } else if (this.stateTime > 500) {

                        this.animId = 993;
                        this.animLoop = true;

                        this.cooldown = this.game.nextRandom() / 1073741;

                        if (this.cooldown < 0) this.cooldown *= -1;

                        this.cooldown += 700;
                        this.stateTime = 0;
                        this.state = 0;
                    }

                    this.stateTime += delta;
                }
            }
            break;

            case 42: {

                this.stateTime += delta;

                if (this.stateTime > 1000) {

                    this.velX = 0;

                    this.animId = 993;
                    this.animLoop = true;
                    this.state = 0;
                }
            }
            break;

            case 0x32: {

                this.stateTime += delta;

                if (this.stateTime > 700) {

                    this.state = 0x33;
                    this.animId = 950;
                    this.animLoop = false;
                    this.game.cameraOffset = 4;
                    this.stateTime = 0;
                }
            }
            break;

            case 0x33: {

                // The first frame spawns a kind 34 beam at the player's x and starts the shake.
                // The pound lasts 3500 ms.
                if (this.stateTime == 0) {

                    this.velX = 0;
                    Game.spawnActorOf(this.game, 34, plr.posX >> 8, this.posY >> 8);
                    this.game.cameraOffset *= -1;
                } else {

                    if (this.stateTime < 300) {
                        this.game.cameraOffset *= -1;
                    } else {
                        this.game.cameraOffset = 0;
                    }

                    if (this.stateTime > 3500) {

                        this.animId = 993;
                        this.animLoop = true;

                        this.cooldown = this.game.nextRandom() / 1073741;

                        if (this.cooldown < 0) this.cooldown *= -1;

                        this.cooldown += 700;
                        this.stateTime = 0;
                        this.state = 0;
                    }
                }

                this.stateTime += delta;
            }
            break;

            case 0x3C: {

                this.game.cameraOffset = 0;

                // Defeat clears kind 34 beams and sends every kind 16 and 25 into death state 60.
                for (int i = 1; i < 12; i++) {

                    if (this.game.actors[i].kind == 34) this.game.actors[i].kind = 0;

                    if (this.game.actors[i].kind == 16
                            || this.game.actors[i].kind == 25) {

                        this.game.actors[i].state = 60;
                    }
                }

                this.untargetable = true;
                this.animId = 971;
                this.animLoop = false;

                this.state = 0x3D;
                this.stateTime = 0;
                this.velX = this.facing * -4;

                this.startJump(0x1400, 0x258, false);
                this.game.playEffect(2);
            }
            break;

            case 0x3D: {

                this.game.bossLocked = false;
                this.jumpTime += delta;

                // Once the fall passes ground level, 1000 ms later the level ends. The game state
                // becomes 18, level increases, the player takes the exit leap (state 94) and this
                // slot is freed.
                if (currentHeight() < 0) {

                    this.velY = 0;
                    this.stateTime += delta;

                    if (this.stateTime > 1000) {

                        this.game.state = 18;
                        this.game.level += 1;

                        this.game.stateTimer = 0;
                        this.game.inputPending = true;

                        plr.state = 94;
                        this.game.hudVisible = false;
                        this.kind = 0;
                    }
                }
            }
            break;

            case 0x46: {

                this.game.cameraOffset = 0;

                for (int i = 1; i < 12; i++) {

                    if (this.game.actors[i].kind == 34)
                        this.game.actors[i].kind = 0;
                }

                this.untargetable = true;
                this.animId = 971;
                this.animLoop = false;
                this.state = 0x47;
                this.stateTime = 0;

                this.velX = this.facing * -4;
                this.startJump(0x2800, 0x4B0, true);
            }
            break;

            case 0x47: {

                this.stateTime += delta;
                if (this.jumpTime > 0) this.jumpTime += delta;

                if (currentHeight() < 0) {

                    this.height = 0;
                    this.jumpTime = 0;
                    this.baseHeight = 0;
                }

                // After recovery it leaps away through state 0x79. untargetable ends up true for
                // that leap.
                if (this.stateTime > 500 && currentHeight() <= 0) {

                    this.untargetable = false;

                    this.state = 0x79;
                    this.untargetable = true;

                    this.animId = 960;
                    this.animLoop = true;
                }
            }
            break;

            case 0x6E: {

                // The first frame shows a kind 138 effect 64 px above. After 500 ms state 0x6F
                // adds a kind 25.
                if (this.stateTime == 0) {
                    Game.spawnActorOf(this.game, 138, this.posX >> 8, (this.posY >> 8) - 0x40);
                }

                this.stateTime += delta;
                if (this.stateTime > 500) {

                    this.animId = 993;
                    this.animLoop = true;
                    this.stateTime = 0;
                    this.state = 0x6F;
                }
            }
            break;

            case 0x6F: {

                if (this.stateTime == 0) {
                    Game.spawnActorOf(this.game, 25, this.posX >> 8, this.posY >> 8);
                }

                this.stateTime += delta;
                if (this.stateTime > 500) {

                    this.cooldown = this.game.nextRandom() / 1073741;
                    if (this.cooldown < 0) this.cooldown *= -1;

                    this.cooldown += 700;
                    this.stateTime = 0;
                    this.state = 0;
                }
            }
            break;

            case 0x70: {

                // Each 800 ms cycle spends its second half in the summon pose. cooldown latches
                // one kind 16 per cycle, placed 72 px from the player toward this sprite's facing.
                // The phase ends after 3200 ms, so at most four appear.
                if (this.stateTime % 0x320 > 0x190) {

                    this.animId = 982;
                    this.animLoop = true;

                    if (this.cooldown > -1) {
                        Game.spawnActorOf(this.game, 16, (plr.posX >> 8) + this.facing * 0x48,
                                this.posY >> 8);

                        this.cooldown = -1;
                    }
                } else {

                    this.animId = 993;
                    this.animLoop = true;

                    if (this.cooldown < 0) this.cooldown = 1;
                }

                if (this.stateTime > 0xC80) {

                    this.state = 0;
                    this.animId = 993;
                    this.animLoop = true;
                }

                this.stateTime += delta;
            }
            break;

            case 0x71: {

                // The stage checks run from 3 down to 1, so a block that increments stage cannot
                // also trigger the next block in the same frame.
                if (this.game.level == 4 && this.game.stage == 3) {

                    this.stateTime += delta;

                    // The level 4 outro: after 2900 ms the player walks off, and after 3500 ms the
                    // game advances to the next level.
                    if (this.stateTime > 2900) {

                        plr.state = 1;
                        plr.facing = -this.facing;
                        plr.velX = 8 * plr.facing;

                        plr.animId = 1407;
                        plr.animLoop = true;
                    }

                    if (this.stateTime > 3500) {

                        this.game.state = 18;
                        this.game.stateTimer = 0;

                        this.game.level += 1;
                        this.game.levelIndex = -1;
                        this.game.inputPending = true;

                        plr.state = 94;
                        this.game.hudVisible = false;
                    }
                }

                if (this.game.level == 4 && this.game.stage == 2) {

                    this.game.messageId = 5;
                    this.game.state = 19;
                    this.game.stage += 1;

                    this.animId = 1004;
                    this.animLoop = true;
                    this.velX = this.facing * -4 * 2;

                    this.stateTime = 0;
                }

                if (this.game.level == 4 && this.game.stage == 1) {

                    this.game.messageId = 4;
                    this.game.state = 19;
                    this.game.stage += 1;

                    this.state = 0;
                    plr.state = 0;

                    this.animId = 1004;
                    this.animLoop = true;
                }

                if (this.game.level == 10 && this.game.stage == 1) {

                    this.game.messageId = 13;
                    this.game.state = 19;
                    this.game.stage += 1;

                    plr.state = 0;
                    this.state = 0;
                }
            }
            break;

            case 0x79: {

                // Faces the player, flipped near either edge. The leap velocity is opposite to
                // facing, so it normally jumps away from the player.
                this.facing = this.posX < plr.posX ? 1 : -1;
                if (this.posX < 0x2000 || this.posX > 0xB000) this.facing *= -1;

                this.velX = -this.facing * 4 * 4;
                this.startJump(0x5000, 0x4B0, false);

                this.animId = 982;
                this.animLoop = true;
                this.state = 21;
            }
            break;

            default:
                break;
        }
    }

    /**
     * Behaviour for kinds 24 and 25. They swoop down toward the player from their hanging height,
     * hurting once per swoop. Kind 24 rests between swoops and kind 25 repeats at once.
     */
    public void updateRunner(int delta) {

        Sprite plr = this.game.actors[0];

        switch (this.state) {
            case 0: {

                this.facing = plr.posX < this.posX ? -1 : 1;
                this.anim.initPath(1048, true, false, 0x10000);
                this.state = 0x28;

                if (plr.posX < this.posX) this.velX = -8;
                else this.velX = 8;

                // A kind 24 close to the player (within 50 px in front and 50 px vertically)
                // swoops in 2400 ms instead of 3600. The dip is 0x1E00 units, bringing height down
                // to 0x2200 (34 px).
                if (withinRange(plr, 50, 50) && this.kind == 24) {
                    this.startJump(0x1E00, 0x960, false);
                } else {
                    this.startJump(0x1E00, 0xE10, false);
                }
            }
            break;

            case 0x28:
            case 0x29: {

                // Damage happens once per swoop: state 0x29 marks the hit.
                if (overlaps(plr) && this.state == 0x28) {
                    plr.onHit(((plr.posY - this.posY + this.height) >> 8) - 8, this);
                    this.state = 0x29;
                }

                this.jumpTime += delta;

                // The arc back below zero ends the swoop. With jumpTime cleared, currentHeight
                // returns 0, so updatePhysics restores the hanging height 0x4000.
                if (currentHeight() < 0) {

                    this.jumpTime = 0;
                    this.baseHeight = 0;
                    this.stateTime = 0;
                    this.velX = 0;

                    this.state = 0x2A;
                    if (this.kind == 25) this.state = 0;
                }
            }
            break;

            case 0x2A: {

                if (this.stateTime == 0) {
                    this.anim.initPath(0x40A, true, false, 0x10000);
                }

                this.stateTime += delta;
                if (this.stateTime > 2000) {

                    this.velX = 0;
                    this.state = 0;
                }
            }
            break;

            case 0x3C: {

                this.untargetable = true;

                this.anim.initPath(1048, false, false, 0x10000);
                // Becoming kind 16 hands the death fall to updateDasher, whose updateFighter plays
                // states 61 and 62. kind changes before startJump so baseHeight takes the current
                // height instead of 0.
                this.kind = 0x10;

                this.startJump(0x1400, 0x258, false);
                this.state = 0x3D;
            }
            break;

            default:
                break;
        }
    }

    public void updateFading(int delta) {

        // Lifetime ends after 400 ms or when a non-looping path finishes. Zeroing the position and
        // kind frees the slot.
        if (this.stateTime > 400 || !this.anim.active) {

            this.velX = 0;
            this.velY = 0;

            this.posX = 0;
            this.posY = 0;

            this.kind = 0;
        }

        this.stateTime += delta;
    }

    public void updateSwinger(int delta) {

        Sprite plr = this.game.actors[0];
        // Moves 12 units per ms along facing. On contact it hurts the player and removes itself.
        // Otherwise it expires after 3000 ms.
        this.velX = this.facing * 12;

        if (overlaps(plr)) {

            plr.onHit(((plr.posY - this.posY + this.height) >> 8) - 8, this);
            this.kind = 0;
        }

        if (this.stateTime > 3000) this.kind = 0;
        this.stateTime += delta;
    }

    public void updateHopper(int delta) {

        Sprite plr = this.game.actors[0];
        // Same as updateSwinger but slower, at 8 units per ms.
        this.velX = this.facing * 8;

        if (overlaps(plr)) {

            plr.onHit(((plr.posY - this.posY + this.height) >> 8) - 8, this);
            this.kind = 0;
        }

        if (this.stateTime > 3000) this.kind = 0;
        this.stateTime += delta;
    }

    public void updateBeam(int delta) {

        Sprite plr = this.game.actors[0];

        switch (this.state) {
            case 0: {

                // Rises one unit per ms while showing frame 0. After 500 ms the beam turns live.
                this.height += delta;
                this.anim.pointIndex = 0;

                if (this.stateTime > 500) {

                    this.velY = 0;
                    this.stateTime = 0;
                    this.state = 41;
                }
            }
            break;

            case 41:
            case 52: {

                this.anim.pointIndex = 1;

                // The player is hit at most once: state 52 marks the hit. The extra 500 ms
                // shortens the remaining live time.
                if (overlaps(plr) && this.state == 41) {

                    plr.onHit(((plr.posY - this.posY) >> 8) - 8, this);
                    this.state = 52;
                    this.stateTime += 500;
                }

                // Flicker the beam from side to side
                if (this.stateTime % 200 > 100) {
                    this.facing = 1;
                } else {
                    this.facing = -1;
                }

                if (this.stateTime > 2000) {

                    this.stateTime = 0;
                    this.state = 42;
                }
            }
            break;

            case 42: {

                this.anim.pointIndex = 0;

                // After going dark, the beam is removed once 1000 ms more have passed.
                if (this.stateTime > 1000) this.kind = 0;
            }
            break;

            default:
                break;
        }

        this.stateTime += delta;
    }

    /**
     * The player's shot for kind 35. It flies 12 units per ms using profile 4 against enemies, and
     * is removed on its first hit or after 2000 ms.
     */
    public void updateDriftIn(int delta) {

        this.velX = this.facing * 12;

        if (this.stateTime > 2000 || tryAttack(4)) {

            this.velX = 0;
            this.velY = 0;
            this.posX = 0;
            this.posY = 0;
            this.kind = 0;
        }

        this.stateTime += delta;
    }

    public void updateBobbing(int delta) {

        Sprite plr = this.game.actors[0];

        // Only hurts while raised (height at or above -0x500) and not yet spent this cycle. State
        // 42 latches the hit.
        if (this.height >= -0x500 && this.state != 42 && overlaps(plr)) {

            plr.onHit(((plr.posY - this.posY) >> 8) + 4, this);
            this.state = 42;
        }

        if (this.stateTime > 1800) {

            this.stateTime = 0;

            // Every 1800 ms the height toggles between -0x500 and -0xC00. Sinking also sets state
            // 0x29, which clears the 42 latch so the next rise can hurt again.
            if (this.height >= -0x500) {

                this.height = -0xC00;
                this.state = 0x29;
            } else {
                this.height = -0x500;
            }
        }

        this.stateTime += delta;
    }

    public void updatePowerup(int delta) {

        Sprite plr = this.game.actors[0];

        switch (this.state) {
            case 0: {

                // Collected when this sprite's feet lie inside a 24 px wide, 20 px tall box
                // standing on the player's drawn feet (in fixed-point units), and the player is
                // targetable.
                if (!intersects(this.posX, this.posY, plr.posX - 0xC00, plr.posY - plr.height - 0x1400, 0x1800, 0x1400)
                        || plr.untargetable) break;

                if (this.kind == 131) this.game.lives += 1;
                if (this.kind == 132) this.game.lives += 3;
                if (this.kind == 133) {

                    this.game.bonusCount += 3;

                    if (this.game.level == 1 && this.game.stage == 0) {

                        this.game.messageId = 20;
                        this.game.state = 19;
                        this.game.stage += 1;
                    }
                }

                // Kind 142 starts the player's state 123, which spawns a kind 23 after 2000 ms,
                // and it shows the HUD.
                if (this.kind == 142) {

                    plr.velX = 0;
                    plr.stateTime = 0;

                    plr.animId = 1154;
                    plr.animLoop = true;

                    plr.state = 123;
                    this.game.drawFlags |= 8;
                    this.game.hudVisible = true;
                }

                // Lives are capped at 7 and bonusCount at 5 after the rewards are added.
                if (this.game.lives > 7) this.game.lives = 7;
                if (this.game.bonusCount > 5) this.game.bonusCount = 5;

                this.velX = 0;
                this.velY = 0;

                this.posX = 0;
                this.posY = 0;

                this.game.drawFlags |= 0x14;
                if (this.kind == 142) this.game.playEffect(2);
                else this.game.playEffect(1);

                this.kind = 0;
                this.game.killCount += 1;
            }
            break;

            case 11: {

                if (this.kind == 142) {
                    this.state = 0;
                } else {

                    this.jumpTime += delta;
                    if (currentHeight() < 0) {

                        this.height = 0;
                        this.jumpTime = 0;
                        this.baseHeight = 0;

                        this.state = 0;
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    public void updateBurst(int delta) {

        Sprite plr = this.game.actors[0];

        switch (this.state) {
            case 0x3C: {

                this.untargetable = true;

                this.anim.initPath(1523, false, false, 0x10000);
                this.state = 0x3D;

                // Kind 134 spawns nothing. Kinds 135 to 137 leave pickup kinds 131 to 133 at their
                // position before the burst effect moves up 8 px.
                if (this.kind == 0x87) Game.spawnActorOf(this.game, 131, this.posX >> 8, this.posY >> 8);
                if (this.kind == 0x88) Game.spawnActorOf(this.game, 132, this.posX >> 8, this.posY >> 8);
                if (this.kind == 0x89) Game.spawnActorOf(this.game, 133, this.posX >> 8, this.posY >> 8);

                this.posY -= 0x800;
            }
            break;

            case 0x3D: {

                if (!this.anim.active) this.state = 0x3E;
            }
            break;

            case 0x3E: {

                this.velX = 0;
                this.velY = 0;

                this.posX = 0;
                this.posY = 0;

                this.kind = 0;
            }
            break;

            default:
                break;
        }
    }

    public void updateSpawner(int delta) {

        Sprite plr = this.game.actors[0];

        switch (this.state) {
            case 0x0B: {

                this.stateTime += delta;
                if (this.stateTime > 2000) {

                    // Every 2000 ms a kind 141 appears 20 px below this sprite.
                    Game.spawnActorOf(this.game, 141, this.posX >> 8, (this.posY >> 8) + 20);
                    this.stateTime = 0;
                }
            }
            break;

            case 0x3C: {

                this.untargetable = true;

                this.anim.initPath(1523, false, false, 0x10000);
                this.state = 0x3D;
                this.posY += 0x800;
            }
            break;

            case 0x3D: {

                if (!this.anim.active) this.state = 0x3E;
            }
            break;

            case 0x3E: {

                this.velX = 0;
                this.velY = 0;

                this.posX = 0;
                this.posY = 0;

                this.kind = 0;
            }
            break;

            default:
                break;
        }
    }

    public void updateFalling(int delta) {

        // Falls 12 units per ms. It hurts the player once on contact, or after 1000 ms leaves a
        // kind 129 effect and is removed.
        this.velY = 12;
        Sprite plr = this.game.actors[0];

        if (overlaps(plr)) {

            plr.onHit(((plr.posY - this.posY + this.height) >> 8) - 8, this);
            this.velY = 0;
            this.kind = 0;
        }

        if (this.stateTime > 1000) {

            Game.spawnActorOf(this.game, 129, this.posX >> 8, this.posY >> 8);
            this.velY = 0;
            this.kind = 0;
        }

        // The sprite faces alternate ways every 150 ms.
        this.facing = this.stateTime % 300 > 150 ? 1 : -1;
        this.stateTime += delta;
    }

    /**
     * Shared death sequence for enemy kinds, run after their own switch. State 60 starts the fall
     * with the given path, 61 knocks back and drops dropKind once, and 62 removes the body or
     * plays the level exit.
     */
    public void updateFighter(int delta, int deathAnim, int dropKind) {

        Sprite plr = this.game.actors[0];

        switch (this.state) {
            case 60: {

                // The level 2 boss also sends every kind 17 helper into death.
                if (this.game.level == 2 && this.kind == 18) {

                    for (int i = 1; i < 12; i++) {

                        if (this.game.actors[i].kind == 17) {
                            this.game.actors[i].state = 60;
                        }
                    }
                }

                this.untargetable = true;
                // cooldown is reused as the once-only drop latch for state 61.
                this.cooldown = 0;

                this.startJump(0x1400, 0x258, false);
                this.state = 61;
                this.anim.initPath(deathAnim, true, false, 0x10000);
            }
            break;

            case 61: {

                this.velX = this.facing * -10;
                this.velY = 0;
                this.jumpTime += delta;

                // Drop the item once, as soon as the body starts falling
                if (this.height < 0 && this.cooldown == 0) {

                    this.cooldown = 1;

                    if (dropKind > 0 && this.game.level != 2) {
                        Game.spawnActorOf(this.game, dropKind, this.posX >> 8, this.posY >> 8);
                    }
                }

                if (this.height < -0x3000) {

                    // Precedence: (level 2 and kind 18) or level 6 or level 8. On those levels any
                    // fighter reaching this state plays the exit sequence.
                    if (this.game.level == 2 && this.kind == 18 || this.game.level == 6 || this.game.level == 8) {
                        this.game.playEffect(0);
                    }

                    this.state = 62;
                    this.stateTime = 0;
                }
            }
            break;

            case 62: {

                if (this.game.level == 2 && this.kind == 18 || this.game.level == 6 || this.game.level == 8) {

                    this.stateTime += delta;

                    // After 2900 ms the player walks off facing away from this sprite's facing. At
                    // 3500 ms the game moves to the next level.
                    if (this.stateTime > 2900) {

                        plr.state = 1;
                        plr.facing = -this.facing;
                        plr.velX = 8 * plr.facing;

                        plr.animId = 1407;
                        plr.animLoop = true;
                    }

                    if (this.stateTime > 3500) {

                        this.game.state = 18;
                        this.game.stateTimer = 0;

                        this.game.level += 1;
                        this.game.levelIndex = -1;
                        this.game.inputPending = true;

                        plr.state = 94;
                        this.game.hudVisible = false;
                        this.kind = 0;
                    }

                    break;
                }

                // Any other fighter is simply freed, with its death counted.
                this.kind = 0;
                this.velX = 0;
                this.velY = 0;
                this.posX = 0;
                this.posY = 0;

                this.game.deathCount += 1;
            }
            break;

            default:
                break;
        }
    }

    /**
     * Dispatches to the behaviour for this sprite's kind. Kinds not listed, including 0, do
     * nothing.
     */
    public void updateByKind(int delta) {

        Sprite plr = this.game.actors[0];

        switch (this.kind) {
            case 1: {
                this.updatePlayer(delta);
            }
            break;

            case 16: {
                this.updateDasher(delta);
            }
            break;

            case 17:
            case 22: {
                this.updateMelee(delta);
            }
            break;

            case 18: {
                this.updateHover(delta);
            }
            break;

            case 19: {
                this.updateWalker(delta);
            }
            break;

            case 20: {
                this.updateDropper(delta);
            }
            break;

            case 23: {
                this.updateBoss(delta);
            }
            break;

            case 24:
            case 25: {
                this.updateRunner(delta);
            }
            break;

            case 32: {
                this.updateSwinger(delta);
            }
            break;

            case 33: {
                this.updateHopper(delta);
            }
            break;

            case 34: {
                this.updateBeam(delta);
            }
            break;

            case 35: {
                this.updateDriftIn(delta);
            }
            break;

            case 36: {
                this.updateBobbing(delta);
            }
            break;

            case 129:
            case 138:
            case 139: {
                this.updateFading(delta);
            }
            break;

            case 131:
            case 132:
            case 133:
            case 142: {
                this.updatePowerup(delta);
            }
            break;

            case 0x86:
            case 0x87:
            case 0x88:
            case 0x89: {
                this.updateBurst(delta);
            }
            break;

            case 0x8C: {
                this.updateSpawner(delta);
            }
            break;

            case 0x8D: {
                this.updateFalling(delta);
            }
            break;

            default:
                break;
        }
    }

    /**
     * Applies a hit from enemy. power is the pixel height above this sprite's feet where the hit
     * spark is drawn.
     */
    public void onHit(int power, Sprite enemy) {

        int blocked;

        if (enemy.kind == 35) {
            // For a kind 35 shot, power is replaced by the vertical distance in px between the two
            // feet.
            power = this.posY - enemy.posY >> 8;
        }

        switch (this.kind) {
            case 1: {

                if (this.untargetable) break;

                this.game.lives -= 1;
                this.game.drawFlags |= 4;

                // Each hit costs a life. At zero or fewer lives the player goes to death state 60,
                // otherwise to hurt state 70.
                Game.spawnActorOf(this.game, 129, this.posX >> 8, (this.posY >> 8) - power);
                if (this.game.lives <= 0) {
                    this.state = 0x3C;
                    this.game.playEffect(-1);
                } else {
                    this.state = 0x46;
                    this.game.playEffect(-1);
                }

                // Faces the attacker, so the knockback in state 70 pushes away from it. A kind 36
                // hazard leaves facing unchanged.
                this.facing = enemy.kind == 36 ? this.facing : -enemy.facing;
            }
            break;

            case 16:
            case 17:
            case 19:
            case 20:
            case 22: {

                if (!this.untargetable) {

                    if (this.kind == 20 && this.state == 12) {
                        Game.spawnActorOf(this.game, 139, this.posX >> 8, (this.posY >> 8) - power);
                    } else {

                        // The player's state-51 low attack always does 1 damage. Other attacks do
                        // 3 in drain mode.
                        if (this.game.actors[0].state == 51) {
                            this.health -= 1;
                        } else {
                            this.health -= this.game.energyDrain ? 3 : 1;
                        }

                        Game.spawnActorOf(this.game, 129, this.posX >> 8, (this.posY >> 8) - power);
                    }

                    // Precedence: survive when health is above 0, unless this is kind 17 or 22 hit
                    // by a kind 35 shot. Example: kind 17 with 2 health hit by a shot goes
                    // straight to death state 60. Kinds 16, 17 and 22 take no hurt state when they
                    // survive.
                    if (this.health > 0 && (this.kind != 17 && this.kind != 22 || enemy.kind != 35)) {

                        if (this.kind == 19 || this.kind == 20) this.state = 0x46;
                        this.game.playEffect(-1);
                    } else {

                        this.state = 0x3C;
                        this.game.playEffect(-1);
                    }
                }

                // Precedence: (level 6 and kind 19) or kind 20 on any level update the HUD health.
                if (this.game.level == 6 && this.kind == 19 || this.kind == 20
                        || this.game.level == 2 && this.kind == 18) {

                    this.game.extraCount = this.health;
                    this.game.drawFlags |= 0x20;
                }
            }
            break;

            case 18: {

                if (!this.untargetable) {

                    blocked = 0;

                    // boxY is -20 in the crouched states and -32 standing (see updateHover).
                    // blocked is 1 whenever boxY ≥ -32. That covers both box
                    // sizes used in updateHover.
                    if (this.boxY >= -20 && this.game.actors[0].state == 51) blocked = 1;
                    // Taken together, only the player's state-51 attack landing while this sprite
                    // has its 32 px standing box does damage. Blocked hits still trigger the hurt
                    // state below.
                    if (this.boxY >= -32 && this.game.actors[0].state != 51) blocked = 1;

                    if (this.game.actors[0].state == 51) {
                        if (blocked == 0) this.health -= 1;
                    } else {
                        if (blocked == 0) this.health -= this.game.energyDrain ? 3 : 1;
                    }

                    if (blocked != 0) Game.spawnActorOf(this.game, 139, this.posX >> 8, (this.posY >> 8) - power);
                    else Game.spawnActorOf(this.game, 129, this.posX >> 8, (this.posY >> 8) - power);

                    if (this.health > 0 && (this.kind != 17 && this.kind != 22 || enemy.kind != 35)) {

                        this.state = 0x46;
                        this.game.playEffect(-1);
                    } else {

                        this.state = 0x3C;
                        this.game.playEffect(-1);
                    }
                }

                if (this.game.level == 2 && this.kind == 18) {

                    this.game.extraCount = this.health;
                    this.game.drawFlags |= 0x20;
                }
            }
            break;

            case 23: {

                if (this.untargetable) break;

                // The boss only loses health in drain mode, and never to the player's state-51 low
                // attack. Anything else just shows the blocked spark.
                if (this.game.energyDrain && this.game.actors[0].state != 0x33) {

                    this.health -= 1;

                    Game.spawnActorOf(this.game, 129, this.posX >> 8, (this.posY >> 8) - power);
                    this.game.drawFlags |= 0x20;
                    this.game.extraCount = this.health;

                    if (this.health <= 0) {

                        this.state = 0x3C;
                        this.game.playEffect(-1);
                    } else {

                        this.state = 0x46;
                        this.game.playEffect(-1);
                    }
                } else {
                    Game.spawnActorOf(this.game, 139, this.posX >> 8, (this.posY >> 8) - power);
                }
            }
            break;

            case 24:
            case 25: {

                this.game.playEffect(-1);
                // Any hit destroys kinds 24 and 25. The spark is placed at their drawn height.
                Game.spawnActorOf(this.game, 129, this.posX >> 8, this.posY - this.height >> 8);
                this.state = 0x3C;
            }
            break;

            case 0x86:
            case 0x87:
            case 0x88:
            case 0x89:
            case 0x8C: {

                // Breakable kinds ignore hits while untargetable, which updateBurst and
                // updateSpawner set once breaking starts.
                if (this.untargetable) break;
                this.state = 0x3C;
                this.game.playEffect(-1);
            }
            break;

            default:
                break;
        }
    }

    /**
     * True when enemy is in front within xRange px (distance 0 counts) and less than yRange px
     * away vertically. Example: facing 1, posX 0x6400 and enemy at 0x7E00 gives 26 px, inside a
     * range of 30.
     */
    public boolean withinRange(Sprite enemy, int xRange, int yRange) {

        int xDiff = (enemy.posX - this.posX) * this.facing;
        int yDiff = this.posY - enemy.posY;

        if (xDiff < 0) return false;
        if (yDiff < 0) yDiff = -yDiff;
        if (yDiff >= yRange << 8) return false;
        if (xDiff >= xRange << 8) return false;

        return true;
    }

    /**
     * Point-in-box test with inclusive edges, in whatever units the caller uses. A negative width
     * or height is first turned into a box extending left or up.
     */
    public boolean intersects(int posX, int posY, int x, int y, int width, int height) {

        if (width < 0) {

            x += width;
            width *= -1;
        }

        if (height < 0) {

            y += height;
            height *= -1;
        }

        if (posX < x) return false;
        if (posX > x + width) return false;
        if (posY < y) return false;
        if (posY > y + height) return false;

        return true;
    }

    /**
     * Finds the nearest target in front of this sprite within the reach box of the given profile
     * and hits it. Returns whether anything was hit. Profiles outside 1 to 4 leave a zero-size
     * reach at the feet.
     */
    public boolean tryAttack(int attack) {

        int x = 0, y = 0, xRange = 0, yRange = 0;
        // Starting gap of 100000 units (about 390 px) bounds how far the chosen target may be.
        int gap = 0x186A0;
        int tgt = 0;

        if (attack == 1) {

            x = 0x0A;
            y = -0x20;
            xRange = 0x18;
            yRange = 0xA;
        }

        if (attack == 2) {

            x = 0x06;
            y = -0x09;
            xRange = 0x14;
            yRange = 0x09;
        }

        if (attack == 3) {

            x = 0x0A;
            y = -0x28;
            xRange = 0x17;
            yRange = 0x10;
        }

        if (attack == 4) {

            x = -0x8;
            y = -0x3;
            xRange = 0x10;
            yRange = 0x7;
        }

        // Worked power values: profile 1 gives 32 - 10 = 22, profile 2 gives 0, profile 3 gives 24
        // and profile 4 gives -4.
        int power = -y - yRange;
        // Mirroring offset and width by facing makes the reach point forward. inReach then
        // normalises the negative width.
        x *= this.facing;
        xRange *= this.facing;

        x = x + (this.posX >> 8);
        y = y + ((this.posY - this.height) >> 8);

        // Hit the nearest target in front of this sprite
        for (int i = 1; i < 12; i++) {

            if (this.game.actors[i].untargetable
                    || this.game.actors[i].kind == 0) {

                continue;
            }

            if (!inReach(this.game.actors[i], x, y, xRange, yRange)) {
                continue;
            }

            int dif = this.game.actors[i].posX - this.posX;
            // The target must be strictly ahead. A target at the same x is skipped, and on equal
            // distance the lower slot is kept.
            if (dif < 0 && this.facing < 0 || dif > 0 && this.facing > 0) {

                if (dif * this.facing < gap) {
                    gap = dif * this.facing;
                    tgt = i;
                }
            }
        }

        if (tgt > 0) {

            this.game.actors[tgt].onHit(power, this);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets up a parabolic jump of the given peak height (in units) and duration (in ms). With
     * fromPeak true the jump starts at its peak, falling from the current height down to height units below
     * it.
     */
    public void startJump(int height, int duration, boolean fromPeak) {

        this.jumpTime = 0;
        this.jumpPeak = (duration >> 1) * (duration >> 1);
        this.jumpStep = this.jumpPeak / height;

        this.jumpDuration = duration;

        if (fromPeak) {

            this.jumpTime = duration >> 1;
            // With fromPeak true, base is set so that the arc at its peak equals the current height.
            // The body then falls from where it is.
            this.baseHeight = this.height - height;
        } else {

            this.jumpTime = 0;
            // Kinds 24 and 25 measure the arc from their hanging line, so a normal jump starts
            // from 0 for them.
            if (this.kind == 24 || this.kind == 25) this.baseHeight = 0;
            else this.baseHeight = this.height;
        }
    }

    /**
     * Height from the jump arc: (jumpPeak - (jumpTime - duration/2)²) / jumpStep + baseHeight. It
     * is base at 0 and at the full duration, and below base after that. Callers detect landing by
     * a negative result. Example: jumpPeak 360000, step 35, duration 1200 and jumpTime 1210 give
     * -345.
     */
    public int currentHeight() {

        // Parabolic arc peaking halfway through the jump
        boolean jumping = this.jumpTime != 0 && (this.jumpStep != 0 || this.baseHeight <= 0);
        // With jumpTime 0 the sprite is resting at baseHeight, which landing code sets to 0.
        if (!jumping) return this.baseHeight;

        int half = this.jumpTime - (this.jumpDuration >> 1);
        int curr = this.jumpPeak - half * half;

        return curr / this.jumpStep + this.baseHeight;
    }

    /**
     * Path walker that draws and animates the sprite. It is created by reset and cleared by
     * releaseAnim.
     */
    public PathWalker anim;

    /**
     * Behaviour selector read by spawn, updateByKind and onHit. 0 marks a free slot.
     */
    public int kind;
    /**
     * Milliseconds in the current state, reset by most transitions.
     */
    public int stateTime;
    /**
     * Minimum idle time in ms for some kinds. Other states reuse it as a -1/1 latch for
     * one-per-cycle spawns or as the drop latch.
     */
    public int cooldown;
    /**
     * Position in a kind's repeating attack cycle.
     */
    public int attackIndex;
    public int state;
    public int health;
    /**
     * Position limits in fixed-point units, applied after movement in updatePhysics.
     */
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    /**
     * Feet position in fixed-point units (pixels × 256).
     */
    public int posX;
    public int posY;
    public int prevX;
    public int prevY;
    public int drawLayer;
    /**
     * Velocity in fixed-point units per millisecond.
     */
    public int velX;
    public int velY;
    /**
     * Height above the ground line in fixed-point units. Drawing and hit boxes subtract it from
     * posY.
     */
    public int height;
    /**
     * Milliseconds into the current jump. 0 means not jumping.
     */
    public int jumpTime;
    public int jumpPeak;
    public int jumpStep;
    public int jumpDuration;
    public int baseHeight;
    /**
     * Path requested by the behaviour. updatePhysics compares it with lastAnimId to decide whether
     * to restart the path.
     */
    public int animId;
    public int lastAnimId;

    public boolean animLoop;
    /**
     * updatePhysics does nothing while this is false.
     */
    public boolean active;

    /**
     * Skipped by tryAttack. Several onHit branches also ignore hits while it is set.
     */
    public boolean untargetable;

    /**
     * State the player takes on landing instead of crouching. -1 means none.
     */
    private int nextState;

    /**
     * Direction, 1 for right and -1 for left. It mirrors drawing, reach boxes and range checks.
     */
    public int facing;
    public int boxX;
    public int boxY;
    public int boxW;
    public int boxH;
}
