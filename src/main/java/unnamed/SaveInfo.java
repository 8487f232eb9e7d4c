package unnamed;

/**
 * What is known about a file before it is saved: the download descriptor that AttributeHandler
 * fills (id, rating, note, url, source, summary) and the names and sizes the save dialog and the
 * download list show.
 */
public final class SaveInfo {
	public String id = null;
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
	public String note = null;
	public String source = null;
	public String summary = null;
	public int size = 0;
	public int rating = 0;
}
