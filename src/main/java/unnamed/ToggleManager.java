package unnamed;

import cn.uc.application.app.WebClient;

/**
 * On/off switch of the feature behind menu action 89 (toggle, with message 139 or 140) and
 * action 96 (refresh). The state survives restarts in its own record store.
 */
public class ToggleManager
{
	private static final String STORE = "bs_toggle";

	private static ToggleManager instance;

	private boolean enabled;

	private ToggleManager()
	{
		load();
	}

	public static ToggleManager getInstance()
	{
		if (instance == null)
		{
			instance = new ToggleManager();
		}
		return instance;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	/** Flips the switch, stores it and repaints the browser screen. */
	public void toggle()
	{
		enabled = !enabled;
		BrowseSettings.writeRecord(STORE, new byte[] { (byte)(enabled ? 1 : 0) });
		repaint();
	}

	/** Reads the stored state again and repaints the browser screen with it. */
	public void refresh()
	{
		load();
		repaint();
	}

	private void load()
	{
		byte[] data = BrowseSettings.readRecord(STORE);
		enabled = data != null && data.length > 0 && data[0] == 1;
	}

	private static void repaint()
	{
		WebClient.browserScreen.requestRepaint();
	}
}
