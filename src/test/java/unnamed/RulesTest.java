/*
 * Tests the low-level rules the browser rests on: the node codec, URL resolving and
 * percent-encoding, WML deck parsing, a failed request and an empty address. The codec test builds
 * a tree of PageData nodes with node(), writes it and checks the exact bytes through hex(). It
 * then reads those bytes back, both into an empty node and into a template node. The later tests
 * drive the running browser through BrowserTest helpers and check the visible page, the requests
 * sent and the message box, which toast() reads by reflection.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Rules the jobs rest on: the node codec, URL resolving and encoding, WML parsing, a failed
 * request and an empty address.
 */
public class RulesTest extends BrowserTest {
	/**
	 * Builds a bare node; the id is cast to short because the codec writes it as two bytes, e.g.
	 * field 3 becomes "0003" in the expected hex.
	 */
	static PageData node(int field, int type, Object value) {
		PageData n = new PageData();
		n.id = (short) field;
		n.type = type;
		n.value = value;
		return n;
	}

	static String hex(byte[] b) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			// OR-ing with 0x100 forces three hex digits, so dropping the first leaves two with a
			// leading zero: byte 9 gives 0x109, then "109", then "09", and byte -61 gives 0x1c3,
			// then "c3".
			s.append(Integer.toHexString(0x100 | b[i] & 0xff).substring(1));
		}
		return s.toString();
	}

	@Test
	public void nodeTreeRoundTripAndMalformedInput() throws Exception {
		PageData first = node(1, 12, "a");
		first.next = node(1, 12, "\u00e9");
		PageData root = node(0, 14, new Object[] { node(1, 1, new Integer(7)), node(2, 11, Boolean.TRUE), node(3, 13, new byte[] { 9, 8 }),
				node(4, 14, new Object[] { first }), node(5, 12, null) });
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		NodeCodec.write(new DataOutputStream(bytes), root);
		assertEquals("01000100000007" + "0b000201" + "0d0003000000020908" + "0e0004" + "0c00010000000161" + "0c000100000002c3a9" + "00" + "00",
				hex(bytes.toByteArray()));
		PageData read = new PageData();
		NodeCodec.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), read);
		// child() indexes the root's children in written order; node 5 had no value written, so
		// index 4 reads back as null.
		assertEquals(new Integer(7), NodeCodec.child(read, 0).value);
		assertEquals(Boolean.TRUE, NodeCodec.child(read, 1).value);
		PageData group = NodeCodec.child(read, 3);
		assertEquals("a", NodeCodec.child(group, 0).value);
		// The second string was stored as next of the first, not as a separate child, and comes
		// back the same way.
		assertEquals("\u00e9", NodeCodec.child(group, 0).next.value);
		assertNull(NodeCodec.child(read, 4));
		PageData template = node(0, 14, new Object[] { node(3, 13, null) });
		// Reading into a template whose only child is a type-13 node for field 3 puts the written
		// bytes into that node. The template's child 0 therefore gets {9, 8}, although it was
		// child 2 in the written tree.
		NodeCodec.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), template);
		assertArrayEquals(new byte[] { 9, 8 }, (byte[]) NodeCodec.child(template, 0).value);
		try {
			// A stream whose first type byte is 9 must fail with an IOException rather than be
			// skipped.
			NodeCodec.read(new DataInputStream(new ByteArrayInputStream(new byte[] { 9, 0, 1, 0 })), new PageData());
			fail("type 9 read");
		}
		catch (IOException expected) {
		}
		try {
			// This group has id 4 and holds one int child, then the stream ends without the 00
			// terminator, so the read runs out of input with EOFException.
			NodeCodec.read(new DataInputStream(new ByteArrayInputStream(new byte[] { 14, 0, 4, 1, 0, 1, 0, 0, 0, 7 })), new PageData());
			fail("unterminated group read");
		}
		catch (EOFException expected) {
		}
	}

	@Test
	public void linksAreResolvedAndTextIsEncoded() {
		// The base has a query and a fragment so the cases below show which parts each kind of
		// reference keeps or drops.
		String base = "http://a.example/b/c.html?x=1#top";
		assertEquals("http://a.example/d.html", UrlResolver.absolute(base, "../d.html"));
		assertEquals("http://a.example/b/e/f.html", UrlResolver.absolute(base, "./e/f.html"));
		assertEquals("http://a.example/b/c.html?q=2", UrlResolver.absolute(base, "?q=2"));
		// A fragment-only reference keeps the base query and replaces only the fragment.
		assertEquals("http://a.example/b/c.html?x=1#end", UrlResolver.absolute(base, "#end"));
		assertEquals("http://a.example/root", UrlResolver.absolute(base, "/root"));
		assertEquals("https://o.example/x", UrlResolver.absolute(base, "https://o.example/x"));
		// A reference starting with "//" takes the base's scheme and its own host.
		assertEquals("http://b.example/x", UrlResolver.resolve("http://a.example:81", base, "//b.example/x"));
		// With no base page, a root-relative path is joined to the first argument, keeping its
		// port 81.
		assertEquals("http://a.example:81/y", UrlResolver.resolve("http://a.example:81", null, "/y"));
		// Form encoding turns a space into '+' and escapes '/', '&' and '=', and it writes
		// non-ASCII as UTF-8 bytes, so the u-umlaut becomes %C3%BC.
		assertEquals("a+b%2F%C3%BC%26%3D", Encoder.encode("a b/\u00fc&="));
		// Encoding a whole address leaves '/' and an existing escape such as %41 alone, writing a
		// space as %20 instead of '+'.
		assertEquals("http://a.example/a%20b/%C3%BC?q=%41", new Encoder("http://a.example/a b/\u00fc?q=%41").encoded);
	}

	@Test
	public void wmlDeckShowsItsFirstCardWithLinksAndFields() throws Exception {
		String deck = "<?xml version=\"1.0\"?><wml><card id=\"one\" title=\"First\"><do type=\"refresh\"><refresh/></do>"
				+ "<p>Hello <b>deck</b><br/><a href=\"two.wml\">next</a> <input name=\"q\" value=\"x\"/>"
				+ "<anchor>Back<prev/></anchor></p></card><card id=\"two\" title=\"Second\"><p>Second card</p></card></wml>";
		WebPage page = WebPage.create();
		// The deck is parsed straight into a new page with no request, so only the parser decides
		// what the page shows.
		new WmlTagHandler(page, null, new DocumentState(), new ParserSettings(screen, "UTF-8", page, null, null))
				.load(new ByteArrayInputStream(deck.getBytes("UTF-8")), null);
		String text = textOf(page);
		assertTrue(text, text.indexOf("Hello deck") != -1 && text.indexOf("next") != -1);
		// Only the first card is shown; the second card's text must not appear.
		assertTrue(text, text.indexOf("Second card") == -1);
		assertEquals("First", page.getTitle());
		StringBuffer links = new StringBuffer();
		for (int i = 0; i < page.links.size(); i++) {
			// Element 0 of each links entry is the link's address; the anchor holding prev is
			// expected to appear as "ext:back".
			links.append(((Object[]) page.links.elementAt(i))[0]).append(' ');
		}
		assertTrue(links.toString(), links.toString().indexOf("two.wml") != -1 && links.toString().indexOf("ext:back") != -1);
		String[][] fields = page.getFormValues();
		// getFormValues returns names in row 0 and values in row 1, column by column.
		assertEquals("q", fields[0][0]);
		assertEquals("x", fields[1][0]);
	}

	/** A select named only by iname gives its options their 1-based index, the value the iname carries. */
	@Test
	public void wmlSelectNamedByInameGivesTheOptionIndex() throws Exception {
		// Served first so that the go target exists when the anchor is followed.
		page("got.wml", "<wml><card><p>Got</p></card></wml>");
		open(page("pick.wml", "<wml><card title=\"Pick\"><p><select iname=\"n\" ivalue=\"2\"><option value=\"a\">A</option>"
				+ "<option value=\"b\">B</option></select><anchor>Go<go href=\"got.wml\"><postfield name=\"n\" value=\"$(n)\"/>"
				+ "</go></anchor></p></card></wml>"));
		waitForPage("pick.wml");
		String[][] fields = page().getFormValues();
		assertEquals("n", fields[0][0]);
		// The select has no name, so its iname "n" carries ivalue 2, the 1-based index of the
		// second option, not that option's value "b".
		assertEquals("2", fields[1][0]);
		press(14);
		// The postfield's $(n) is replaced by the iname's value, so the request carries n=2.
		waitForRequest("got.wml?n=2");
	}

	@Test
	public void failedRequestKeepsThePageAndSaysSo() throws Exception {
		open(html("stay.html", "Stay", "<p>stay</p>"));
		waitForPage("stay.html");
		WebPage before = page();
		// A 404 with a type the browser cannot show must leave the current page in place.
		answer("/test/broken", 404, "application/x-unknown", "gone".getBytes());
		open(base.substring("http://".length()) + "/test/broken");
		waitForRequest("/test/broken");
		// The failure is reported in the message box with string 156.
		waitFor("toast", () -> toast().indexOf(StringTable.getString(156)) != -1);
		assertTrue(url(), url().endsWith("stay.html"));
		// The very same page object stays active, not a reload of stay.html.
		assertEquals(before, page());
	}

	@Test
	public void emptyAddressOpensNothing() throws Exception {
		// Tab and request counts taken before, to show that nothing new is opened or sent.
		int tabs = screen.items.size();
		int sent = requests.size();
		action(106);
		waitFor("address box", () -> current() instanceof TextBox);
		// An address of spaces only is submitted; the box must close back to the browser screen
		// without opening anything.
		type("   ", "goCommand");
		waitFor("browser screen", () -> current() == screen);
		assertEquals(tabs, screen.items.size());
		// Gives any request the blank address might have started time to reach the server before
		// the count is checked.
		sleep(300);
		assertEquals(sent, requests.size());
	}

	/** The text of the message box (toast) shown last. */
	static String toast() {
		try {
			// The box text is held in a private static field of BrowserScreen, read by reflection;
			// a null array gives an empty string.
			java.lang.reflect.Field f = BrowserScreen.class.getDeclaredField("lines");
			f.setAccessible(true);
			char[][] lines = (char[][]) f.get(null);
			StringBuffer s = new StringBuffer();
			for (int i = 0; lines != null && i < lines.length; i++) {
				s.append(lines[i]);
			}
			return s.toString();
		}
		catch (Exception e) {
			// Reflection failures are rethrown unchecked so the test fails at once.
			throw new RuntimeException(e);
		}
	}
}
