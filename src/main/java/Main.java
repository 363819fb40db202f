/*
 * MIDlet entry point that, on first start, stores itself and shared objects in static fields, then
 * runs the game on a background thread. That thread seeds the shared random generator, shows and
 * initialises the screen, and runs its loop. When the loop returns or throws, any error is shown
 * as an alert and the app is destroyed, clearing the statics.
 */
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class Main extends MIDlet implements Runnable{
	
	public static Main app;
	private Thread thread;

	public static GameScreen screen;
	
	public static String appVersion;
	
	public static Random random;
	
	public static String errorDetail= null;
	
    public final void startApp() throws MIDletStateChangeException {
		// The guard stops a resume after pauseApp from creating a second screen and thread.
		if (app == null) {
			app = this;
			
			appVersion = getAppProperty("MIDlet-Version");
			
			random = new Random();
			
            new Random();
			
			screen = new GameScreen();
	
			thread = new Thread(this);
			thread.start();
			thread.setPriority(Thread.NORM_PRIORITY);
		}
	}
	
	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		app = null;
        thread = null;
        screen = null;
        random = null;
        
        Display.getDisplay(this).setCurrent(null);
        
        notifyDestroyed();
	}

	public final void pauseApp() {
		GameScreen.pause();
	}
	
	public final void run() {
		try {
			if (screen != null) {
				// The fixed seed gives every session the same random sequence.
				random.setSeed(1234);
				
				Display.getDisplay(this).setCurrent(screen);
				screen.init();

				screen.runLoop();
			}
		}
		catch (Exception e) {
            showError("Main.run(): " + e, e);
        }

		// Reached whether the loop ends normally or by an exception.
		try {
			destroyApp(true);
		}
		catch (MIDletStateChangeException e) {
			//Ignore
		}
	}
	
	public static final void showError(String message, Exception e) {
		e.printStackTrace();

		Alert alert;
        
		// The optional errorDetail is appended in parentheses.
		if (errorDetail != null) {
            message += " ("+ errorDetail +")";
        }
        
		alert = new Alert("Error", message, null, AlertType.ERROR);

        Display.getDisplay(app).setCurrent(alert);
		
		try {
			// When called from run, this keeps the alert visible for about five seconds before
			// destroyApp clears the display.
			Thread.sleep(5000);
		}
		catch (Exception ex) {
			//Ignore
		}
	}

}
