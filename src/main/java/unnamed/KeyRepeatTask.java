package unnamed;

import java.util.TimerTask;

import cn.uc.application.app.WebClient;

/**
 * Timer task whose job is picked by a code:
 * <ul>
 * <li>1: toast timeout, the owner is the BrowserScreen whose message box goes into its closing
 * state (restartToast);</li>
 * <li>2: key repeat, the owner is the BaseCanvas whose held key is forwarded (forwardSoftKey),
 * for devices without reliable keyRepeated events;</li>
 * <li>3: remote poll, the owner is the DownloadController whose remote list is polled
 * (checkTimeout);</li>
 * <li>4: heartbeat every 10 s, advancing the backlight idle timer (BrowserScreen.advanceIdleTimer);</li>
 * <li>5: progress tick every 400 ms while a long job runs (the owner is the client config), moving
 * Progress.percent and repainting the browser screen.</li>
 * <li>6: automatic refresh, the owner is the WebPage fetched again (BrowserScreen.refreshPage).</li>
 * </ul>
 */
public class KeyRepeatTask extends TimerTask
{
	private final int code;
	private final Object owner;

	public KeyRepeatTask(int code, Object owner)
	{
		this.code = code;
		this.owner = owner;
		if (code == 5)
		{
			// A new progress run starts from zero.
			Progress.percent = 0;
		}
	}

	public void run()
	{
		// A task that throws would kill its Timer thread and every task still scheduled on it, so
		// a failure ends only this run.
		try
		{
			switch (code)
			{
				case 1:
					((BrowserScreen)owner).restartToast();
					break;
				case 2:
					((BaseCanvas)owner).forwardSoftKey();
					break;
				case 3:
					((DownloadController)owner).checkTimeout();
					break;
				case 4:
					BrowserScreen.advanceIdleTimer();
					break;
				case 5:
					// Moves a little less each tick, so the bar slows down and stays below 100
					// until the job ends.
					Progress.percent = Math.min(99, Progress.percent + Math.max(1, (99 - Progress.percent) / 8));
					WebClient.browserScreen.requestRepaint();
					break;
				case 6:
					WebClient.browserScreen.refreshPage((WebPage)owner, this);
					break;
				default:
					break;
			}
		}
		catch (RuntimeException e)
		{
		}
	}
}
