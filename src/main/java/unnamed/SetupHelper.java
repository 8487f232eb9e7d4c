package unnamed;

/**
 * First-run setup, done once per installation on the first paint of the loading screen (while
 * DeviceInfo.isSetupNeeded()).
 */
public class SetupHelper
{
	/**
	 * Chooses the settings that depend on the device (full screen when there are no soft keys,
	 * tab sounds only where tones can be played), saves them and records that setup ran.
	 */
	public static void run()
	{
		BrowseSettings.fullscreen = !DeviceInfo.hasSoftKeys();
		BrowseSettings.soundEnabled = BrowseSettings.soundEnabled && DeviceInfo.hasSound();
		BrowseSettings.save();
		BrowseSettings.writeRecord(DeviceInfo.SETUP_STORE, new byte[] { 1 });
	}
}
