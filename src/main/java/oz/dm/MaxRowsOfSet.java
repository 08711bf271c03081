package oz.dm;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

/**
 * The row limit a client asks for one data set. On the wire: String set name, int max row (0 = no limit).
 */
public class MaxRowsOfSet {

	private String setName = "";
	private int maxRow = 0;

	public String GetSetName() {
		return setName;
	}

	public int GetMaxRow() {
		return maxRow;
	}

	public void Read(OZDataInputStream in) throws IOException {
		setName = in.readString();
		maxRow = in.readInt();
	}

	public void Write(OZDataOutputStream out) throws IOException {
		out.writeString(setName);
		out.writeInt(maxRow);
	}
}
