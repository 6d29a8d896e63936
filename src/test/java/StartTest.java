/*
 * Drives the emulated MIDlet from launch through its splash, string selection and shutdown,
 * checking game fields, screen pixels and the emulator's MIDlet context. Locale tests set system
 * and application properties before restart(), because the strings are picked at startup. The
 * destroy tests call destroyApp directly through MIDletBridge and then check that the game is
 * unloaded and its context removed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1, 15 and 17: the splash, the language, and leaving from the phone. */
public class StartTest extends EmulatorCase {

    @Test
    public void splashShowsPictureFlashAndLogoThenTheMenu() throws Exception {
        frame(0);
        // Flag value 0x4000 marks the splash from the very first frame, and 0x1000 replaces it
        // once the menu is reached.
        assertEquals(0x4000, game.flags);
        assertEquals(0x3C4678, pixel(66, 100));
        assertEquals(0xC82828, pixel(66, 20));
        // Steps in 50-unit frames until the splash leaves its first state, so the test does not
        // depend on how long that state lasts.
        while (game.splashState == 0) {
            frame(50);
        }
        assertEquals(0xF0E5E1, pixel(66, 100));
        play(100);
        assertEquals(0, pixel(66, 100));
        assertEquals(0xC82828, pixel(66, 30));
        // After 2250 more units the splash is still up, and one further 50-unit frame ends it.
        play(2250);
        assertEquals(0x4000, game.flags);
        frame(50);
        assertEquals(0x1000, game.flags);
        assertEquals(2, game.screen);
        // the splash images are released with the intro; the menu keeps only the logo
        assertNull(game.sprites[3]);
    }

    @Test
    public void keysEndTheSplashOnlyOnceTheLogoShows() throws Exception {
        // A key pressed at the start is ignored: a thousand units later the splash flag is
        // unchanged.
        press(FIRE);
        play(1000);
        assertEquals(0x4000, game.flags);
        play(1200);
        // By 2200 units the logo is showing, so the left soft key now ends the splash.
        press(LEFT_SOFT);
        assertEquals(0x1000, game.flags);
    }

    @Test
    public void platformLocalePicksTheStrings() throws Exception {
        String[][] expected = {{"fr", "Nouvelle partie"}, {"de", "Neues Spiel"}, {"es", "Nueva partida"}, {"it", "New game"}};
        for (String[] locale : expected) {
            // The region suffix shows that only the language part picks the strings; Italian
            // yields the English text.
            System.setProperty("microedition.locale", locale[0] + "-XX");
            restart();
            assertEquals(locale[1], game.strings[21]);
        }
    }

    @Test
    public void readyPromptShowsTheImageOfTheLocale() throws Exception {
        System.setProperty("microedition.locale", "de");
        restart();
        newGame(1);
        press(LEFT_SOFT);
        // Waits until the ready state is in the second half of a 500-unit timer cycle, the phase
        // in which the test expects the prompt image.
        playUntil(() -> game.state == 2 && game.stateTimer % 500 > 250, 80);
        assertEquals(0xFFC800, pixel(60, 88));
    }

    @Test
    public void forceLocalePropertyWinsOverThePlatform() throws Exception {
        System.setProperty("microedition.locale", "fr");
        appProperties("Force-Locale: de\n");
        restart();
        assertEquals("Neues Spiel", game.strings[21]);
        // An unknown forced language is ignored, and the platform locale, French here, applies
        // again.
        appProperties("Force-Locale: xx\n");
        restart();
        assertEquals("Nouvelle partie", game.strings[21]);
    }

    @Test
    public void destroyAppTearsTheGameDown() throws Exception {
        toMenu();
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        assertFalse(game.loaded);
        assertNull(game.dataWords);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    @Test
    public void destroyAppDuringPlayLeavesNoModeBehind() throws Exception {
        newGame(1);
        press(LEFT_SOFT);
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        assertFalse(game.loaded);
        // Shutting down in the middle of a game also clears every flag, not only the loaded state.
        assertEquals(0, game.flags);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
