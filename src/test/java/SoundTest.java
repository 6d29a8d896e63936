/*
 * Checks through the emulator that audio players and vibration follow the stored settings. Each
 * test may restart with a config triple, drives the game with key presses, then checks the number
 * of created players, their states and the vibration counter kept by the base case.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 16: sound and vibration follow the settings. */
public class SoundTest extends EmulatorCase {

    @Test
    public void titleMusicPlaysWhileSoundIsOn() throws Exception {
        toMenu();
        // Exactly one player exists on the menu, and it has been started.
        assertEquals(1, players().size());
        assertEquals(Player.STARTED, ((Player) players().get(0)).getState());
    }

    @Test
    public void nothingPlaysWhileSoundIsOff() throws Exception {
        // Restarting with this config must leave the menu without any player at all.
        restartWithConfig(0, 0, 1);
        toMenu();
        assertEquals(0, players().size());
    }

    @Test
    public void jumpAndKnockoutPlayTheirTracksAndTheKnockoutVibrates() throws Exception {
        newGame(1);
        intoPlay();
        assertEquals(1, players().size());
        press(50);
        // Each sound gets its own player, so the count grows instead of one player being reused.
        assertEquals(2, players().size());
        // The earlier track is left prefetched, not closed, while the newer one runs.
        assertEquals(Player.PREFETCHED, ((Player) players().get(0)).getState());
        assertEquals(Player.STARTED, ((Player) players().get(1)).getState());
        loseLives();
        assertEquals(3, players().size());
        // Losing the lives adds a third player and exactly one vibration.
        assertEquals(1, vibrations);
    }

    @Test
    public void knockoutIsSilentAndStillWithSoundAndVibrationOff() throws Exception {
        restartWithConfig(0, 0, 0);
        newGame(1);
        intoPlay();
        press(50);
        loseLives();
        assertEquals(0, players().size());
        assertEquals(0, vibrations);
    }

    @Test
    public void switchingVibrationOnVibrates() throws Exception {
        toMenu();
        press(RIGHT, LEFT_SOFT, DOWN);
        press(LEFT_SOFT);
        // The first soft-key press after the navigation does not vibrate; only the second does.
        assertEquals(0, vibrations);
        press(LEFT_SOFT);
        assertEquals(1, vibrations);
    }
}
