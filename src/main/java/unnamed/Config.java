package unnamed;

/**
 * The start-up configuration step: drops what an earlier start in the same VM left in memory and
 * loads the stored settings.
 */
public final class Config {

	private static final Config instance = new Config();

	private Config() {
	}

	public static Config getInstance() {
		return instance;
	}

	/** Forgets the images built for the previous theme. */
	public final void reset() {
		BrowseSettings.refreshTheme();
	}

	/** Loads the stored settings and shortcut keys and applies the stored theme. */
	public final void load() {
		BrowseSettings.reload();
	}
}
