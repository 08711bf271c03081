/*
 * Response holding a list of strings, sent either as XML or in the binary message format. write
 * uses XmlResultWriter on the raw stream when the service type is "XML". Otherwise it writes the
 * class name, environment, count and each string. read parses the binary form back, replacing any
 * earlier list.
 */
package oz.framework.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkResponseDAC extends OZCPResponseAbstract
		implements OZFrameworkConst {
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".FrameworkResponseCache");

	public FrameworkResponseDAC() {
		super();
		setClassName("oz.framework.cp.message.FrameworkResponseDAC");
	}

    protected Vector result = new Vector();
    
	/**
	 * Returns a copy of the list as an array; an empty list gives a zero-length array.
	 */
	public String[] getResult() {
		String[] args= new String[result.size()];
		result.copyInto(args);
		return args;
	}

	/**
	 * Appends rather than replaces, so two calls give two entries.
	 */
	public void setResult(String str) {
		result.add(str);
	}

	@Override
	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			int n= in.readInt();
			result = new Vector();
			for (int i= 0; i < n; i++) {
				String type = in.readString();
				result.add(type);
			}
			
		} catch (IOException e) {
			cat.error("Error occured during reading Message via network", e);
			throw e;
		}
	}

	@Override
	public void write(OZDataOutputStream out) throws IOException {
		try {
			// The comparison is case-sensitive, so "xml" takes the binary path.
			if(this.getServiceType().equals("XML"))
				writeXml(out);
			else
				writeStrings(out);
		} catch (IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}
	
	
	private void writeXml(OZDataOutputStream out) throws IOException {
		try {
			// Writes straight to the underlying stream, so no class name or environment comes
			// before the XML.
			OutputStream os = out.getOriginalOutputStream();
			oz.framework.ws.XmlResultWriter op = new oz.framework.ws.XmlResultWriter();
			op.write(os, result);
			os.flush();
		} catch (IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}
	
	private void writeStrings(OZDataOutputStream out) 
	throws IOException {
		out.writeString(getClassName());
		this.env.write(out);
		int n= result.size();
		out.writeInt(n);
		for (int i= 0; i < n; i++) {
			// The cast holds because setResult and read add only strings.
			out.writeString((String) result.elementAt(i));
		}

		out.flush();
	}
}
