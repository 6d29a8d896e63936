/*
 * Drives boss levels 2, 4 and 10 with a Bot and checks their story boxes, the boss health bar,
 * level advance, the continue count and the ending screen. Each test starts with newGame, which
 * enters a level through the level code on About and seeds the game's random generator. The
 * storyBox helper waits for one box to open. It then checks that key 5 and right soft give flags
 * 0x1000, that left soft returns to state 19, and that a second left soft leaves either play or
 * another box.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** Job 12: the boss levels, their story boxes, and the ending after level 10. */
public class BossTest extends EmulatorCase {

    /**
     * Expected RGB values, compared with pixel(), which masks off alpha: one at the health bar,
     * one on the ending screen.
     */
    private static final int BOSS_HEALTH = 0xFFDC28, ENDING = 0x141E50;

    /** Plays with the bot until the story box with this id is open, and checks what closes it. */
    private void storyBox(Bot bot, int id) throws Exception {
        // The condition matches any open box and is tested before the bot's next step, so the
        // first box to open must be the expected id.
        assertTrue(bot.playUntil(() -> game.state == 19 && game.boxOpened, 2000));
        assertEquals(id, game.messageId);
        press(53, RIGHT_SOFT);
        assertEquals(0x1000, game.flags);
        press(LEFT_SOFT);
        assertEquals(19, game.state);
        press(LEFT_SOFT);
        // Either outcome passes: back in state 3, or the next story box already showing.
        assertTrue(game.state == 3 || game.messageId != id);
    }

    @Test
    public void levelTwoBossFallsAndThePlayerWalksOff() throws Exception {
        newGame(2);
        assertEquals(8, game.state);
        Bot bot = new Bot(this);
        storyBox(bot, 10);
        assertEquals(10, game.extraCount);
        game.requestRedraw();
        frame(50);
        // Health bar cell 9, counted from x = 6 in steps of 6 pixels: 6 + 9 * 6 = 60, 14 pixels
        // above the bottom edge.
        assertEquals(BOSS_HEALTH, pixel(6 + 9 * 6, game.screenHeight - 14));
        assertTrue(bot.playUntil(() -> game.actors[1].state == 62, 6000));
        assertEquals(0, game.extraCount);
        playUntil(() -> game.state == 18, 100);
        assertEquals(3, game.level);
        int continues = game.continues;
        playUntil(() -> game.state == 17, 100);
        press(LEFT_SOFT);
        // The check caps at 4. From 3 continues it expects 4, and from 4 it still expects 4.
        assertEquals(Math.min(continues + 1, 4), game.continues);
        assertTrue(game.continueGained);
    }

    @Test
    public void levelFourBossTalksBeatsThePlayerAndLeaves() throws Exception {
        newGame(4);
        Bot bot = new Bot(this);
        storyBox(bot, 3);
        storyBox(bot, 4);
        storyBox(bot, 5);
        assertTrue(game.lives <= 1);
        playUntil(() -> game.state == 18, 200);
        assertEquals(5, game.level);
    }

    @Test
    public void levelTenBossArrivesWithTheChargeAndItsFallEndsTheGame() throws Exception {
        newGame(10);
        // Replaces the seed 10 that newGame set with 2, so this long run repeats frame for frame.
        game.random = new Random(2);
        Bot bot = new Bot(this);
        assertTrue(bot.playUntil(() -> game.actors[0].state == 123, 200));
        assertTrue(game.hudVisible);
        assertEquals(0, count(23));
        // 2100 ms is 42 frames; exactly one kind 23 actor must appear in that time.
        play(2100);
        assertEquals(1, count(23));
        storyBox(bot, 12);
        storyBox(bot, 13);
        assertTrue(bot.playUntil(() -> game.level == 11, 12000));
        playUntil(() -> game.state == 14, 100);
        assertEquals(ENDING, pixel(66, 20));
        press(LEFT_SOFT);
        assertEquals(0x1000, game.flags);
    }
}
