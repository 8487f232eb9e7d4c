package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * Local date and time as text.
 */
public final class DateUtil
{
	private DateUtil()
	{
	}

	/**
	 * time (ms since 1970) in style 3 as digits only, "20240131235959", for file names; in any
	 * other style as "2024-01-31 23:59:59".
	 */
	public static String format(int style, long time)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(time));
		String dash = style == 3 ? "" : "-";
		String space = style == 3 ? "" : " ";
		String colon = style == 3 ? "" : ":";
		return new StringBuffer(19).append(calendar.get(Calendar.YEAR))
			.append(dash).append(twoDigits(calendar.get(Calendar.MONTH) + 1))
			.append(dash).append(twoDigits(calendar.get(Calendar.DAY_OF_MONTH)))
			.append(space).append(twoDigits(calendar.get(Calendar.HOUR_OF_DAY)))
			.append(colon).append(twoDigits(calendar.get(Calendar.MINUTE)))
			.append(colon).append(twoDigits(calendar.get(Calendar.SECOND))).toString();
	}

	private static String twoDigits(int value)
	{
		return value < 10 ? "0" + value : String.valueOf(value);
	}
}
