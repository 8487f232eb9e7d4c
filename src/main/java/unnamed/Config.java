package unnamed;

/**
 * The start-up configuration step: drops what an earlier start in the same VM left in memory and
 * loads the stored settings. It is active once stored settings were found, i.e. from the second
 * run on.
 */
public final class Config {

	private static final Config instance = new Config();

	private boolean active = false;

	private Config() {
	}

	public static Config getInstance() {
		return instance;
	}

	/** Forgets the images built for the previous theme. */
	public final void reset() {
		active = false;
		BrowseSettings.refreshTheme();
	}

	/** Loads the stored settings and shortcut keys and applies the stored theme. */
	public final void load() {
		active = BrowseSettings.readRecord(BrowseSettings.recordNames[0]) != null;
		// the key table exists before the stored keys are read into it
		if (CharPickerCanvas.items == null) {
			CharPickerCanvas.buildItems();
		}
		BrowseSettings.reload();
	}

	/** Whether stored settings were found by load(). */
	public final boolean isActive() {
		return active;
	}
}
