package unnamed;

/**
 * Data kept in memory for the pages and the theme, by slot. Slot 1 is the content of the page
 * to be written out from memory: <code>data</code>, which FileBrowser copies into a file and then
 * clears. Slot 2 is the set of theme images BrowseSettings builds by id.
 */
public final class EmbeddedData {

	/** Slot 1: the bytes to write out from memory, or null. */
	public static byte[] data;

	private EmbeddedData() {
	}

	/**
	 * Keeps only what page needs in the slot: slot 1 holds page's data (nothing for null),
	 * slot 2 lets go of the theme images (they are built again on use).
	 */
	public static void store(int slot, WebPage page) {
		if (slot == 1) {
			data = page == null ? null : page.getData();
		} else if (slot == 2) {
			BrowseSettings.refreshTheme();
		}
	}

	/**
	 * Fills the slot again: slot 1 from source (the bytes themselves or a page), slot 2 from the
	 * current theme, after the theme changed.
	 */
	public static void reload(int slot, Object source) {
		if (slot == 1) {
			data = source instanceof WebPage ? ((WebPage) source).getData() : (byte[]) source;
		} else if (slot == 2) {
			BrowseSettings.refreshTheme();
			BrowseSettings.applyTheme(BrowseSettings.themeId);
		}
	}
}
