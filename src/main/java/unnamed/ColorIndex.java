package unnamed;

/**
 * A colour's slot in the palette that GifEncoder builds: the value stored per ARGB colour.
 */
final class ColorIndex
{
	final int index;

	ColorIndex(int index)
	{
		this.index = index;
	}
}
