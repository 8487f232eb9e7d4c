// Part of the stand-in for the browser's server (not the browser itself): see StubServer, which
// starts it with java server.StubServer [port [pagesDir [dataDir]]].
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.NodeCodec;
import unnamed.PageData;

/**
 * The remote-download "UCLX" exchange. It
 * keeps the task list each session sends (add, delete, start, stop, rename), downloads the
 * files itself into its folder on a thread per task, and answers every exchange with the list
 * and one result per command.
 */
final class RemoteDownloads {
	private final File dir;
	/**
	 * Session token to its Vector of tasks.
	 */
	private final Hashtable sessions = new Hashtable();
	private int sessionCount = 0;
	private int keyCount = 0;
	private int listVersion = 1;

	/**
	 * One task: the file, where it comes from, and how far it got.
	 */
	static final class Task implements Runnable {
		String key;
		String url;
		byte[] cookie;
		byte[] referer;
		byte[] name;
		int size;
		int kind;
		int state;
		int progress;
		int time;
		File file;
		Thread thread;

		public void run() {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(this.url).openConnection();
				if (this.cookie != null && this.cookie.length > 0) {
					c.setRequestProperty("Cookie", new String(this.cookie, "UTF-8"));
				}
				if (this.referer != null && this.referer.length > 0) {
					c.setRequestProperty("Referer", new String(this.referer, "UTF-8"));
				}
				InputStream in = c.getInputStream();
				int total = c.getContentLength();
				if (total > 0) {
					this.size = total;
				}
				FileOutputStream out = new FileOutputStream(this.file);
				byte[] buffer = new byte[4096];
				int done = 0;
				int n;
				while (this.state == 1 && (n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					done += n;
					this.progress = this.size > 0 ? done * 100 / this.size : 0;
				}
				out.close();
				in.close();
				if (this.state == 1) {
					this.size = done;
					this.progress = 100;
					this.state = 3;
				}
			}
			catch (IOException e) {
				this.state = 2;
			}
		}

		synchronized void start() {
			if (this.state != 3 && (this.thread == null || !this.thread.isAlive())) {
				this.state = 1;
				this.thread = new Thread(this);
				this.thread.start();
			}
		}
	}

	RemoteDownloads(File dir) {
		this.dir = dir;
	}

	synchronized byte[] answer(byte[] request) throws IOException {
		PageData root = new PageData();
		NodeCodec.read(new DataInputStream(new ByteArrayInputStream(Codec.decompress(request, 16))), root);
		String token = null;
		Vector results = new Vector();
		Vector records = new Vector();
		for (PageData record = Codec.field(root, 1); record != null; record = record.next) {
			records.addElement(record);
			if (token == null) {
				token = string(record, 4);
			}
		}
		if (token == null || token.length() == 0) {
			// Only list queries carry the token: other commands go to the session holding their
			// task, or else to the latest session.
			token = this.sessionCount == 0 ? null : "s" + this.sessionCount;
			for (int i = 0; i < records.size(); i++) {
				String owner = this.owner(string((PageData) records.elementAt(i), 3));
				if (owner != null) {
					token = owner;
				}
			}
		}
		if (token == null || this.sessions.get(token) == null) {
			token = "s" + (++this.sessionCount);
			this.sessions.put(token, new Vector());
		}
		Vector tasks = (Vector) this.sessions.get(token);
		for (int i = 0; i < records.size(); i++) {
			PageData record = (PageData) records.elementAt(i);
			int command = number(record, 1);
			results.addElement(Codec.group(2, 3, new Object[] { Codec.node(1, 2, 1, new Integer(command)),
					Codec.node(2, 2, 1, new Integer(this.apply(tasks, command, record))), Codec.node(3, 2, 12, string(record, 2)),
					Codec.node(5, 1, 1, new Integer(this.listVersion)) }));
		}
		Object[] items = new Object[tasks.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = this.item((Task) tasks.elementAt(i));
			if (i > 0) {
				((PageData) items[i - 1]).next = (PageData) items[i];
			}
		}
		PageData list = Codec.group(1, 2, items.length == 0 ? new Object[] { Codec.node(4, 1, 12, token) }
				: new Object[] { items[0], Codec.node(4, 1, 12, token) });
		PageData reply = Codec.group(0, 2, results.size() == 0 ? new Object[] { list } : new Object[] { list, results.elementAt(0) });
		for (int i = 1; i < results.size(); i++) {
			((PageData) results.elementAt(i - 1)).next = (PageData) results.elementAt(i);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { 'U', 'C', 'L', 'X', 0, 1 });
		out.write(new byte[10]);
		NodeCodec.write(out, reply);
		return bytes.toByteArray();
	}

	/**
	 * The session whose list holds the task key, or null.
	 */
	private String owner(String key) {
		for (java.util.Enumeration e = this.sessions.keys(); key != null && e.hasMoreElements();) {
			String token = (String) e.nextElement();
			Vector tasks = (Vector) this.sessions.get(token);
			for (int i = 0; i < tasks.size(); i++) {
				if (((Task) tasks.elementAt(i)).key.equals(key)) {
					return token;
				}
			}
		}
		return null;
	}

	/**
	 * Carries out one command; returns its result code: 0 done, 4 no such task.
	 */
	private int apply(Vector tasks, int command, PageData record) {
		if (command == 1) {
			return 0;
		}
		if (command == 2) {
			Task task = new Task();
			task.key = "k" + (++this.keyCount);
			task.url = new String(bytes(record, 7));
			task.cookie = bytes(record, 8);
			task.referer = bytes(record, 9);
			task.name = bytes(record, 10);
			task.size = number(record, 11);
			task.kind = number(record, 12);
			task.time = (int) (System.currentTimeMillis() / 1000);
			this.dir.mkdirs();
			task.file = new File(this.dir, task.key);
			tasks.addElement(task);
			this.listVersion++;
			task.start();
			return 0;
		}
		Task task = null;
		String key = string(record, 3);
		for (int i = 0; i < tasks.size(); i++) {
			if (((Task) tasks.elementAt(i)).key.equals(key)) {
				task = (Task) tasks.elementAt(i);
			}
		}
		if (task == null) {
			return 4;
		}
		this.listVersion++;
		if (command == 3) {
			task.state = 2;
			tasks.removeElement(task);
			if (number(record, 13) != 0) {
				task.file.delete();
			}
		}
		else if (command == 4) {
			task.start();
		}
		else if (command == 5) {
			task.state = task.state == 3 ? 3 : 2;
		}
		else if (command == 6) {
			task.name = bytes(record, 10);
		}
		return 0;
	}

	private PageData item(Task task) {
		return Codec.group(1, 3, new Object[] { Codec.node(1, 2, 12, task.key), Codec.node(2, 2, 1, new Integer(task.state)),
				Codec.node(3, 2, 1, new Integer(task.progress)), Codec.node(5, 1, 13, task.url.getBytes()),
				Codec.node(6, 1, 13, task.cookie), Codec.node(7, 1, 13, task.referer), Codec.node(8, 1, 13, task.name),
				Codec.node(9, 1, 1, new Integer(task.size)), Codec.node(10, 1, 1, new Integer(task.time)),
				Codec.node(12, 1, 1, new Integer(task.kind)) });
	}

	private static String string(PageData record, int field) {
		PageData node = Codec.field(record, field);
		return node == null || node.value == null ? null : node.value instanceof String ? (String) node.value : new String((byte[]) node.value);
	}

	private static byte[] bytes(PageData record, int field) {
		PageData node = Codec.field(record, field);
		return node == null || node.value == null ? null : node.value instanceof byte[] ? (byte[]) node.value : ((String) node.value).getBytes();
	}

	private static int number(PageData record, int field) {
		PageData node = Codec.field(record, field);
		return node == null || !(node.value instanceof Integer) ? 0 : ((Integer) node.value).intValue();
	}
}
