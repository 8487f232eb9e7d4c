// Part of the stand-in for the browser's server (not the browser itself): see StubServer, which
// starts it with java server.StubServer [port [pagesDir [dataDir]]].
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

import unnamed.PageData;
import unnamed.ParserSettings;

/**
 * The app store "AS" exchange. The request is "AS", 0, 1, twelve bytes, then the
 * compressed node tree {1 page id; 2 app group; 3 device group}. The answer is "AS", 0, payload
 * type 0 (plain nodes), twelve zero bytes, then {1 status int, 2 message, 3 app records}. The apps
 * come from a catalogue file, one app a line: pageId|id|type|flag|name|url|icon, where icon names
 * a PNG of the pages folder (sent inline) or is empty; a url starting with "/" is on this server.
 */
final class AppStoreExchange {
	private final File catalogue;
	private final File icons;
	private final String self;

	AppStoreExchange(File catalogue, File icons, String self) {
		this.catalogue = catalogue;
		this.icons = icons;
		this.self = self;
	}

	/**
	 * The first catalogue page offering an app whose id is not in installed, else the first page.
	 */
	String pageWithNewApps(String[] installed) throws IOException {
		String[] lines = this.lines();
		String first = null;
		for (int i = 0; i < lines.length; i++) {
			String[] f = lines[i].trim().split("\\|", -1);
			if (f.length < 7) {
				continue;
			}
			if (first == null) {
				first = f[0];
			}
			if (!java.util.Arrays.asList(installed).contains(f[1])) {
				return f[0];
			}
		}
		return first == null ? "0" : first;
	}

	private String[] lines() throws IOException {
		return new String(StubServer.readAll(new FileInputStream(this.catalogue)), "UTF-8").split("\n");
	}

	byte[] answer(byte[] request) throws IOException {
		PageData root = new PageData();
		ParserSettings.readNode(new DataInputStream(new ByteArrayInputStream(Codec.decompress(request, 16))), root);
		String pageId = (String) Codec.field(root, 1).value;
		Vector apps = new Vector();
		String[] lines = this.lines();
		for (int i = 0; i < lines.length; i++) {
			String[] f = lines[i].trim().split("\\|", -1);
			if (f.length >= 7 && f[0].equals(pageId)) {
				apps.addElement(this.record(f));
			}
		}
		PageData reply = Codec.group(0, 2, new Object[0]);
		if (apps.size() == 0) {
			reply.value = new Object[] { Codec.node(1, 2, 1, new Integer(0)), Codec.node(2, 1, 12, "No apps for page " + pageId) };
		}
		else {
			PageData first = (PageData) apps.elementAt(0);
			for (int i = 1; i < apps.size(); i++) {
				((PageData) apps.elementAt(i - 1)).next = (PageData) apps.elementAt(i);
			}
			reply.value = new Object[] { Codec.node(1, 2, 1, new Integer(1)), first };
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { 'A', 'S', 0, 0 });
		out.write(new byte[12]);
		ParserSettings.writeNode(out, reply);
		return bytes.toByteArray();
	}

	/**
	 * One app record: 1 id, 2 type, 3 flag, 4 name, 5 url (an empty name or url is left out), 7
	 * icon inline (1) with 9 the icon bytes, or 7 = 0 with 8 the icon name.
	 */
	private PageData record(String[] f) throws IOException {
		Vector fields = new Vector();
		fields.addElement(Codec.node(1, 2, 1, new Integer(Integer.parseInt(f[1]))));
		fields.addElement(Codec.node(2, 2, 1, new Integer(Integer.parseInt(f[2]))));
		fields.addElement(Codec.node(3, 2, 11, "1".equals(f[3]) ? Boolean.TRUE : Boolean.FALSE));
		fields.addElement(Codec.node(4, 2, 12, f[4].length() == 0 ? null : f[4]));
		fields.addElement(Codec.node(5, 2, 12, f[5].length() == 0 ? null : f[5].startsWith("/") ? this.self + f[5] : f[5]));
		File icon = new File(this.icons, f[6] + ".png");
		if (f[6].length() > 0 && icon.isFile()) {
			fields.addElement(Codec.node(7, 2, 1, new Integer(1)));
			fields.addElement(Codec.node(9, 1, 13, StubServer.readAll(new FileInputStream(icon))));
		}
		else {
			fields.addElement(Codec.node(7, 2, 1, new Integer(0)));
			fields.addElement(Codec.node(8, 1, 12, f[6]));
		}
		Object[] children = new Object[fields.size()];
		fields.copyInto(children);
		return Codec.group(3, 3, children);
	}
}
