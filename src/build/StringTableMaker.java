import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Build step: turns the one-entry-per-line list into the string table resource in the layout
 * StringTable.load reads (int count, byte 0, one UTF string of all entries, one short length per
 * entry). Run as: java StringTableMaker.java <list> <resource>
 */
public class StringTableMaker {
	public static void main(String[] args) throws Exception {
		Vector entries = new Vector();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(args[0]), "UTF-8"));
		StringBuffer all = new StringBuffer();
		for (String line; (line = in.readLine()) != null;) {
			entries.addElement(line);
			all.append(line);
		}
		in.close();
		new java.io.File(args[1]).getParentFile().mkdirs();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(args[1]));
		out.writeInt(entries.size());
		out.writeByte(0);
		out.writeUTF(all.toString());
		for (int i = 0; i < entries.size(); i++) {
			out.writeShort(((String) entries.elementAt(i)).length());
		}
		out.close();
	}
}
