/*
 * Plays levels 0 and 1 in the emulator harness and checks what the game's public fields and screen
 * pixels show at each stage. The stages are starting from the menu or a saved level, the opening
 * card, refill and ready prompt, walking and fighting, pickups, and tutorial boxes. They go on
 * through section exits, the level-end card, losing lives down to state 14, and pausing. Tests
 * move with direct key events, the harness's press and play helpers, or a Bot. saveLevel writes
 * the config record and restarts before opening the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 3, 4, 9, 10, 11, 13 and 14: starting, playing, leaving and losing levels. */
public class LevelTest extends EmulatorCase {

    /**
     * Expected RGB of a life icon in the HUD and of the player on the opening card.
     */
    private static final int LIFE = 0xFFDC28, PLAYER = 0x2878FF;

    /**
     * Sound and vibration are stored as 1 alongside the level; the restart reads the record back.
     */
    private void saveLevel(int level) throws Exception {
        restartWithConfig(level, 1, 1);
        toMenu();
    }

    @Test
    public void newGameStartsLevelZeroAndAsksFirstWhenProgressExists() throws Exception {
        toMenu();
        press(LEFT_SOFT);
        // With no saved level, New game goes straight to screen 9. flags stay 0x1000 through 450
        // ms and turn 0x2000 on the next 50 ms frame.
        assertEquals(9, game.screen);
        play(450);
        assertEquals(0x1000, game.flags);
        frame(50);
        assertEquals(0x2000, game.flags);
        assertEquals(0, game.level);
        assertEquals(16, game.state);

        saveLevel(3);
        // With level 3 saved, the selection starts on 0 and one RIGHT reaches New game, which now
        // opens screen 10. Right soft returns to screen 2, and two left softs still start level 0.
        press(RIGHT, LEFT_SOFT);
        assertEquals(10, game.screen);
        press(RIGHT_SOFT);
        assertEquals(2, game.screen);
        press(LEFT_SOFT, LEFT_SOFT);
        play(550);
        assertEquals(0x2000, game.flags);
        assertEquals(0, game.level);
    }

    @Test
    public void continueStartsTheSavedLevel() throws Exception {
        saveLevel(5);
        press(LEFT_SOFT);
        play(550);
        assertEquals(0x2000, game.flags);
        assertEquals(5, game.level);
        assertEquals(16, game.state);
    }

    @Test
    public void levelOpensWithCardRefillAndReadyPrompt() throws Exception {
        newGame(1);
        assertEquals(16, game.state);
        // Pixel (28, 80) on the opening card has the player's colour.
        assertEquals(PLAYER, pixel(28, 80));
        press(LEFT_SOFT);
        assertEquals(8, game.state);
        // State 6 must come within 20 frames, with lives at 7.
        playUntil(() -> game.state == 6, 20);
        assertEquals(7, game.lives);
        // Waits for a frame in state 2 whose stateTimer lies in the second half of a 500 ms cycle,
        // e.g. 300 % 500 = 300 > 250; then a white pixel shows at (60, 88).
        playUntil(() -> game.state == 2 && game.stateTimer % 500 > 250, 40);
        assertEquals(0xFFFFFF, pixel(60, 88));
        playUntil(() -> game.state == 3, 50);
        // After a redraw request and one frame, seven life icons sit 6 pixels apart from x = 6 at
        // y = 5. One more is drawn 8 pixels from the right edge.
        game.requestRedraw();
        frame(50);
        for (int i = 0; i < 7; i++) {
            assertEquals(LIFE, pixel(6 + i * 6, 5));
        }
        assertEquals(LIFE, pixel(game.screenWidth - 8, 5));
    }

    @Test
    public void mapCellsFlippedBothWaysAreDrawn() throws Exception {
        newGame(1);
        intoPlay();
        int tile = pixel(100, 60);
        // Every byte of map row 1 is set to 0xC0 and repainted into a fresh image. The test checks
        // only that pixel (100, 60) keeps its earlier colour.
        Arrays.fill(game.mapBytes[1], (byte) 0xC0);
        screen = Image.createImage(132, 176);
        game.requestRedraw();
        frame(50);
        assertEquals(tile, pixel(100, 60));
    }

    @Test
    public void playerWalksJumpsCrouchesAndAttacks() throws Exception {
        newGame(1);
        intoPlay();
        Sprite player = game.actors[0];
        game.keyPressed(RIGHT);
        play(500);
        assertEquals(11, player.state);
        // 500 ms of walking right puts the player in state 11, past x = 30 pixels.
        assertTrue(player.posX >> 8 > 30);
        release(RIGHT);
        press(50);
        // The frame after the tap's own frame is the one checked for height above 0.
        frame(50);
        assertTrue(player.height > 0);
        playUntil(() -> player.height == 0, 40);
        // Each pair is a key and the player state it gives one frame after being pressed. The 600
        // ms before each press lets the previous move end.
        int[][] keysAndStates = {{56, 31}, {51, 41}, {53, 100}, {57, 51}};
        for (int[] keyAndState : keysAndStates) {
            play(600);
            game.keyPressed(keyAndState[0]);
            frame(50);
            assertEquals(keyAndState[1], player.state);
            game.keyReleased(keyAndState[0]);
        }
        // Key 5 made no kind 35 actor in this test, unlike the pickup test below, where it also
        // lowers bonusCount from 3 to 2.
        assertEquals(0, count(35));
        play(600);
        press(UP);
        play(200);
        press(51);
        // UP, then key 3, gives state 0x17, the state the tutorial test also sees after its last
        // box.
        assertEquals(0x17, player.state);
    }

    @Test
    public void triggeredEnemiesFightBackAndCanBeBeaten() throws Exception {
        newGame(1);
        intoPlay();
        meetDashers();
        playUntil(() -> game.lives < 7, 200);
        assertTrue(new Bot(this).playUntil(() -> count(16) == 0, 1000));
        // Two dashers were dropped in, and deathCount ends at 2 once the bot has cleared both.
        assertEquals(2, game.deathCount);
    }

    @Test
    public void pickupsAddBombsAndLives() throws Exception {
        newGame(1);
        intoPlay();
        Sprite player = game.actors[0];
        game.keyPressed(RIGHT);
        // Stops at a kind 137 actor with the player at x 120 or more. Key 9 then brings a kind
        // 133, and walking into it opens message 20 with bonusCount at 3.
        playUntil(() -> count(137) == 1 && player.posX >> 8 >= 120, 100);
        release(RIGHT);
        press(57);
        playUntil(() -> count(133) == 1, 40);
        game.keyPressed(RIGHT);
        playUntil(() -> game.state == 19, 40);
        assertEquals(3, game.bonusCount);
        assertEquals(20, game.messageId);
        release(RIGHT);
        playUntil(() -> game.boxOpened, 20);
        // Key 5 held for 100 ms with the box open leaves one kind 35 actor and bonusCount at 2.
        game.keyPressed(53);
        play(100);
        release(53);
        assertEquals(1, count(35));
        assertEquals(2, game.bonusCount);

        meetDashers();
        playUntil(() -> game.lives < 7, 200);
        assertTrue(new Bot(this).playUntil(() -> count(16) == 0, 1000));
        int lives = game.lives;
        game.keyPressed(LEFT);
        // Back at the kind 135 actor, key 7 brings a kind 131. Walking over it removes it and adds
        // exactly one life.
        playUntil(() -> count(135) == 1 && player.posX >> 8 <= 190, 400);
        release(LEFT);
        press(55);
        playUntil(() -> count(131) == 1, 40);
        game.keyPressed(LEFT);
        playUntil(() -> count(131) == 0, 100);
        assertEquals(lives + 1, game.lives);
        assertEquals(2, game.killCount);
    }

    @Test
    public void tutorialBoxesOpenAtTheirPlacesAndCloseWithTheirKeys() throws Exception {
        newGame(0);
        intoPlay();
        playUntil(() -> game.state == 19 && game.boxOpened, 40);
        assertEquals(14, game.messageId);
        assertEquals(0xFFFFFF, pixel(10, 19));
        press(50, 53);
        assertEquals(19, game.state);
        press(54);
        assertEquals(3, game.state);
        // Each row is a message id and the open range of whole-pixel x where the player must stand
        // when it opens. Ids follow one another, so each wait skips the box before it, which may
        // still be showing.
        int[][] boxesAndPlaces = {{15, 112, 176}, {16, 272, 292}, {17, 272, 292}, {18, 368, 384}, {19, 368, 384}};
        Bot bot = new Bot(this);
        for (int[] box : boxesAndPlaces) {
            int previous = box[0] - 1;
            assertTrue(bot.playUntil(() -> game.state == 19 && game.boxOpened && game.messageId != previous, 400));
            assertEquals(box[0], game.messageId);
            int x = game.actors[0].posX >> 8;
            assertTrue(x > box[1] && x < box[2]);
        }
        press(51);
        assertEquals(3, game.state);
        assertEquals(0x17, game.actors[0].state);
    }

    @Test
    public void sectionExitTakesTheUpKeyAndTheLastEndsTheLevel() throws Exception {
        newGame(0);
        intoPlay();
        Bot bot = new Bot(this);
        assertTrue(bot.playUntil(() -> game.nearEnd, 2000));
        assertEquals(0, game.levelIndex);
        // 500 ms near the exit leaves levelIndex at 0. Only UP moves to section 1, through state
        // 7, landing the player at y = 160 pixels.
        play(500);
        assertEquals(0, game.levelIndex);
        press(UP);
        assertEquals(7, game.state);
        assertEquals(1, game.levelIndex);
        playUntil(() -> game.state == 3, 60);
        assertEquals(160, game.actors[0].posY >> 8);
        // Waits for the last section, no kind 16 to 25 actors, and x beyond 560. Walking right
        // from there gives state 18 and level 1.
        assertTrue(bot.playUntil(() -> game.state == 3 && game.levelIndex == game.lastLevelIndex && blockers() == 0
                && game.actors[0].posX >> 8 > 560, 4000));
        game.keyPressed(RIGHT);
        playUntil(() -> game.state != 3, 40);
        assertEquals(18, game.state);
        assertEquals(1, game.level);
    }

    private int blockers() {
        int n = 0;
        for (int kind = 16; kind <= 25; kind++) {
            n += count(kind);
        }
        return n;
    }

    @Test
    public void levelEndFadesToTheResultCardAndTheNextLevel() throws Exception {
        newGame(0);
        intoPlay();
        assertTrue(new Bot(this).playUntil(() -> game.state == 18, 6000));
        play(1000);
        // After 1000 ms in state 18, pixel (66, 30) is black.
        assertEquals(0, pixel(66, 30));
        playUntil(() -> game.state == 17, 50);
        assertEquals(1, game.level);
        // Continues stay at 3 from the level-end card through to the next level's card.
        assertEquals(3, game.continues);
        assertTrue(game.deathCount > 0);
        press(LEFT_SOFT);
        assertEquals(16, game.state);
        assertEquals(3, game.continues);
    }

    @Test
    public void lostLivesSpendContinuesThenGameOverRetriesOrLeaves() throws Exception {
        newGame(1);
        intoPlay();
        loseLives();
        assertEquals(8, game.state);
        // Running out of lives on level 1 costs one continue (3 to 2) and returns to state 8 with
        // levelIndex 3.
        assertEquals(2, game.continues);
        assertEquals(3, game.levelIndex);
        while (game.state != 14) {
            intoPlay();
            loseLives();
        }
        assertEquals(0, game.continues);
        // At 0 continues the game reaches state 14. Left soft starts over at state 16 with 3
        // continues; right soft gives flags 0x1000, where RIGHT selects item 3.
        press(LEFT_SOFT);
        assertEquals(16, game.state);
        assertEquals(3, game.continues);
        while (game.state != 14) {
            intoPlay();
            loseLives();
        }
        press(RIGHT_SOFT);
        assertEquals(0x1000, game.flags);
        press(RIGHT);
        assertEquals(3, game.menuSelection);
    }

    @Test
    public void pauseOpensTheMenuAndResumeReturnsToTheSameGame() throws Exception {
        newGame(1);
        intoPlay();
        game.keyPressed(RIGHT);
        play(300);
        release(RIGHT);
        // Raw fixed-point x, compared after each resume. Right soft gives flags 0x1000 at
        // selection 2, and left soft returns to state 3 with the player unmoved and sprites[2]
        // null. pauseApp has the same effect, and right soft then resumes.
        int x = game.actors[0].posX;
        press(RIGHT_SOFT);
        assertEquals(0x1000, game.flags);
        assertEquals(2, game.menuSelection);
        press(LEFT_SOFT);
        assertEquals(0x2000, game.flags);
        assertEquals(3, game.state);
        assertEquals(x, game.actors[0].posX);
        assertNull(game.sprites[2]);
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertEquals(0x1000, game.flags);
        press(RIGHT_SOFT);
        assertEquals(0x2000, game.flags);
        assertEquals(x, game.actors[0].posX);
        assertNull(game.sprites[2]);
    }
}
