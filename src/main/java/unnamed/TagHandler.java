package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads WML/XML markup and calls the subclass for each piece: onStartTag and onEndTag with the
 * lower-case tag name and its String.hashCode (an empty element "<x/>" gives both), onText with
 * each run of text (white space collapsed, runs of only white space dropped), onComment with the
 * trimmed body of each comment. The content of script and style elements is skipped. Entities
 * are decoded in text and attribute values. While a start tag is handled, getAttribute and
 * friends answer for its attributes.
 *
 * The font style of the text (state.style) follows the style sheet set by addStyle: each
 * element that has a rule changes it until its end tag. An element in styleIds is a block: its
 * start tag closes what is still open of the inline elements before it.
 */
public abstract class TagHandler {
	protected WebPage page;

	/**
	 * The request that loads the document: it loads the images and other parts the document asks
	 * for.
	 */
	protected CacheRequest host;

	/**
	 * The parser settings of the document; charset() is the charset of the markup.
	 */
	protected ParserSettings settings;

	protected DocumentState state;

	/**
	 * The link opened by the element being handled, while it is open.
	 */
	protected Object pendingLink = null;

	/**
	 * Set when the document ends before all of it was shown (a WML card other than the one shown
	 * follows), so the page must be loaded again to show another part.
	 */
	public boolean needsReload = false;

	protected int[] styleIds = null;

	private String charset;

	private StyleSheet sheet = null;

	/**
	 * Elements that take no style: empty or not shown.
	 */
	private int[] plainTags = null;

	private int[] scopeTags = new int[16];

	private int[] scopeStyles = new int[16];

	private int scopeCount = 0;

	private String[] names = new String[8];

	private String[] values = new String[8];

	private int attributeCount = 0;

	/**
	 * Text of the document as the subclass shows it; its first 20 characters title a page that
	 * has no title.
	 */
	private StringBuffer text = new StringBuffer();

	public TagHandler(WebPage page, CacheRequest request, DocumentState state, ParserSettings settings) {
		this.page = page;
		this.host = request;
		this.state = state;
		this.settings = settings;
		this.charset = settings != null ? settings.charset() : "UTF-8";
	}

	/**
	 * A handler without parser settings; charset is the charset name of the markup as bytes, null
	 * meaning UTF-8.
	 */
	public TagHandler(WebPage page, CacheRequest request, DocumentState state, byte[] charset) {
		this.page = page;
		this.host = request;
		this.state = state;
		this.charset = charset != null ? new String(charset) : "UTF-8";
	}

	protected abstract void onStartTag(String name, int hash);

	protected abstract void onEndTag(String name, int hash);

	protected abstract void onText(String text);

	/**
	 * Comments carry nothing for a handler that does not look at them.
	 */
	protected void onComment(String comment) {
	}

	public final String getAttribute(String name) {
		for (int i = 0; i < this.attributeCount; i++) {
			if (this.names[i].equals(name)) {
				return this.values[i];
			}
		}
		return null;
	}

	public final boolean hasAttribute(String name) {
		for (int i = 0; i < this.attributeCount; i++) {
			if (this.names[i].equals(name)) {
				return true;
			}
		}
		return false;
	}

	public final int getAttributeCount() {
		return this.attributeCount;
	}

	/**
	 * Records text the subclass put on the page.
	 */
	public final void appendText(String s) {
		this.text.append(s);
	}

	/**
	 * Styles the following documents with the rules of sheet and, over them, those of css (a copy
	 * is made, so sheet itself stays as it is). plainTags are the hashes of elements that take no
	 * style.
	 */
	public final void addStyle(StyleSheet sheet, int[] plainTags, String css) {
		this.sheet = new StyleSheet();
		this.sheet.addRules(sheet, css, 1);
		this.plainTags = plainTags;
	}

	public void reset() {
		this.attributeCount = 0;
		this.scopeCount = 0;
		this.pendingLink = null;
		this.needsReload = false;
		this.text.setLength(0);
	}

	/**
	 * Parses the whole stream. A page left without a title gets the start of its text.
	 */
	public final void load(InputStream in) {
		String doc;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			try {
				doc = new String(bytes.toByteArray(), this.charset);
			}
			catch (IOException ex) {
				doc = new String(bytes.toByteArray());
			}
		}
		catch (IOException ex) {
			return;
		}
		int length = doc.length();
		int textStart = 0;
		int i = 0;
		// a WML deck stops after the card it shows (needsReload)
		while (i < length && !this.needsReload) {
			if (doc.charAt(i) != '<' || i + 1 >= length) {
				i++;
				continue;
			}
			char c = doc.charAt(i + 1);
			if (c != '/' && c != '!' && c != '?' && !isNameChar(c)) {
				i++;
				continue;
			}
			flushText(doc, textStart, i);
			if (doc.startsWith("<!--", i)) {
				int end = doc.indexOf("-->", i + 4);
				if (end == -1) {
					end = length;
				}
				this.onComment(doc.substring(i + 4, end).trim());
				i = end + 3;
			}
			else if (doc.startsWith("<![CDATA[", i)) {
				int end = doc.indexOf("]]>", i + 9);
				if (end == -1) {
					end = length;
				}
				String cdata = collapse(doc.substring(i + 9, end));
				if (cdata.trim().length() > 0) {
					this.onText(cdata);
				}
				i = end + 3;
			}
			else if (c == '!' || c == '?') {
				int end = doc.indexOf('>', i);
				i = end == -1 ? length : end + 1;
			}
			else if (c == '/') {
				int end = doc.indexOf('>', i);
				if (end == -1) {
					end = length;
				}
				String name = doc.substring(i + 2, end).trim().toLowerCase();
				this.attributeCount = 0;
				this.endTag(name);
				i = end + 1;
			}
			else {
				i = this.startTag(doc, i + 1);
			}
			textStart = i;
		}
		flushText(doc, textStart, length);
		if (this.page != null && StringUtil.isEmpty(this.page.getTitle()) && this.text.length() > 0) {
			String title = this.text.toString().trim();
			this.page.setTitle(title.length() > 20 ? title.substring(0, 20) : title);
		}
	}

	/**
	 * Reads the tag that starts at pos (just after '<'), calls the subclass and returns the
	 * position after the tag.
	 */
	private int startTag(String doc, int pos) {
		int length = doc.length();
		int i = pos;
		while (i < length && isNameChar(doc.charAt(i))) {
			i++;
		}
		String name = doc.substring(pos, i).toLowerCase();
		this.attributeCount = 0;
		boolean empty = false;
		while (i < length) {
			char c = doc.charAt(i);
			if (c == '>') {
				i++;
				break;
			}
			if (c == '/') {
				empty = true;
				i++;
				continue;
			}
			if (!isNameChar(c)) {
				i++;
				continue;
			}
			empty = false;
			int nameStart = i;
			while (i < length && isNameChar(doc.charAt(i))) {
				i++;
			}
			String attribute = doc.substring(nameStart, i);
			while (i < length && doc.charAt(i) <= ' ') {
				i++;
			}
			String value = attribute;
			if (i < length && doc.charAt(i) == '=') {
				i++;
				while (i < length && doc.charAt(i) <= ' ') {
					i++;
				}
				int valueStart;
				int valueEnd;
				if (i < length && (doc.charAt(i) == '"' || doc.charAt(i) == '\'')) {
					valueStart = i + 1;
					valueEnd = doc.indexOf(doc.charAt(i), valueStart);
					if (valueEnd == -1) {
						valueEnd = length;
					}
					i = valueEnd + 1;
				}
				else {
					valueStart = i;
					while (i < length && doc.charAt(i) > ' ' && doc.charAt(i) != '>') {
						i++;
					}
					valueEnd = i;
				}
				value = decodeEntities(doc.substring(valueStart, valueEnd));
			}
			this.addAttribute(attribute, value);
		}
		int hash = name.hashCode();
		if (!isIn(this.plainTags, hash)) {
			this.openScope(name, hash);
		}
		this.onStartTag(name, hash);
		if (!empty && ("script".equals(name) || "style".equals(name))) {
			// Their content is code, not text: it is skipped up to the end tag.
			int end = doc.toLowerCase().indexOf("</" + name, i);
			i = end == -1 ? length : end;
		}
		else if (empty) {
			this.endTag(name);
		}
		return i;
	}

	private void endTag(String name) {
		int hash = name.hashCode();
		this.onEndTag(name, hash);
		for (int k = this.scopeCount - 1; k >= 0; k--) {
			if (this.scopeTags[k] == hash) {
				this.closeScopes(k);
				break;
			}
		}
	}

	private void openScope(String name, int hash) {
		if (this.sheet == null || this.state == null) {
			return;
		}
		if (isIn(this.styleIds, hash)) {
			int k = this.scopeCount;
			while (k > 0 && !isIn(this.styleIds, this.scopeTags[k - 1])) {
				k--;
			}
			this.closeScopes(k);
		}
		if (this.scopeCount == this.scopeTags.length) {
			int[] tags = new int[this.scopeCount * 2];
			int[] styles = new int[this.scopeCount * 2];
			System.arraycopy(this.scopeTags, 0, tags, 0, this.scopeCount);
			System.arraycopy(this.scopeStyles, 0, styles, 0, this.scopeCount);
			this.scopeTags = tags;
			this.scopeStyles = styles;
		}
		this.scopeTags[this.scopeCount] = hash;
		this.scopeStyles[this.scopeCount++] = this.state.style;
		this.state.style = this.sheet.fontStyle(name, this.state.style);
	}

	/**
	 * Closes the scopes from index k up and gives back the font style from before them.
	 */
	private void closeScopes(int k) {
		if (k < this.scopeCount) {
			this.state.style = this.scopeStyles[k];
			this.scopeCount = k;
		}
	}

	private void addAttribute(String name, String value) {
		if (this.attributeCount == this.names.length) {
			String[] names = new String[this.attributeCount * 2];
			String[] values = new String[this.attributeCount * 2];
			System.arraycopy(this.names, 0, names, 0, this.attributeCount);
			System.arraycopy(this.values, 0, values, 0, this.attributeCount);
			this.names = names;
			this.values = values;
		}
		this.names[this.attributeCount] = name;
		this.values[this.attributeCount++] = value;
	}

	private void flushText(String doc, int start, int end) {
		if (end <= start) {
			return;
		}
		String run = collapse(decodeEntities(doc.substring(start, end)));
		if (run.trim().length() > 0) {
			this.onText(run);
		}
	}

	private static boolean isIn(int[] hashes, int hash) {
		if (hashes != null) {
			for (int i = 0; i < hashes.length; i++) {
				if (hashes[i] == hash) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean isNameChar(char c) {
		return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == ':' || c == '.';
	}

	/**
	 * Turns every run of white space into one space.
	 */
	private static String collapse(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		boolean space = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c <= ' ' && c != '\u00a0') {
				if (!space) {
					sb.append(' ');
				}
				space = true;
			}
			else {
				sb.append(c);
				space = false;
			}
		}
		return sb.toString();
	}

	/**
	 * Decodes &amp;lt; &amp;gt; &amp;amp; &amp;quot; &amp;apos; &amp;nbsp; and numeric references; others stay as
	 * written.
	 */
	private static String decodeEntities(String s) {
		int amp = s.indexOf('&');
		if (amp == -1) {
			return s;
		}
		StringBuffer sb = new StringBuffer(s.length());
		int pos = 0;
		while (amp != -1) {
			sb.append(s.substring(pos, amp));
			int semi = s.indexOf(';', amp);
			String entity = semi == -1 || semi - amp > 10 ? null : s.substring(amp + 1, semi);
			char c = 0;
			if (entity != null) {
				if ("lt".equals(entity)) {
					c = '<';
				}
				else if ("gt".equals(entity)) {
					c = '>';
				}
				else if ("amp".equals(entity)) {
					c = '&';
				}
				else if ("quot".equals(entity)) {
					c = '"';
				}
				else if ("apos".equals(entity)) {
					c = '\'';
				}
				else if ("nbsp".equals(entity)) {
					c = '\u00a0';
				}
				else if (entity.startsWith("#")) {
					try {
						c = (char) (entity.startsWith("#x") || entity.startsWith("#X") ? Integer.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1)));
					}
					catch (NumberFormatException ex) {
						c = 0;
					}
				}
			}
			if (c == 0) {
				sb.append('&');
				pos = amp + 1;
			}
			else {
				sb.append(c);
				pos = semi + 1;
			}
			amp = s.indexOf('&', pos);
		}
		sb.append(s.substring(pos));
		return sb.toString();
	}
}
