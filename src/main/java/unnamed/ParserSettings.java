package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The tagged-field node codec (NodeCodec is the same codec under another name) and the settings of
 * one parse: the charset a markup parser decodes with, and the sectioned settings stream read by
 * parse(Hashtable).
 *
 * Node layout (big-endian, DataOutputStream):
 *   group   = entry* byte 0                    (a top-level group may also end at end of stream)
 *   entry   = byte type, ushort field, payload
 *   payload = type 1 int: int | type 11 boolean: byte 0/1 | type 12 string: int n, n UTF-8 bytes
 *             | type 13 raw bytes: int n, n bytes | type 14 group: group
 * A repeated field is one entry per occurrence. The label is not written: it lives in the
 * template. writeNode writes the children of the root (each with its next chain) and skips nodes
 * whose value is null. readNode fills the template children of the root by field number (a second
 * occurrence is chained to the first through next) and appends fields the template lacks.
 *
 * Sections layout of parse(Hashtable): int count, then count x (UTF name, int n, n bytes).
 */
public final class ParserSettings {
	public CacheRequest cacheRequest = null;

	private final String charset;

	private final DataInputStream in;

	/**
	 * screen and page name the owner of the response; the charset is the one the markup of the
	 * response is decoded with, null meaning UTF-8.
	 */
	public ParserSettings(BrowserScreen screen, String charset, WebPage page, DataInputStream in, CountingInputStream counter) {
		this.charset = charset;
		this.in = in;
	}

	public final String charset() {
		return this.charset == null ? "UTF-8" : this.charset;
	}

	/**
	 * Reads every section of the stream into sections: name to a PageData whose name is the
	 * section name and whose value is the section's bytes.
	 */
	public final void parse(Hashtable sections) throws IOException {
		int count = this.in.readInt();
		for (int i = 0; i < count; i++) {
			PageData section = new PageData();
			section.name = this.in.readUTF();
			byte[] data = new byte[this.in.readInt()];
			this.in.readFully(data);
			section.type = 13;
			section.value = data;
			sections.put(section.name, section);
		}
	}

	/**
	 * Builds the node trees of the template called name. templates maps a template name to its
	 * encoded bytes: one or more groups one after the other. The first is read into root, each
	 * further one into a new node. Returns null when there is no such template.
	 */
	public static Vector parse(Hashtable templates, String name, PageData root, BrowserScreen screen) throws IOException {
		byte[] data;
		if (templates == null || name == null || (data = (byte[]) templates.get(name)) == null) {
			return null;
		}
		Vector nodes = new Vector();
		ByteArrayInputStream bytes = new ByteArrayInputStream(data);
		DataInputStream din = new DataInputStream(bytes);
		PageData node = root;
		while (bytes.available() > 0) {
			if (node == null) {
				node = new PageData();
			}
			readNode(din, node);
			nodes.addElement(node);
			node = null;
		}
		return nodes;
	}

	/**
	 * The child at position index of a group, or null.
	 */
	public static PageData getChild(PageData node, int index) {
		if (node == null || !(node.value instanceof Object[])) {
			return null;
		}
		Object[] children = (Object[]) node.value;
		if (index < 0 || index >= children.length) {
			return null;
		}
		return (PageData) children[index];
	}

	public static void readNode(DataInputStream in, PageData root) throws IOException {
		root.status = 0;
		if (root.type == 0) {
			root.type = 14;
		}
		readGroup(in, root, true);
	}

	public static void writeNode(DataOutputStream out, PageData root) throws IOException {
		writeGroup(out, root);
	}

	private static void readGroup(DataInputStream in, PageData node, boolean topLevel) throws IOException {
		Object[] template = node.value instanceof Object[] ? (Object[]) node.value : new Object[0];
		for (int i = 0; i < template.length; i++) {
			clear((PageData) template[i]);
		}
		Vector added = null;
		int type;
		while ((type = in.read()) != 0) {
			if (type < 0) {
				if (topLevel) {
					break;
				}
				throw new EOFException();
			}
			int field = in.readUnsignedShort();
			PageData slot = find(template, field);
			if (slot == null && added != null) {
				for (int i = 0; i < added.size() && slot == null; i++) {
					if (((PageData) added.elementAt(i)).id == field) {
						slot = (PageData) added.elementAt(i);
					}
				}
			}
			PageData target;
			if (slot == null) {
				target = new PageData();
				target.id = (short) field;
				target.type = type;
				target.flags = 1;
				if (added == null) {
					added = new Vector();
				}
				added.addElement(target);
			}
			else if (slot.status != 0) {
				target = slot;
			}
			else {
				// A further occurrence: a fresh copy of the template chained behind the last one.
				target = copy(slot);
				PageData last = slot;
				while (last.next != null) {
					last = last.next;
				}
				last.next = target;
			}
			target.status = 0;
			readValue(in, type, target);
		}
		if (added != null) {
			Object[] children = new Object[template.length + added.size()];
			System.arraycopy(template, 0, children, 0, template.length);
			for (int i = 0; i < added.size(); i++) {
				children[template.length + i] = added.elementAt(i);
			}
			template = children;
		}
		node.value = template;
	}

	private static void readValue(DataInputStream in, int type, PageData target) throws IOException {
		switch (type) {
		case 1:
			target.value = new Integer(in.readInt());
			break;
		case 11:
			target.value = in.readByte() != 0 ? Boolean.TRUE : Boolean.FALSE;
			break;
		case 12:
		case 13: {
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			// The template decides between text and bytes; both travel the same way.
			target.value = target.type == 13 ? (Object) data : new String(data, "UTF-8");
			break;
		}
		case 14:
			readGroup(in, target, false);
			break;
		default:
			throw new IOException("node type " + type);
		}
	}

	private static PageData find(Object[] children, int field) {
		for (int i = 0; i < children.length; i++) {
			if (((PageData) children[i]).id == field) {
				return (PageData) children[i];
			}
		}
		return null;
	}

	/**
	 * Marks a template node unread and drops what an earlier read left in it.
	 */
	private static void clear(PageData node) {
		node.status = -1;
		node.next = null;
		if (!(node.value instanceof Object[])) {
			node.value = null;
		}
	}

	/**
	 * An unread copy of a template node and of its group children.
	 */
	private static PageData copy(PageData node) {
		PageData copy = new PageData();
		copy.id = node.id;
		copy.flags = node.flags;
		copy.type = node.type;
		copy.status = -1;
		if (node.value instanceof Object[]) {
			Object[] children = (Object[]) node.value;
			Object[] copies = new Object[children.length];
			for (int i = 0; i < children.length; i++) {
				copies[i] = copy((PageData) children[i]);
			}
			copy.value = copies;
		}
		return copy;
	}

	private static void writeGroup(DataOutputStream out, PageData node) throws IOException {
		if (node.value instanceof Object[]) {
			Object[] children = (Object[]) node.value;
			for (int i = 0; i < children.length; i++) {
				for (PageData child = (PageData) children[i]; child != null; child = child.next) {
					writeEntry(out, child);
				}
			}
		}
		out.writeByte(0);
	}

	private static void writeEntry(DataOutputStream out, PageData node) throws IOException {
		if (node.value == null) {
			return;
		}
		out.writeByte(node.type);
		out.writeShort(node.id);
		switch (node.type) {
		case 1:
			out.writeInt(((Integer) node.value).intValue());
			break;
		case 11:
			out.writeByte(((Boolean) node.value).booleanValue() ? 1 : 0);
			break;
		case 12:
		case 13: {
			byte[] data = node.value instanceof String ? ((String) node.value).getBytes("UTF-8") : (byte[]) node.value;
			out.writeInt(data.length);
			out.write(data);
			break;
		}
		case 14:
			writeGroup(out, node);
			break;
		default:
			throw new IOException("node type " + node.type);
		}
	}
}
