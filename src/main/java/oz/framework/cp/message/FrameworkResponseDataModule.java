package oz.framework.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONObject;

import oz.dm.Parameter;
import oz.dm.convert.ConvertI2HC;
import oz.dm.hc.HCAbstractDataSet;
import oz.dm.hc.HCField;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataSetGrp;
import oz.dm.intermediate.IMemoryDataModule;
import oz.framework.cp.io.CompressedOutputStream;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.framework.odm.OZDataSetInfo;
import oz.server.servlet.OZHttpServletRequest;
import oz.util.OZAttributeList;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Answer of FrameworkRequestDataModule.
 * <p>
 * WriteDMCommon: class name, Environment, int type and, for a data module (380, 382, 383, 384), int client
 * module type, int fetch mode, boolean compressed. What follows depends on the type:
 * <pre>
 * 380, 382, 383  the bound module as IDataModule.Write writes it (deflated, CompressedOutputStream, when
 *                compressed). A streamed module (fetch mode 16) is written by the request itself after
 *                WriteDMCommon, in chunks (ChunkedOutputStream) or deflated, with the tokens IDataModule names.
 * 384            long modified time of the SDM file, String local cache key, int local cache length: the
 *                length the client gave stays when its copy is current, and then no module follows; 0 and
 *                the module as for 382 when it is not.
 * 381            the parameters as FrameworkResponseParameter writes them (name, value)
 * 800            int data-module version
 * 389            int count, then per set String name, String kind, boolean resolved, boolean position state,
 *                its attributes (OZAttributeList.write), int action
 * </pre>
 * In the XML service type (the web service) a module is written as XML in a SOAP envelope instead:
 * OZDATAMODULE, a DATASET NAME=.. per bound set (hidden sets left out), a ROW per row, a FIELD NAME=.. per
 * value (NULL="true" for null). For the OZ DataService (the HTTP request given, ozds.enable) it is written
 * in its ozds.format: XML (the same without envelope), JSON (an object of set name to an array of rows, each
 * an object of field name to text or null), CSV (per set a header line of field names and a line per row,
 * an empty line between sets) or SDM (the module's bytes, as an SDM file holds them); gzipped when the
 * request accepts gzip (OZHttpServer then says Content-Encoding gzip).
 */
public class FrameworkResponseDataModule extends OZCPResponseAbstract implements OZFrameworkConst {
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".FrameworkResponseDataModule");

	private static final String ENVELOPE_START = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">\n<SOAP-ENV:Body>\n";
	private static final String ENVELOPE_END = "</SOAP-ENV:Body>\n</SOAP-ENV:Envelope>\n";

	protected IDataModule dataModule;
	protected int dmType = -1;
	protected int fetchMode = -1;
	protected boolean compress = false;
	protected boolean invalidCaching = false;
	protected long modifiedTime = 0;
	protected String localCacheKey = "";
	protected int localCacheLength = 0;
	protected Parameter[] parameters = new Parameter[0];
	protected int dmVersion = 0;
	protected OZDataSetInfo[] dataInfo = new OZDataSetInfo[0];
	protected OZHttpServletRequest httpRequest;

	public FrameworkResponseDataModule() {
		setClassName("oz.framework.cp.message.FrameworkResponseDataModule");
	}

	public IDataModule getDataModule() {
		return dataModule;
	}

	public void setDataModule(IDataModule dataModule) {
		this.dataModule = dataModule;
	}

	public void setDmType(int dmType) {
		this.dmType = dmType;
	}

	public int getDmType() {
		return dmType;
	}

	public void setFetchMode(int fetchMode) {
		this.fetchMode = fetchMode;
	}

	public int getFetchMode() {
		return fetchMode;
	}

	public void setCompress(boolean compress) {
		this.compress = compress;
	}

	/** The module is in no cache: it is cleaned up once written. */
	public void SetInvalidCaching(boolean invalidCaching) {
		this.invalidCaching = invalidCaching;
	}

	public void setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	public void setLoaclCacheKey(String localCacheKey) {
		this.localCacheKey = localCacheKey;
	}

	public void setLoaclCacheLength(int localCacheLength) {
		this.localCacheLength = localCacheLength;
	}

	public void setParameters(Parameter[] parameters) {
		this.parameters = parameters;
	}

	public Parameter[] getParameters() {
		return parameters;
	}

	public void setDMVersion(int dmVersion) {
		this.dmVersion = dmVersion;
	}

	public int getDMVersion() {
		return dmVersion;
	}

	public void setDataInfo(OZDataSetInfo[] dataInfo) {
		this.dataInfo = dataInfo;
	}

	public OZDataSetInfo[] getDataInfo() {
		return dataInfo;
	}

	/** The request of the OZ DataService (ozds.enable): the module is written in its ozds.format. */
	public void setHttpRequest(OZHttpServletRequest httpRequest) {
		this.httpRequest = httpRequest;
	}

	private boolean isModuleType() {
		return type == GET_DATAMODULE || type == GET_USDM || type == GET_APPLICATION_DM || type == GET_USDM2;
	}

	public void WriteDMCommon(OZDataOutputStream out) throws IOException {
		out.writeString(getClassName());
		env.write(out);
		out.writeInt(getType());
		if (isModuleType()) {
			out.writeInt(dmType);
			out.writeInt(fetchMode);
			out.writeBoolean(compress);
		}
	}

	public void write(OZDataOutputStream out) throws IOException {
		try {
			if ("XML".equals(getServiceType()) && isModuleType() && dataModule != null) {
				writeService(out.getOriginalOutputStream());
			} else {
				WriteDMCommon(out);
				switch (type) {
					case GET_DATAMODULE:
					case GET_USDM:
					case GET_APPLICATION_DM:
						writeModule(out);
						break;
					case GET_USDM2:
						out.writeLong(modifiedTime);
						out.writeString(localCacheKey);
						out.writeInt(localCacheLength);
						if (localCacheLength == 0) {
							writeModule(out);
						}
						break;
					case GET_DEFAULT_PARAMETER:
						FrameworkResponseParameter.writeParameters(out, parameters, false);
						break;
					case GET_DM_VERSION:
						out.writeInt(dmVersion);
						break;
					case GET_EMPTY_DATAMODULE:
						out.writeInt(dataInfo.length);
						for (int i = 0; i < dataInfo.length; i++) {
							out.writeString(dataInfo[i].getName());
							out.writeString(dataInfo[i].getKind());
							out.writeBoolean(dataInfo[i].isResolved());
							out.writeBoolean(dataInfo[i].getPositionState());
							(dataInfo[i].getAttributes() == null ? new OZAttributeList() : dataInfo[i].getAttributes()).write(out);
							out.writeInt(dataInfo[i].getAction());
						}
						break;
				}
			}
			out.flush();
		} catch (IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		} finally {
			if (invalidCaching && dataModule != null) {
				try {
					dataModule.Close();
					dataModule.CleanUp();
				} catch (IOException e) {
					cat.debug("Fail to clean up the data module", e);
				}
			}
		}
	}

	private void writeModule(OZDataOutputStream out) throws IOException {
		if (!compress) {
			dataModule.Write(out);
			return;
		}
		CompressedOutputStream zip = new CompressedOutputStream(out);
		OZDataOutputStream zout = new OZDataOutputStream(zip);
		dataModule.Write(zout);
		zout.flush();
		zip.close();
	}

	/** The client half; a whole module is read into a memory module (a streamed one, fetch mode 16, is refused). */
	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());
			if (isModuleType()) {
				dmType = in.readInt();
				fetchMode = in.readInt();
				compress = in.readBoolean();
			}
			switch (type) {
				case GET_DATAMODULE:
				case GET_USDM:
				case GET_APPLICATION_DM:
					readModule(in);
					break;
				case GET_USDM2:
					modifiedTime = in.readLong();
					localCacheKey = in.readString();
					localCacheLength = in.readInt();
					if (localCacheLength == 0) {
						readModule(in);
					}
					break;
				case GET_DEFAULT_PARAMETER:
					parameters = FrameworkResponseParameter.readParameters(in, false);
					break;
				case GET_DM_VERSION:
					dmVersion = in.readInt();
					break;
				case GET_EMPTY_DATAMODULE:
					dataInfo = new OZDataSetInfo[in.readInt()];
					for (int i = 0; i < dataInfo.length; i++) {
						String name = in.readString();
						String kind = in.readString();
						boolean resolved = in.readBoolean();
						boolean positionState = in.readBoolean();
						OZAttributeList attributes = new OZAttributeList();
						attributes.read(in);
						dataInfo[i] = new OZDataSetInfo(name, kind, resolved, positionState, attributes, in.readInt());
					}
					break;
			}
		} catch (IOException e) {
			cat.error("Error occured during reading Message via network", e);
			throw e;
		}
	}

	private void readModule(OZDataInputStream in) throws IOException {
		if (fetchMode == 16) {
			throw new IOException("A streamed data module (fetch mode " + fetchMode + ") is not read as a message");
		}
		dataModule = new IMemoryDataModule();
		dataModule.Read(compress ? new OZDataInputStream(new InflaterInputStream(in)) : in);
	}

	//////////////////////////////////////////////////////////////////
	// web service and OZ DataService

	private void writeService(OutputStream os) throws IOException {
		String format = httpRequest == null ? null : httpRequest.getParameter("ozds.format");
		GZIPOutputStream gzip = null;
		if (format != null) {
			String accept = httpRequest.getHeader("Accept-Encoding");
			if (accept != null && accept.indexOf("gzip") > -1) {
				gzip = new GZIPOutputStream(os);
				os = gzip;
			}
		}
		if ("SDM".equalsIgnoreCase(format)) {
			OZDataOutputStream out = new OZDataOutputStream(os);
			dataModule.Write(out);
			out.flush();
		} else {
			Writer writer = new OutputStreamWriter(os, "UTF-8");
			if ("JSON".equalsIgnoreCase(format)) {
				writeJson(writer);
			} else if ("CSV".equalsIgnoreCase(format)) {
				writeCsv(writer);
			} else {
				writeXml(writer, format == null);
			}
			writer.flush();
		}
		if (gzip != null) {
			gzip.finish();
		}
		os.flush();
	}

	/** The bound sets of the module to write: Object[] { set name, HCAbstractDataSet[] instances, IDataSetGrp }. */
	private Object[][] boundSets() throws IOException {
		ConvertI2HC convert = new ConvertI2HC();
		Vector sets = new Vector();
		for (int g = 0; g < dataModule.GetDataSetGrpCount(); g++) {
			IDataSetGrp grp = dataModule.GetDataSetGrp(g);
			if (grp.GetHidden()) {
				continue;
			}
			HCAbstractDataSet[] instances = new HCAbstractDataSet[grp.GetDataSetCount()];
			for (int s = 0; s < instances.length; s++) {
				instances[s] = convert.Transe(grp.GetDataSet(s), dataModule, grp.GetName());
			}
			sets.add(new Object[] { grp.GetName(), instances, grp });
		}
		Object[][] array = new Object[sets.size()][];
		sets.copyInto(array);
		return array;
	}

	private void writeXml(Writer out, boolean envelope) throws IOException {
		if (envelope) {
			out.write(ENVELOPE_START);
		} else {
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		}
		out.write("<OZDATAMODULE>\n");
		Object[][] sets = boundSets();
		for (int i = 0; i < sets.length; i++) {
			out.write("<DATASET NAME=\"" + escape((String) sets[i][0]) + "\">\n");
			HCAbstractDataSet[] instances = (HCAbstractDataSet[]) sets[i][1];
			for (int s = 0; s < instances.length; s++) {
				instances[s].first();
				while (instances[s].next()) {
					out.write("<ROW>");
					HCField[] fields = instances[s].getFields();
					for (int f = 0; f < fields.length; f++) {
						out.write("<FIELD NAME=\"" + escape(fields[f].getFieldName()) + "\"");
						out.write(fields[f].isNull() ? " NULL=\"true\"/>" : ">" + escape(fields[f].getString()) + "</FIELD>");
					}
					out.write("</ROW>\n");
				}
			}
			out.write("</DATASET>\n");
		}
		out.write("</OZDATAMODULE>\n");
		if (envelope) {
			out.write(ENVELOPE_END);
		}
	}

	private void writeJson(Writer out) throws IOException {
		out.write("{");
		Object[][] sets = boundSets();
		for (int i = 0; i < sets.length; i++) {
			out.write((i > 0 ? ",\n" : "\n") + JSONObject.quote((String) sets[i][0]) + ":[");
			HCAbstractDataSet[] instances = (HCAbstractDataSet[]) sets[i][1];
			boolean firstRow = true;
			for (int s = 0; s < instances.length; s++) {
				instances[s].first();
				while (instances[s].next()) {
					out.write(firstRow ? "\n{" : ",\n{");
					firstRow = false;
					HCField[] fields = instances[s].getFields();
					for (int f = 0; f < fields.length; f++) {
						out.write((f > 0 ? "," : "") + JSONObject.quote(fields[f].getFieldName()) + ":"
								+ (fields[f].isNull() ? "null" : JSONObject.quote(fields[f].getString())));
					}
					out.write("}");
				}
			}
			out.write("]");
		}
		out.write("\n}\n");
	}

	private void writeCsv(Writer out) throws IOException {
		Object[][] sets = boundSets();
		for (int i = 0; i < sets.length; i++) {
			if (i > 0) {
				out.write("\r\n");
			}
			IDataSetGrp grp = (IDataSetGrp) sets[i][2];
			for (int f = 0; f < grp.GetFieldCount(); f++) {
				out.write((f > 0 ? "," : "") + csv(grp.GetFieldName(f)));
			}
			out.write("\r\n");
			HCAbstractDataSet[] instances = (HCAbstractDataSet[]) sets[i][1];
			for (int s = 0; s < instances.length; s++) {
				instances[s].first();
				while (instances[s].next()) {
					HCField[] fields = instances[s].getFields();
					for (int f = 0; f < fields.length; f++) {
						out.write((f > 0 ? "," : "") + (fields[f].isNull() ? "" : csv(fields[f].getString())));
					}
					out.write("\r\n");
				}
			}
		}
	}

	private static String csv(String value) {
		if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
			return value;
		}
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}

	private static String escape(String value) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
