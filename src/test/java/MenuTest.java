/*
 * Opens the main menu before each test and checks its item order, the Continue item, and the
 * settings and their stored record. It also covers the scrolling text screens, the level code on
 * About, the exit prompt, and how fast a key is handled while the game runs its own loop. Most
 * checks read the game's public fields after press, which sends one key and paints one frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Jobs 2, 5, 6, 7 and 8: the main menu and its screens. */
public class MenuTest extends EmulatorCase {

    @Before
    public void openMenu() throws Exception {
        toMenu();
    }

    @Test
    public void leftAndRightSkipContinueAndResumeWithoutSaveOrGame() throws Exception {
        // With no save and no game the selection starts at 1. RIGHT goes 1 to 3, then 4, 5, 6, and
        // wraps to 1; LEFT wraps from 1 to 6. Key 4 also moves left: four presses from 6 give 5,
        // 4, 3 and then 1, never 2.
        assertEquals(1, game.menuSelection);
        press(RIGHT);
        assertEquals(3, game.menuSelection);
        press(RIGHT, RIGHT, RIGHT);
        assertEquals(6, game.menuSelection);
        press(RIGHT);
        assertEquals(1, game.menuSelection);
        press(LEFT);
        assertEquals(6, game.menuSelection);
        press(52, 52, 52, 52);
        assertEquals(1, game.menuSelection);
    }

    @Test
    public void continueIsOfferedWithASavedLevel() throws Exception {
        restartWithConfig(3, 1, 1);
        toMenu();
        // A saved level starts the selection on 0, labelled Continue, and LEFT from 0 wraps to 6.
        assertEquals(0, game.menuSelection);
        assertEquals("Continue", game.strings[20]);
        press(LEFT);
        assertEquals(6, game.menuSelection);
        press(RIGHT);
        assertEquals(0, game.menuSelection);
    }

    @Test
    public void settingsToggleAndAreRestoredAtTheNextStart() throws Exception {
        press(RIGHT);
        press(LEFT_SOFT);
        assertEquals(12, game.screen);
        press(LEFT_SOFT);
        assertFalse(game.soundOn);
        // DOWN then key 5 turns vibration off; UP then key 5 turns sound back on. restart keeps
        // the record store, so both values return.
        press(DOWN, 53);
        assertFalse(game.vibrateEnabled);
        press(UP, 53);
        assertTrue(game.soundOn);
        press(RIGHT_SOFT);
        assertEquals(2, game.screen);
        restart();
        assertTrue(game.soundOn);
        assertFalse(game.vibrateEnabled);
    }

    @Test
    public void settingsStayOnWhenTheirRecordCannotBeRead() throws Exception {
        // With config record 1 deleted, the restart leaves both settings on.
        RecordStore store = RecordStore.openRecordStore("config", false);
        store.deleteRecord(1);
        store.closeRecordStore();
        restart();
        assertTrue(game.soundOn);
        assertTrue(game.vibrateEnabled);
    }

    @Test
    public void instructionsAndAboutScrollWithinTheirTextAndGoBack() throws Exception {
        press(RIGHT, RIGHT);
        press(LEFT_SOFT);
        assertEquals(5, game.screen);
        for (int i = 0; i < 30; i++) {
            press(DOWN);
        }
        // Thirty DOWN presses stop at scroll 28. Key 8 there leaves it at 28, and UP goes back
        // one.
        assertEquals(28, game.instructionsScroll);
        press(56, UP);
        assertEquals(27, game.instructionsScroll);
        press(RIGHT_SOFT, RIGHT);
        assertEquals(2, game.screen);
        press(LEFT_SOFT);
        assertEquals(6, game.screen);
        for (int i = 0; i < 12; i++) {
            press(DOWN);
        }
        // About stops at 9 after twelve DOWN presses. UP and key 2 twice go back three steps to 6.
        assertEquals(9, game.aboutScroll);
        press(UP, 50, 50);
        assertEquals(6, game.aboutScroll);
        press(RIGHT_SOFT);
        assertEquals(2, game.screen);
    }

    @Test
    public void levelCodeOnAboutPicksTheLevelThatNewGameStarts() throws Exception {
        press(LEFT, LEFT);
        press(LEFT_SOFT);
        assertEquals(6, game.screen);
        // # then 2, 4, 6, 8 and a digit sets keyLevel: key 9 gives 8. The code with 8 and 6
        // swapped leaves keyLevel at 8.
        press(35, 50, 52, 54, 56, 57);
        assertEquals(8, game.keyLevel);
        press(35, 50, 52, 56, 54, 51);
        assertEquals(8, game.keyLevel);
        press(RIGHT_SOFT);
        while (game.menuSelection != 1) {
            press(LEFT);
        }
        press(LEFT_SOFT);
        assertEquals(9, game.screen);
        assertEquals(8, game.level);
    }

    @Test
    public void exitAsksAndYesEndsTheMidlet() throws Exception {
        press(LEFT);
        press(LEFT_SOFT);
        assertEquals(11, game.screen);
        press(RIGHT_SOFT);
        assertEquals(2, game.screen);
        press(LEFT_SOFT, LEFT_SOFT);
        // The quit is only requested here. Unpausing and calling run on the test thread then
        // unloads the game and clears the MIDlet's context.
        assertTrue(game.quitRequested);
        game.paused = false;
        game.run();
        assertFalse(game.loaded);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    /** The game's own frame loop, restarted on the event thread as showNotify restarts it. */
    @Test
    public void keysStayPromptWhileTheGameRunsItsOwnLoop() throws Exception {
        Display.getDisplay(midlet).callSerially(game::showNotify);
        Thread.sleep(6000);
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // After 6 s of the game's own loop, a RIGHT sent through the display must move the
        // selection off 1 within 400 ms.
        long sent = System.currentTimeMillis();
        display.keyPressed(RIGHT);
        display.keyReleased(RIGHT);
        while (game.menuSelection == 1) {
            Thread.sleep(5);
        }
        long waited = System.currentTimeMillis() - sent;
        assertTrue("the key waited " + waited + " ms", waited < 400);
    }
}
