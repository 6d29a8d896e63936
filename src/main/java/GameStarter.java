import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The thread body that AppMain.startApp starts: it runs the game through runGame.
 */
public class GameStarter implements Runnable {

	private final AppMain midlet;

	public GameStarter(AppMain midlet) {
		this.midlet = midlet;
	}

	public void run() {
		// MicroEmulator calls showNotify before it records a new current screen, and the game's
		// first frame repaints from showNotify, so a blank canvas must be current before it.
		Display.getDisplay(midlet).setCurrent(new Canvas() {
			protected void paint(Graphics g) {
			}
		});
		midlet.runGame();
	}
}
