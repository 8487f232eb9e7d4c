package unnamed;

/**
 * Releases what the drawing side holds when the application shuts down.
 */
public class ResourceManager
{
	/** Stops the key-repeat timer, drops the rotation back buffer and collects the garbage. */
	public static void release()
	{
		BaseCanvas.cancelRepeat();
		BaseCanvas.clearBuffer();
		DeviceInfo.collectGarbage();
	}
}
