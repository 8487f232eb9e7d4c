package unnamed;

/**
 * One record of several trees: a bookmark (id, parentId, flags, title, url), a menu item
 * (id, label, enabled, iconId, parent), an open-page entry (kind, name, url) and a node of the
 * tagged-field encoding that ParserSettings and NodeCodec read and write (see ParserSettings).
 * For a tagged node, id is the field number, flags the label (1 optional, 2 required,
 * 3 repeated), type the type code (1 int, 11 boolean, 12 string, 13 raw bytes, 14 group), value
 * the Integer, Boolean, String, byte[] or, for a group, the Object[] of its child nodes, and next
 * the following occurrence of a repeated field. status is 0 for a node that holds data and -1
 * for a template node that the last read did not fill.
 */
public final class PageData {
	public short id = 0;
	/**
	 * -1 for a top-level entry.
	 */
	public short parentId = -1;
	public byte flags = 0;
	public byte kind = 0;
	public int type = 0;
	public int status = 0;
	public int iconId = 0;
	public boolean enabled = true;
	public String label = null;
	public String name = null;
	public String title = null;
	public String url = null;
	public Object value = null;
	public PageData next = null;
}
