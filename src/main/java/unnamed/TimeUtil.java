package unnamed;

/**
 * Durations.
 */
public final class TimeUtil
{
	private TimeUtil()
	{
	}

	/**
	 * seconds as {days, hours, minutes, seconds}: 90061 gives {1, 1, 1, 1}. A negative
	 * (unknown) duration gives -1 in every part.
	 */
	public static int[] split(int seconds)
	{
		if (seconds < 0)
		{
			return new int[]{-1, -1, -1, -1};
		}
		return new int[]{seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60};
	}
}
