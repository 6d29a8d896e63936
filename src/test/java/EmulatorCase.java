import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs AppMain in MicroEmulator's headless device inside the test JVM, set up as the emulator's
 * own Headless launcher does it with the game's phone. Each test starts the MIDlet afresh with an
 * empty record store; once the game's canvas is shown its frame loop is paused, and the test
 * drives frames through updateState and paint into an offscreen image.
 */
public abstract class EmulatorCase {

    static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26;

    private static Common emulator;
    private static File jad;
    static int vibrations;

    /** The emulator's device, counting the vibrations that the MIDlet asks for. */
    public static class Phone extends J2SEDevice {
        public boolean vibrate(int duration) {
            vibrations++;
            return super.vibrate(duration);
        }
    }

    protected AppMain midlet;
    protected Game game;
    protected Image screen;

    private static Common emulator() throws IOException {
        if (emulator == null) {
            jad = File.createTempFile("game", ".jad");
            jad.deleteOnExit();
            emulator = new Common(new EmulatorContext() {
                private final DisplayComponent displayComponent = new NoUiDisplayComponent();
                private final InputMethod inputMethod = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return displayComponent;
                }

                public InputMethod getDeviceInputMethod() {
                    return inputMethod;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fontManager;
                }

                public InputStream getResourceAsStream(String name) {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            });
            List<String> params = new ArrayList<String>();
            params.add("--device");
            params.add("device/phone.xml");
            params.add("--appclassloader");
            params.add("system");
            params.add("AppMain");
            params.add("--propertiesjad");
            params.add(jad.getPath());
            emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                    Phone.class);
        }
        return emulator;
    }

    @Before
    public void startWithEmptyStore() throws Exception {
        System.clearProperty("microedition.locale");
        appProperties("");
        vibrations = 0;
        emulator().setRecordStoreManager(new MemoryRecordStoreManager());
        screen = Image.createImage(132, 176);
        restart();
    }

    /** Ends the running MIDlet as the emulator does and starts a new one, keeping the record store. */
    protected void restart() throws Exception {
        emulator().initMIDlet(true);
        midlet = (AppMain) MIDletBridge.getCurrentMIDlet();
        long end = System.currentTimeMillis() + 10000;
        Displayable current = null;
        while (!(current instanceof Game)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game's canvas was never shown");
            }
            Thread.sleep(10);
            DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
            current = display == null ? null : display.getCurrent();
        }
        game = (Game) current;
        synchronized (game) {
            game.paused = true;
        }
        Thread.sleep(150);
    }

    /** Writes the game's config record (level, sound, vibration) and starts the MIDlet again. */
    protected void restartWithConfig(int level, int sound, int vibration) throws Exception {
        RecordStore store = RecordStore.openRecordStore("config", true);
        store.setRecord(1, new byte[] {(byte) level, (byte) sound, (byte) vibration}, 0, 3);
        store.closeRecordStore();
        restart();
    }

    /** Replaces the application properties that the next start reads, as "Name: value" lines. */
    protected static void appProperties(String lines) throws IOException {
        emulator();
        FileOutputStream out = new FileOutputStream(jad);
        out.write(lines.getBytes("ISO-8859-1"));
        out.close();
    }

    /** The media players that the emulator has made for the running MIDlet. */
    protected static List<?> players() throws Exception {
        Field players = MIDletBridge.class.getDeclaredField("players");
        players.setAccessible(true);
        return (List<?>) players.get(null);
    }

    protected void toMenu() throws Exception {
        play(2200);
        press(FIRE);
    }

    /** New game from the main menu, after picking the level with the code on About when it is not 0. */
    protected void newGame(int level) throws Exception {
        toMenu();
        if (level > 0) {
            press(LEFT, LEFT, LEFT_SOFT, 35, 50, 52, 54, 56, level == 10 ? 42 : level == 9 ? 48 : 49 + level, RIGHT_SOFT);
            while (game.menuSelection != 1) {
                press(LEFT);
            }
        }
        press(LEFT_SOFT);
        play(550);
        game.random = new Random(level);
    }

    /** Through the level card, the refill and the ready prompt into play. */
    protected void intoPlay() throws Exception {
        press(LEFT_SOFT);
        playUntil(() -> game.state == 3 || game.state == 19, 100);
    }

    /** Lets go of a held key; the key counts for one more frame, and the walk stops on the next. */
    protected void release(int key) throws Exception {
        game.keyReleased(key);
        play(100);
    }

    /** Walks right on level 1 until the trigger there has dropped in its two dashers. */
    protected void meetDashers() throws Exception {
        game.keyPressed(RIGHT);
        playUntil(() -> count(16) == 2, 200);
        release(RIGHT);
    }

    /** Walks into the first dashers of level 1 and stands there until they knock the player out. */
    protected void loseLives() throws Exception {
        meetDashers();
        playUntil(() -> game.state == 9, 2000);
        playUntil(() -> game.state == 8 || game.state == 14, 100);
    }

    /** Plays frames until the condition holds, failing after the given number of frames. */
    protected void playUntil(Callable<Boolean> condition, int frames) throws Exception {
        for (int f = 0; !condition.call(); f++) {
            if (f == frames) {
                throw new AssertionError("not reached in " + frames + " frames");
            }
            frame(50);
        }
    }

    protected int count(int kind) {
        int n = 0;
        for (int i = 1; i < 12; i++) {
            n += game.actors[i].kind == kind ? 1 : 0;
        }
        return n;
    }

    /** One frame as run() makes it: the update, then a paint. */
    protected void frame(int milliseconds) throws Exception {
        game.updateState(milliseconds);
        game.paint(screen.getGraphics());
    }

    protected void play(int milliseconds) throws Exception {
        for (int t = 0; t < milliseconds; t += 50) {
            frame(50);
        }
    }

    /** A key press as the device sends it, followed by the frame that paints it. */
    protected void press(int... keys) throws Exception {
        for (int key : keys) {
            game.keyPressed(key);
            game.keyReleased(key);
            frame(50);
        }
    }

    protected int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
