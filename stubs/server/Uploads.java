// Part of the stand-in for the browser's server (not the browser itself): see StubServer, which
// starts it with java server.StubServer [port [pagesDir [dataDir]]].
package server;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * The chunked upload. Each request carries sn, session, boundary, seq and end. The
 * first chunk (seq 0) starts with CR LF, the boundary, CR LF, a short length (fields + 2) and the
 * fields: byte count, then count x (UTF key, UTF value), one of them "filename"; the data
 * follows. The last chunk (end=1) ends with CR LF, the boundary, CR LF. The file is written under
 * the uploads folder; a chunk sent again (same seq) is not written twice.
 */
final class Uploads {
	private final File dir;
	/**
	 * sn + "/" + session to {File, Integer next seq}.
	 */
	private final Hashtable open = new Hashtable();

	Uploads(File dir) {
		this.dir = dir;
	}

	/**
	 * Writes one chunk and returns the upload_rst value: "0".
	 */
	synchronized String write(Hashtable params, byte[] body) throws IOException {
		String key = params.get("sn") + "/" + params.get("session");
		int seq = Integer.parseInt((String) params.get("seq"));
		byte[] boundary = ("\r\n" + params.get("boundary") + "\r\n").getBytes("ISO-8859-1");
		Object[] state = (Object[]) this.open.get(key);
		int start = 0;
		if (seq == 0) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(body, boundary.length, body.length - boundary.length));
			int length = in.readUnsignedShort();
			int count = in.readByte();
			String name = "upload";
			for (int i = 0; i < count; i++) {
				String field = in.readUTF();
				String value = in.readUTF();
				if ("filename".equals(field)) {
					name = new File(value).getName();
				}
			}
			File folder = new File(this.dir, String.valueOf(params.get("sn")));
			folder.mkdirs();
			File file = new File(folder, name);
			new FileOutputStream(file).close();
			this.open.put(key, state = new Object[] { file, new Integer(0) });
			start = boundary.length + length;
		}
		if (state == null || seq != ((Integer) state[1]).intValue()) {
			return "0";
		}
		int end = body.length;
		if ("1".equals(params.get("end"))) {
			end -= boundary.length;
			this.open.remove(key);
		}
		FileOutputStream out = new FileOutputStream((File) state[0], true);
		out.write(body, start, end - start);
		out.close();
		state[1] = new Integer(seq + 1);
		return "0";
	}
}
