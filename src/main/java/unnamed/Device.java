package unnamed;

/**
 * Keyboard of the device.
 */
public class Device
{
	/**
	 * True when the device has letter keys: on such keyboards the key code of a letter is its
	 * character, and the platform knows a name for the 'q' key.
	 */
	public static boolean hasFullKeyboard()
	{
		try
		{
			return DeviceInfo.probe().getKeyName('q') != null;
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
	}
}
