// Part of the stand-in for the browser's server (not the browser itself): see StubServer, which
// starts it with java server.StubServer [port [pagesDir [dataDir]]].
package server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import unnamed.PageData;

/**
 * Node building for the replies, and the request bodies' decompression.
 */
final class Codec {
	static PageData node(int field, int label, int type, Object value) {
		PageData node = new PageData();
		node.id = (short) field;
		node.flags = (byte) label;
		node.type = type;
		node.value = value;
		return node;
	}

	/**
	 * The child of a group with the given field number, or null.
	 */
	static PageData field(PageData node, int field) {
		Object[] children = node.value instanceof Object[] ? (Object[]) node.value : new Object[0];
		for (int i = 0; i < children.length; i++) {
			if (((PageData) children[i]).id == field) {
				return (PageData) children[i];
			}
		}
		return null;
	}

	static PageData group(int field, int label, Object[] children) {
		return node(field, label, 14, children);
	}

	/**
	 * The body after the header of the given length, as Compressor.compress made it, inflated.
	 */
	static byte[] decompress(byte[] body, int header) throws IOException {
		return StubServer.readAll(new GZIPInputStream(new ByteArrayInputStream(body, header, body.length - header)));
	}
}
