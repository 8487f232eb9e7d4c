package unnamed;

/**
 * Scroll offset of the screen orientation in use; rotating the screen starts it again at 0.
 */
public class ScrollState
{
	public static int offset = 0;
}
