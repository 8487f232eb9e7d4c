package unnamed;

/**
 * First-run setup, done once per installation on the first paint of the loading screen (while
 * DeviceInfo.isSetupNeeded()); the loading screen lays the browser screen out again afterwards.
 */
public class SetupHelper
{
	/**
	 * Chooses the settings that depend on the device: the font size mode from the screen width
	 * (small under 176 pixels, large from 320, medium otherwise) and full screen when there are no
	 * soft keys. Then reloads the fonts, saves the settings and records that setup ran.
	 */
	public static void run()
	{
		int width = DeviceInfo.probe().getWidth();
		BrowseSettings.fontSize = (byte)(width < 176 ? 0 : width >= 320 ? 2 : 1);
		BrowseSettings.fullscreen = !DeviceInfo.hasSoftKeys();
		AddressUtil.init();
		BrowseSettings.save();
		BrowseSettings.writeRecord(DeviceInfo.SETUP_STORE, new byte[] { 1 });
	}
}
