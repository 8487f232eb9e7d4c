package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;

import cn.uc.application.app.WebClient;

/**
 * A worker thread for a job that must not block the event thread. The code picks the job and the
 * owner is the object it works on:
 * 3 redraw the download list (DownloadController), 4 rename a download (DownloadController),
 * 5 paste, 6 rename, 7 delete a file (FileBrowser), 9 apply the backlight level (BrowserScreen),
 * 10 send the SMS of the SMS form (BrowserScreen), 12 save the data of the "ext:ds" save form
 * under its file name (BrowserScreen), 13 long-press timer (TouchController), 19 selection edge scrolling (none),
 * 20 list a folder (Object[] {FileBrowser, WebPage, path}), 23 remote download exchange
 * (DownloadController), 24 update check (none; the update screen is current), 25 screenshot
 * (none).
 */
public final class WorkerThread extends Thread
{
	private final int code;

	private final Object owner;

	public WorkerThread(int code, Object owner)
	{
		this.code = code;
		this.owner = owner;
	}

	public final void run()
	{
		switch (code)
		{
		case 3:
			((DownloadController)owner).yieldAndRefresh();
			break;
		case 4:
			((DownloadController)owner).applyRename();
			break;
		case 5:
			((FileBrowser)owner).copySelected();
			break;
		case 6:
			((FileBrowser)owner).renameSelected();
			break;
		case 7:
			((FileBrowser)owner).deleteSelected();
			break;
		case 9:
			BrowserScreen.clearCache();
			break;
		case 10:
			sendSms((BrowserScreen)owner);
			break;
		case 12:
		{
			BrowserScreen screen = (BrowserScreen)owner;
			screen.openFile(screen.getActivePage().getPage());
			break;
		}
		case 13:
			((TouchController)owner).runLoop();
			break;
		case 19:
			TextSelector.getInstance().runScrollLoop();
			break;
		case 20:
		{
			Object[] args = (Object[])owner;
			((FileBrowser)args[0]).loadDirectory((WebPage)args[1], (String)args[2]);
			break;
		}
		case 23:
			((DownloadController)owner).workerLoop();
			break;
		case 24:
			checkUpdate();
			break;
		case 25:
			BrowserScreen.getInstance().captureThumbnail();
			break;
		default:
			break;
		}
	}

	/**
	 * Hands the number and text of the SMS form (left in AddressUtil by the form's submit) to the
	 * platform's messaging as an "sms:" request; a refused request shows the platform error.
	 */
	private static void sendSms(BrowserScreen screen)
	{
		String number = StringUtil.orEmpty(AddressUtil.downloadNumber).trim();
		String text = StringUtil.orEmpty(AddressUtil.downloadText);
		StringBuffer url = new StringBuffer("sms:").append(number);
		if (text.length() > 0)
		{
			url.append("?body=").append(Encoder.encode(text));
		}
		screen.handlePlatformUrl(url.toString());
	}

	/**
	 * Asks the server whether a newer build exists ("command=update"). The answer body is "0", or
	 * "1" followed by a space and the address of the new build. The update screen then shows the
	 * result (resultType 1 with an update, whose page also opens in the active tab; 0 without one or
	 * when the server cannot be reached) and ends.
	 */
	private static void checkUpdate()
	{
		LoadingScreen screen = null;
		Displayable current = WebClient.instance == null ? null : WebClient.instance.display.getCurrent();
		if (current instanceof LoadingScreen)
		{
			screen = (LoadingScreen)current;
		}
		byte result = 0;
		String address = null;
		HttpConnection connection = null;
		InputStream in = null;
		try
		{
			String query = StringUtil.concat("/?command=update&ver=", BrowserScreen.productVersion, "&build=",
					BrowserScreen.sBuildNumber, "&pf=", BrowserScreen.platformVersion);
			connection = CacheRequest.open("http://", "command", query);
			if (connection.getResponseCode() == HttpConnection.HTTP_OK)
			{
				in = CacheRequest.openStream(connection, new int[1]);
				String answer = new String(ByteUtils.readAll(new DataInputStream(in), -1, 256), "UTF-8").trim();
				if (answer.startsWith("1"))
				{
					result = 1;
					address = answer.substring(1).trim();
				}
			}
		}
		catch (Exception e)
		{
			// reported as no update
		}
		finally
		{
			ByteUtils.closeQuietly(in);
			AddressUtil.closeConnection(connection);
		}
		if (result == 1 && StringUtil.isNotEmpty(address))
		{
			BrowserScreen.getInstance().openUrlAt(address, 0);
		}
		if (screen != null)
		{
			screen.hasUpdate = result == 1;
			screen.resultType = result;
			screen.setStatus(99);
		}
	}
}
