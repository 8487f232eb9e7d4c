package unnamed;

/**
 * A row of a ListPanel, handed with action 74 to ListPanel.select (BrowserScreen.dispatchAction).
 */
public class ListEntry
{
}
