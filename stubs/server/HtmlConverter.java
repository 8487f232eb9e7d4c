// Part of the stand-in for the browser's server (not the browser itself): see StubServer, which
// starts it with java server.StubServer [port [pagesDir [dataDir]]].
package server;

import java.net.URI;

import unnamed.DocumentState;
import unnamed.ParserSettings;
import unnamed.TagHandler;
import unnamed.WebPage;

/**
 * Turns an HTML page into a WebPage with the page builder, reading the markup with the browser's
 * own TagHandler: title, paragraphs and blocks, line breaks, links, anchors (id, a name), images
 * and forms. Scripts and
 * styles are left out. With imagesOnly, only the images are kept (the fullimg command).
 */
final class HtmlConverter extends TagHandler {
	private final URI base;
	private final boolean imagesOnly;
	private int skipDepth = 0;
	private boolean inTitle = false;
	private final StringBuffer title = new StringBuffer();
	private boolean inParagraph = false;
	private int form = -1;
	private boolean inOption = false;
	private String optionValue = null;
	private boolean optionSelected = false;
	private final StringBuffer optionText = new StringBuffer();
	private String textareaName = null;
	private final StringBuffer textarea = new StringBuffer();
	private int imageCount = 0;

	HtmlConverter(WebPage page, String url, String charset, boolean imagesOnly) {
		super(page, null, new DocumentState(), new ParserSettings(null, charset, page, null, null));
		this.base = URI.create(url);
		this.imagesOnly = imagesOnly;
	}

	int imageCount() {
		return this.imageCount;
	}

	String title() {
		return this.title.toString().trim();
	}

	private String resolve(String link) {
		try {
			return this.base.resolve(link.trim()).toString();
		}
		catch (IllegalArgumentException ex) {
			return link;
		}
	}

	private static byte[] utf8(String s) {
		try {
			return s == null ? null : s.getBytes("UTF-8");
		}
		catch (java.io.UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
	}

	private void openParagraph() {
		if (!this.inParagraph) {
			this.page.beginParagraph();
			this.inParagraph = true;
		}
	}

	private void closeParagraph() {
		if (this.inParagraph) {
			this.page.endParagraph();
			this.inParagraph = false;
		}
	}

	private static boolean isBlock(String name) {
		return "p".equals(name) || "div".equals(name) || "li".equals(name) || "tr".equals(name) || "ul".equals(name)
				|| "ol".equals(name) || "table".equals(name) || "blockquote".equals(name) || "pre".equals(name)
				|| "center".equals(name) || "dt".equals(name) || "dd".equals(name) || "form".equals(name)
				|| "section".equals(name) || "article".equals(name) || "header".equals(name) || "footer".equals(name)
				|| "nav".equals(name) || (name.length() == 2 && name.charAt(0) == 'h' && name.charAt(1) >= '1' && name.charAt(1) <= '6');
	}

	protected void onStartTag(String name, int hash) {
		if ("script".equals(name) || "style".equals(name) || "noscript".equals(name)) {
			this.skipDepth++;
			return;
		}
		if ("title".equals(name)) {
			this.inTitle = true;
			return;
		}
		if (this.skipDepth > 0) {
			return;
		}
		if ("img".equals(name)) {
			String src = this.getAttribute("src");
			if (src != null && src.length() > 0) {
				this.openParagraph();
				this.page.addImageRef(utf8(this.resolve(src)), utf8(this.getAttribute("alt")), null);
				this.imageCount++;
				if (this.imagesOnly) {
					this.closeParagraph();
				}
			}
			return;
		}
		if (this.imagesOnly) {
			return;
		}
		String target = this.getAttribute("id");
		if (target == null && "a".equals(name)) {
			target = this.getAttribute("name");
		}
		if (target != null && target.length() > 0) {
			this.page.addAnchor(target);
		}
		if (isBlock(name)) {
			this.closeParagraph();
			this.openParagraph();
			if (name.charAt(0) == 'h' && name.length() == 2) {
				this.page.setStyle("font-weight:bold");
			}
			if ("li".equals(name)) {
				this.page.appendText("- ");
			}
		}
		if ("form".equals(name)) {
			String action = this.getAttribute("action");
			this.form = this.page.addForm(utf8(this.resolve(action == null ? "" : action)), "post".equalsIgnoreCase(this.getAttribute("method")) ? 1 : 0, 0, null, null);
		}
		else if ("br".equals(name)) {
			this.openParagraph();
			this.page.newLine();
		}
		else if ("a".equals(name)) {
			String href = this.getAttribute("href");
			if (href != null && !href.startsWith("javascript:")) {
				this.openParagraph();
				this.pendingLink = href;
				this.page.beginLink(this.resolve(href), null);
			}
		}
		else if ("input".equals(name)) {
			this.openParagraph();
			String type = this.getAttribute("type");
			type = type == null ? "text" : type.toLowerCase();
			String fieldName = this.getAttribute("name");
			String value = this.getAttribute("value");
			if ("hidden".equals(type)) {
				this.page.addHidden(this.form, fieldName, null, value);
			}
			else if ("checkbox".equals(type) || "radio".equals(type)) {
				this.page.addCheckbox(this.form, utf8(fieldName), utf8(value == null ? "on" : value), utf8(""), 14, 14, this.hasAttribute("checked"), this.hasAttribute("disabled"), false, false);
			}
			else if ("submit".equals(type) || "image".equals(type) || "button".equals(type)) {
				this.page.addSubmit(this.form, fieldName, value == null ? "Submit" : value, 0);
			}
			else {
				int maxLength = 0;
				try {
					maxLength = Integer.parseInt(this.getAttribute("maxlength"));
				}
				catch (NumberFormatException ex) {
					maxLength = 0;
				}
				this.page.addInput(this.form, fieldName, null, value, null, 0, "password".equals(type) ? 2 : 1, maxLength, -1, 1, 0, this.hasAttribute("disabled"));
			}
		}
		else if ("textarea".equals(name)) {
			this.textareaName = this.getAttribute("name");
			this.textarea.setLength(0);
		}
		else if ("select".equals(name)) {
			this.openParagraph();
			this.page.addSelect(this.form, this.getAttribute("name"), 0, this.hasAttribute("multiple"));
		}
		else if ("option".equals(name)) {
			this.inOption = true;
			this.optionValue = this.getAttribute("value");
			this.optionSelected = this.hasAttribute("selected");
			this.optionText.setLength(0);
		}
	}

	protected void onEndTag(String name, int hash) {
		if ("script".equals(name) || "style".equals(name) || "noscript".equals(name)) {
			if (this.skipDepth > 0) {
				this.skipDepth--;
			}
			return;
		}
		if ("title".equals(name)) {
			this.inTitle = false;
			this.page.setTitle(this.title());
			return;
		}
		if (this.skipDepth > 0 || this.imagesOnly) {
			return;
		}
		if ("a".equals(name)) {
			if (this.pendingLink != null) {
				this.page.endLink();
				this.pendingLink = null;
			}
		}
		else if ("option".equals(name)) {
			if (this.inOption) {
				String text = this.optionText.toString().trim();
				this.page.addOption(text, this.optionValue == null ? text : this.optionValue, this.optionSelected);
				this.inOption = false;
			}
		}
		else if ("select".equals(name)) {
			this.page.endSelect(this.form);
		}
		else if ("textarea".equals(name)) {
			this.openParagraph();
			this.page.addInput(this.form, this.textareaName, null, this.textarea.toString(), null, 0, 4, 0, -1, 3, 0, false);
			this.textareaName = null;
		}
		else if ("form".equals(name)) {
			this.closeParagraph();
			this.form = -1;
		}
		else if (isBlock(name)) {
			this.closeParagraph();
		}
	}

	protected void onText(String text) {
		if (this.inTitle) {
			this.title.append(text);
			return;
		}
		if (this.skipDepth > 0 || this.imagesOnly) {
			return;
		}
		if (this.inOption) {
			this.optionText.append(text);
		}
		else if (this.textareaName != null) {
			this.textarea.append(text);
		}
		else {
			this.openParagraph();
			this.page.appendText(text);
			this.appendText(text);
		}
	}

	/**
	 * Parses the markup into the page and finishes it.
	 */
	void convert(java.io.InputStream in) {
		this.page.beginBody();
		this.load(in);
		this.closeParagraph();
		this.page.finish();
	}
}
