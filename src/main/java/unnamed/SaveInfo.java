package unnamed;

/**
 * What is known about a file before it is saved: the download descriptor that AttributeHandler
 * fills (name as title, type as version, size, vendor, objectURI as url, installNotifyURI as host;
 * buildOmaPage shows them) and the names and sizes the save dialog and the download list show.
 */
public final class SaveInfo {
	public String url = null;
	/**
	 * The page the download was found on; it becomes the referer of the task.
	 */
	public String pageUrl = null;
	public String host = null;
	public String fileName = null;
	public String title = null;
	public String vendor = null;
	public String version = null;
	public int size = 0;
}
