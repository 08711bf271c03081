package oz.dm;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

/**
 * The master field values a detail set is fetched with (one list per set of the master chain), walked
 * with Reset / Next / GetName / GetValue. On the wire: int count, then count x (String name, String value).
 */
public class MasterParamList {

	private Vector names = new Vector();
	private Vector values = new Vector();
	private int cursor = -1;

	public void Reset() {
		cursor = -1;
	}

	public boolean Next() {
		if (cursor + 1 >= names.size()) return false;
		cursor++;
		return true;
	}

	public String GetName() {
		return (String)names.elementAt(cursor);
	}

	public String GetValue() {
		return (String)values.elementAt(cursor);
	}

	public void read(OZDataInputStream in) throws IOException {
		names.clear();
		values.clear();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			names.addElement(in.readString());
			values.addElement(in.readString());
		}
		cursor = -1;
	}

	public void write(OZDataOutputStream out) throws IOException {
		out.writeInt(names.size());
		for (int i = 0; i < names.size(); i++) {
			out.writeString((String)names.elementAt(i));
			out.writeString((String)values.elementAt(i));
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("[");
		for (int i = 0; i < names.size(); i++) {
			if (i > 0) sb.append(",");
			sb.append(names.elementAt(i)).append("=").append(values.elementAt(i));
		}
		return sb.append("]").toString();
	}
}
