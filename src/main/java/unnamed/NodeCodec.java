package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The tagged-field node codec as the download list calls it; the codec itself is in
 * ParserSettings.
 */
public final class NodeCodec {
	public static PageData child(PageData node, int index) {
		return ParserSettings.getChild(node, index);
	}

	public static void read(DataInputStream in, PageData root) throws IOException {
		ParserSettings.readNode(in, root);
	}

	public static void write(DataOutputStream out, PageData root) throws IOException {
		ParserSettings.writeNode(out, root);
	}
}
