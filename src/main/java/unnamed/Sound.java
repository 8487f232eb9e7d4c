package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * Short click played when the active tab changes.
 */
public class Sound
{
	/** MIDI note number of the click (C6). */
	private static final int NOTE = 84;
	private static final int DURATION_MS = 40;
	private static final int VOLUME = 60;

	/** Plays the click when sound is switched on in the settings and the device can play tones. */
	public static void play()
	{
		if (!BrowseSettings.soundEnabled || !DeviceInfo.hasSound())
		{
			return;
		}
		try
		{
			Manager.playTone(NOTE, DURATION_MS, VOLUME);
		}
		catch (MediaException e)
		{
		}
	}
}
