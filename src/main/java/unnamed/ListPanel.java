package unnamed;

/**
 * A tab controller that shows a list of entries (the download manager): BrowserScreen reaches it
 * through BrowseItem.panel with action -99 (refresh the list) and action 74 (open an entry).
 */
public interface ListPanel
{
	/** Rebuilds the list from its source. */
	void refresh();

	/** Opens entry. */
	void select(ListEntry entry);
}
