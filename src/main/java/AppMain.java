/*
 * Adapts the MIDlet lifecycle to a Game: destroy and pause calls forward to it, and startApp
 * passes this MIDlet to a GameStarter on a new thread.
 */
import javax.microedition.midlet.MIDlet;

public class AppMain extends MIDlet {
	private Game core;
	
	public AppMain () {
		core = new Game(this);
	}

	@Override
	public void destroyApp(boolean unconditional) {
		core.stopApp();
	}

	@Override
	public void pauseApp() {
		core.hideNotify();
	}
	@Override
	public void startApp() {	
		// The game itself is started on a separate thread
		new Thread(new GameStarter(this)).start();
	}
	
	
	public void runGame() {
		// Any Error or Exception thrown while starting the game ends the MIDlet through
		// notifyDestroyed rather than propagating.
		try {
			core.startApp();
		} catch(Error e) {
			notifyDestroyed();
		} catch(Exception es) {
			notifyDestroyed();
		}
	}

	public void pauseGame() {
		pauseApp();
	}

	public void destroyGame(boolean unconditional) {
		destroyApp(unconditional);
	}
	
}
