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
		Thread thrd = new Thread(new ahvt(this));
		thrd.start();
	}
	
	
	public void startApp0123456789() {
		// Any Error or Exception thrown while the game runs ends the MIDlet through
		// notifyDestroyed.
		try {
			core.startApp();
		} catch(Error e) {
			notifyDestroyed();
		} catch(Exception es) {
			notifyDestroyed();
		}
	}

	/**
	 * Public wrapper that only forwards to pauseApp.
	 */
	public void pauseApp0123456789() {
		pauseApp();
	}

	public void destroyApp0123456789(boolean unconditional) {
		destroyApp(unconditional);
	}
	
}
