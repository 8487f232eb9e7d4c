package unnamed;

/**
 * Bit tests on flag words.
 */
public final class BitFlags
{
	private BitFlags()
	{
	}

	/**
	 * True when value has any of the bits of mask: isSet(6, 2) and isSet(6, 3) hold,
	 * isSet(6, 1) does not.
	 */
	public static boolean isSet(int value, int mask)
	{
		return (value & mask) != 0;
	}
}
