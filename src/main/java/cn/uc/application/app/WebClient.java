package cn.uc.application.app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BrowseSettings;
import unnamed.BrowserScreen;
import unnamed.Config;
import unnamed.LoadingScreen;
import unnamed.RecordStoreCache;
import unnamed.StringTable;
import unnamed.UserSettings;

/**
 * The MIDlet. startApp loads the string table, shows the start-up screen, creates the browser
 * screen and runs its start-up; the start-up screen shows the browser screen once its status
 * reaches 99.
 */
public class WebClient extends MIDlet {
	public static WebClient instance;
	public static BrowserScreen browserScreen;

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

	public Config getConfig() {
		return Config.getInstance();
	}

	/** Stores the user settings after the shortcut keys were saved. */
	public void flushSettings() {
		UserSettings.save();
	}

	/** Applies an installed skin and shows it. */
	public void applyTheme(int themeId) {
		BrowseSettings.applyTheme(themeId);
		browserScreen.requestRepaint();
	}

	/** Frees record store space by keeping the page cache within the given number of bytes. */
	public void setCacheLimit(int bytes) {
		RecordStoreCache.getInstance().trim(bytes);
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
