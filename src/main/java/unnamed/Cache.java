package unnamed;

/**
 * Holds the last screenshot: the GIF bytes captureThumbnail encodes and the image page shows and
 * saves.
 */
public final class Cache {

	/** GIF bytes of the last screenshot, or null. */
	public static byte[] snapshot;

	private Cache() {
	}
}
