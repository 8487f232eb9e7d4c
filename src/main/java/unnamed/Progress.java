package unnamed;

/**
 * Percentage of the job in progress, drawn by BrowserScreen as the bar of its progress-only frame
 * (for example while a screenshot is encoded). KeyRepeatTask code 5 starts it at 0 and moves it
 * towards 99.
 */
public class Progress
{
	public static int percent = 0;
}
