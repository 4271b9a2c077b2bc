/*
 * Starts a CloudGameCanvas: shows it and runs it on its own thread, closing its store on exit.
 */
package angel;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Angel extends MIDlet {
	Display display;
	CloudGameCanvas myCanvas;
	Thread thread;

	public Angel() {
		display = Display.getDisplay(this);
		myCanvas = new CloudGameCanvas(display, this);
	}

	public void destroyApp(boolean unconditional) {
		// Close errors are swallowed so notifyDestroyed still runs.
		try{
			myCanvas.store.close();
		}catch(Exception e){}
		notifyDestroyed();
	}

	public void pauseApp() {
	}

	public void startApp() {
		thread = new Thread(myCanvas);
		display.setCurrent(myCanvas);
		thread.start();
	}

}
