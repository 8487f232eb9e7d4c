package cn.uc.application.app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BaseCanvas;
import unnamed.BrowserScreen;
import unnamed.LoadingScreen;
import unnamed.StringTable;

/**
 * The MIDlet. startApp loads the string table, shows the start-up screen, creates the browser
 * screen and runs its start-up; the start-up screen shows the browser screen once its status
 * reaches 99.
 */
public class WebClient extends MIDlet {
	public static WebClient instance;
	public static BrowserScreen browserScreen;
	/** The canvas that last took a key press; a held key is forwarded to it. */
	public static BaseCanvas current;

	public Display display;
	public boolean specialChannel = false;
	public StartupController controller;
	public boolean loadingDone = false;
	public LoadingScreen loadingScreen;

	protected void startApp() {
		if (browserScreen != null) {
			// Resumed after pauseApp: the start-up has already run.
			if (loadingDone) {
				display.setCurrent(browserScreen);
			}
			return;
		}
		instance = this;
		display = Display.getDisplay(this);
		StringTable.load(getClass().getResourceAsStream("/strings"));
		controller = new StartupController(this);
		loadingScreen = new LoadingScreen(this);
		display.setCurrent(loadingScreen);
		browserScreen = new BrowserScreen(this);
		browserScreen.reloadPages();
		browserScreen.setFlags(false, false);
		browserScreen.buildNaviPanels();
		browserScreen.checkRecords();
	}

	protected void pauseApp() {
		if (browserScreen != null) {
			browserScreen.pauseApp();
		}
	}

	protected void destroyApp(boolean unconditional) {
		if (browserScreen != null) {
			browserScreen.shutdown(true);
		}
	}
}
