package oz.framework.cp.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oz.dm.Parameter;
import oz.framework.api.IReportInfo;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.message.FrameworkRequestDataModuleCM;
import oz.framework.cp.message.FrameworkRequestParameterCM;
import oz.framework.cp.message.FrameworkResponseDataModule;
import oz.framework.cp.message.FrameworkResponseParameter;
import oz.framework.cp.message.OZFrameworkConst;
import oz.framework.cp.message.repositoryex.OZRepositoryRequestItem;
import oz.framework.cp.message.repositoryex.OZRepositoryResponseItem;
import oz.framework.odm.OZDataSetInfo;
import oz.framework.odm.OZODIItem;
import oz.framework.odm.OZParameter;
import oz.framework.odm.OZReportParameter;
import oz.framework.repositoryex.adapter.impl.OZItemInfoImpl;
import oz.server.MessageHandler;
import oz.server.OZHttpServer;
import oz.server.ResourceManager;
import oz.server.servlet.OZHttpServletRequest;

/**
 * Makes OZ documents (OZD) on the server: the reports, their data bound by the server, and images,
 * in one ZIP. It talks to the server by TCP, by HTTP or, inside the server (JSP API), through
 * MessageHandler directly.
 * <pre>
 * ozd.properties   type (ozd|ozu), memo.allowed, report.count, application.NAME,
 *                  reportN.category/.item/.subdir, reportN.param.NAME, reportN.property.NAME,
 *                  reportN.url.K.J, reportN.frameworkurl.NAME(.charset), reportN.odi.ODI (path),
 *                  reportN.odiparam.ODI.NAME(.KEY), image.K (URL)
 * DIR/ITEM         the report file as the repository holds it (DIR = subdir, or reportN)
 * DIR/data/ODI.odd the bound data module: the FrameworkResponseDataModule after its class name
 * images/K/NAME    the images (ozp:// from the repository, relative to the first report's category)
 * </pre>
 * An OZU is the same without bound data.
 */
public class OZDMaker extends OZFrameworkMainServiceAPI {
	private ResourceManager resourceManager = null;
	private OZHttpServer server = null;
	private OZHttpServletRequest request = null;

	private String encoding = "UTF-8";
	private boolean memoAllowed = false;
	/** data module type on the server: 1 memory, 3 file */
	private int serverDMType = 1;

	/** the parameters given to the maker; they apply to every report */
	private final ReportInfo defaults = new ReportInfo("", "", "");
	private final Vector applicationParams = new Vector();
	private final Hashtable odiPaths = new Hashtable();
	private final Vector reports = new Vector();

	/** Inside the server: the requests go to a MessageHandler of the running server. */
	public OZDMaker(String userID, String encoding, ResourceManager resourceManager, OZHttpServer server, OZHttpServletRequest request) {
		super(userID, "", false);
		this.resourceManager = resourceManager;
		this.server = server;
		this.request = request;
		if (encoding != null && encoding.length() > 0) {
			this.encoding = encoding;
		}
	}

	public OZDMaker(String url, String user, String password, boolean memoAllowed) {
		this(url, user, password, memoAllowed, false);
	}

	/** @param encrypted send the user and password encrypted */
	public OZDMaker(String url, String user, String password, boolean memoAllowed, boolean encrypted) {
		super(url, user, password, encrypted);
		this.memoAllowed = memoAllowed;
	}

	public OZDMaker(String host, int port, String user, String password, boolean memoAllowed) {
		this(host, port, user, password, memoAllowed, false);
	}

	/** @param encrypted send the user and password encrypted */
	public OZDMaker(String host, int port, String user, String password, boolean memoAllowed, boolean encrypted) {
		super(host, port, user, password, encrypted);
		this.memoAllowed = memoAllowed;
	}

	protected InputStream exchange(byte[] bytes) throws IOException {
		if (resourceManager == null) {
			return super.exchange(bytes);
		}
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		new MessageHandler(resourceManager).fetchMessage(new DataInputStream(new ByteArrayInputStream(bytes)),
				new DataOutputStream(response), null, server, request == null ? null : request.getSession(false),
				request, null, request == null ? "127.0.0.1" : request.getRemoteAddr(), false, false, null);
		return new ByteArrayInputStream(response.toByteArray());
	}

	public void setMemoAllowed(boolean memoAllowed) {
		this.memoAllowed = memoAllowed;
	}

	/** the password of the user */
	public void setPassword(String password) {
		this.password = password;
	}

	/** "memory" or "file" */
	public void setServerDMType(String type) {
		serverDMType = "file".equalsIgnoreCase(type) ? 3 : 1;
	}

	public void addParameter(String name, String value) {
		defaults.addParameter(name, value);
	}

	public void addApplicationParameter(String name, String value) {
		applicationParams.add(new String[] { name, value });
	}

	public void addODIParameter(String odiName, String name, String value) {
		defaults.addODIParameter(odiName, name, value);
	}

	/** an ODI parameter with further values, written as reportN.odiparam.ODI.NAME.KEY */
	public void addODIParameter(String odiName, String name, String value, Hashtable values) {
		defaults.odiParams.add(new Object[] { odiName, name, value, values });
	}

	/** Where an ODI is in the repository (otherwise ODI.odi in the report's category). */
	public void registODIPath(String odiName, String path) throws IllegalArgumentException {
		if (odiName == null || odiName.length() == 0 || path == null || !path.toLowerCase().endsWith(".odi")) {
			throw new IllegalArgumentException("Invalid ODI path [" + odiName + " : " + path + "]");
		}
		odiPaths.put(odiName, path);
	}

	public IReportInfo addReport(String category, String item) {
		return addReport(category, item, "");
	}

	/** @param subDir the folder of the report in the document */
	public IReportInfo addReport(String category, String item, String subDir) {
		ReportInfo report = new ReportInfo(category, item, subDir);
		reports.add(report);
		return report;
	}

	/** the document of the added reports */
	public InputStream getOZD() throws OZCPException {
		return document("ozd", reports, null, true, false);
	}

	public InputStream getOZD2() throws OZCPException {
		return getOZD();
	}

	public InputStream getOZD2(String item, String category) throws OZCPException {
		return document("ozd", single(new ReportInfo(category, item, "")), null, true, false);
	}

	/** a document whose data comes from the scheduled data modules (SDM) of the ODIs in odiParams (ODI -> Hashtable of parameters) */
	public InputStream getOZD3(String item, String category, Hashtable odiParams) throws OZCPException {
		ReportInfo report = new ReportInfo(category, item, "");
		for (Enumeration e = odiParams == null ? new Hashtable().keys() : odiParams.keys(); e.hasMoreElements();) {
			String odi = (String) e.nextElement();
			Hashtable values = (Hashtable) odiParams.get(odi);
			for (Enumeration n = values.keys(); n.hasMoreElements();) {
				String name = (String) n.nextElement();
				report.addODIParameter(odi, name, String.valueOf(values.get(name)));
			}
		}
		return document("ozd", single(report), null, true, true);
	}

	public InputStream getOZD(String userID, String reportPath) throws OZCPException {
		return getOZD(userID, reportPath, null);
	}

	public InputStream getOZD(String userID, String reportPath, String[] imageURLs) throws OZCPException {
		return getOZD(userID, reportPath, imageURLs, false, null);
	}

	/**
	 * @param prepareParameter add the report's default values for the parameters not given
	 * @param properties report properties (name -> value)
	 */
	public InputStream getOZD(String userID, String reportPath, String[] imageURLs, boolean prepareParameter, Hashtable properties)
			throws OZCPException {
		setUser(userID);
		ReportInfo report = new ReportInfo(category(reportPath), item(reportPath), "");
		for (Enumeration e = properties == null ? new Hashtable().keys() : properties.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			report.addProperties(name, String.valueOf(properties.get(name)));
		}
		if (prepareParameter) {
			Parameter[] params = reportParameters(reportPath);
			for (int i = 0; i < params.length; i++) {
				String name = params[i].name;
				if (name.startsWith("[FORM].")) {
					name = name.substring(7);
					if (find(defaults.params, name, 0) == null) {
						report.addParameter(name, params[i].value);
					}
				} else if (name.indexOf('.') > 0) {
					String odi = name.substring(0, name.indexOf('.'));
					String odiParam = name.substring(odi.length() + 1);
					if (findODIParameter(odi, odiParam) == null) {
						report.addODIParameter(odi, odiParam, params[i].value);
					}
				}
			}
		}
		return document("ozd", single(report), imageURLs, true, false);
	}

	/** an OZU: the report and the images, without bound data */
	public InputStream getOZU(String userID, String reportPath, String[] imageURLs) throws OZCPException {
		setUser(userID);
		return document("ozu", single(new ReportInfo(category(reportPath), item(reportPath), "")), imageURLs, false, false);
	}

	/** the report's own parameters and its ODIs with their parameters */
	public OZReportParameter getOZReportParameter(String userID, String reportPath) throws OZCPException {
		setUser(userID);
		Parameter[] params = reportParameters(reportPath);
		Vector form = new Vector();
		for (int i = 0; i < params.length; i++) {
			if (params[i].name.startsWith("[FORM].")) {
				form.add(new OZParameter(params[i].name.substring(7), params[i].value));
			}
		}
		OZParameter[] formParams = new OZParameter[form.size()];
		form.copyInto(formParams);
		return new OZReportParameter(formParams, odiItems(params));
	}

	/** the parameters of the report's ODIs, named ODI.NAME */
	public OZParameter[] getODIParameter(String userID, String reportPath) throws OZCPException {
		setUser(userID);
		Parameter[] params = reportParameters(reportPath);
		Vector list = new Vector();
		for (int i = 0; i < params.length; i++) {
			if (!params[i].name.startsWith("[FORM].")) {
				list.add(new OZParameter(params[i].name, params[i].value));
			}
		}
		OZParameter[] result = new OZParameter[list.size()];
		list.copyInto(result);
		return result;
	}

	/** the report's ODIs with their parameters */
	public OZODIItem[] getOZQReportParameter(String userID, String reportPath) throws OZCPException {
		setUser(userID);
		return odiItems(reportParameters(reportPath));
	}

	/** the data sets of the report (FrameworkRequestDataModule 389) */
	public OZDataSetInfo[] getOZReportDataSetInfo(String userID, String reportPath) throws OZCPException {
		setUser(userID);
		FrameworkRequestDataModuleCM req = new FrameworkRequestDataModuleCM();
		req.setType(OZFrameworkConst.GET_EMPTY_DATAMODULE);
		req.setItemName(item(reportPath));
		req.setCategoryName(category(reportPath));
		FrameworkResponseDataModule response = new FrameworkResponseDataModule();
		send(req, response);
		return response.getDataInfo();
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
	}

	// ------------------------------------------------------------------------

	private void setUser(String userID) {
		if (userID != null && userID.length() > 0) {
			user = userID;
		}
	}

	private static Vector single(ReportInfo report) {
		Vector list = new Vector();
		list.add(report);
		return list;
	}

	private static String category(String path) {
		int slash = path.lastIndexOf('/');
		return slash <= 0 ? "/" : path.substring(0, slash);
	}

	private static String item(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private static String join(String category, String item) {
		return category.endsWith("/") ? category + item : category + "/" + item;
	}

	/** the first entry of list (arrays) whose element index is name */
	private static Object find(Vector list, String name, int index) {
		for (int i = 0; i < list.size(); i++) {
			Object[] entry = (Object[]) list.get(i);
			if (name.equals(entry[index])) {
				return entry;
			}
		}
		return null;
	}

	private Object findODIParameter(String odi, String name) {
		for (int i = 0; i < defaults.odiParams.size(); i++) {
			Object[] entry = (Object[]) defaults.odiParams.get(i);
			if (odi.equals(entry[0]) && name.equals(entry[1])) {
				return entry;
			}
		}
		return null;
	}

	/** the default parameters of a report (FrameworkRequestParameter 381): [FORM].NAME and ODI.NAME */
	private Parameter[] reportParameters(String reportPath) throws OZCPException {
		FrameworkRequestParameterCM req = new FrameworkRequestParameterCM();
		req.setType(OZFrameworkConst.GET_DEFAULT_PARAMETER);
		req.setItemName(item(reportPath));
		req.setItemType(OZItemInfoImpl.ITEM_TYPE_OZR);
		req.setCategoryName(category(reportPath));
		FrameworkResponseParameter response = new FrameworkResponseParameter();
		send(req, response);
		return response.getParameters() == null ? new Parameter[0] : response.getParameters();
	}

	private static OZODIItem[] odiItems(Parameter[] params) {
		Vector names = new Vector();
		Hashtable lists = new Hashtable();
		for (int i = 0; i < params.length; i++) {
			int dot = params[i].name.indexOf('.');
			if (params[i].name.startsWith("[FORM].") || dot <= 0) {
				continue;
			}
			String odi = params[i].name.substring(0, dot);
			if (!lists.containsKey(odi)) {
				names.add(odi);
				lists.put(odi, new Vector());
			}
			((Vector) lists.get(odi)).add(new OZParameter(params[i].name.substring(dot + 1), params[i].value));
		}
		OZODIItem[] items = new OZODIItem[names.size()];
		for (int i = 0; i < items.length; i++) {
			Vector list = (Vector) lists.get(names.get(i));
			OZParameter[] odiParams = new OZParameter[list.size()];
			list.copyInto(odiParams);
			items[i] = new OZODIItem((String) names.get(i), odiParams);
		}
		return items;
	}

	private InputStream document(String kind, Vector list, String[] imageURLs, boolean bind, boolean sdm) throws OZCPException {
		if (list.size() == 0) {
			throw new OZCPException("No report is added.");
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bytes);
			Properties manifest = new Properties();
			manifest.setProperty("type", kind);
			manifest.setProperty("memo.allowed", String.valueOf(memoAllowed));
			manifest.setProperty("report.count", String.valueOf(list.size()));
			for (int i = 0; i < applicationParams.size(); i++) {
				String[] p = (String[]) applicationParams.get(i);
				manifest.setProperty("application." + p[0], p[1]);
			}
			for (int i = 0; i < list.size(); i++) {
				ReportInfo report = (ReportInfo) list.get(i);
				String prefix = "report" + i;
				String dir = report.subDir == null || report.subDir.length() == 0 ? prefix : report.subDir;
				report.describe(manifest, prefix + ".", defaults);
				putEntry(zip, dir + "/" + report.item, getItem(join(report.category, report.item)));
				if (!bind) {
					continue;
				}
				Vector odis = new Vector();
				for (Enumeration e = odiPaths.keys(); e.hasMoreElements();) {
					odis.add(e.nextElement());
				}
				addODINames(odis, defaults.odiParams);
				addODINames(odis, report.odiParams);
				for (int j = 0; j < odis.size(); j++) {
					String odi = (String) odis.get(j);
					String path = odiPaths.containsKey(odi) ? (String) odiPaths.get(odi) : join(report.category, odi + ".odi");
					manifest.setProperty(prefix + ".odi." + odi, path);
					putEntry(zip, dir + "/data/" + odi + ".odd", bindData(path, odiParameters(odi, report), sdm));
				}
			}
			for (int k = 0; imageURLs != null && k < imageURLs.length; k++) {
				String url = imageURLs[k];
				byte[] image;
				if (url.startsWith("ozp://")) {
					image = getItem(join(((ReportInfo) list.get(0)).category, url.substring(6)));
				} else {
					InputStream in = new URL(url).openStream();
					try {
						image = readAll(in);
					} finally {
						close(in);
					}
				}
				manifest.setProperty("image." + k, url);
				putEntry(zip, "images/" + k + "/" + item(url), image);
			}
			zip.putNextEntry(new ZipEntry("ozd.properties"));
			Writer writer = new OutputStreamWriter(zip, encoding);
			manifest.store(writer, "OZ document");
			writer.flush();
			zip.closeEntry();
			zip.close();
			return new ByteArrayInputStream(bytes.toByteArray());
		} catch (IOException e) {
			cat.error("Fail to make the document", e);
			throw new OZCPException(e.getMessage());
		}
	}

	private static void addODINames(Vector odis, Vector odiParams) {
		for (int i = 0; i < odiParams.size(); i++) {
			Object odi = ((Object[]) odiParams.get(i))[0];
			if (!odis.contains(odi)) {
				odis.add(odi);
			}
		}
	}

	private Parameter[] odiParameters(String odi, ReportInfo report) {
		Vector list = new Vector();
		Vector[] sources = { defaults.odiParams, report.odiParams };
		for (int s = 0; s < sources.length; s++) {
			for (int i = 0; i < sources[s].size(); i++) {
				Object[] entry = (Object[]) sources[s].get(i);
				if (odi.equals(entry[0])) {
					list.add(new Parameter((String) entry[1], (String) entry[2]));
				}
			}
		}
		Parameter[] params = new Parameter[list.size()];
		list.copyInto(params);
		return params;
	}

	private static void putEntry(ZipOutputStream zip, String name, byte[] data) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toByteArray();
	}

	/** a repository item (OZRepositoryRequestItem 128) */
	private byte[] getItem(String path) throws OZCPException {
		OZRepositoryRequestItem req = new OZRepositoryRequestItem();
		req.setType(128);
		req.setiIDs(new String[] { path });
		req.setCompress(new boolean[] { false });
		req.setObjStreams(new boolean[] { false });
		OZRepositoryResponseItem response = new OZRepositoryResponseItem();
		send(req, response);
		InputStream[] streams = response.getItemStreams();
		if (streams == null || streams.length == 0 || streams[0] == null) {
			throw new OZCPException("Cannot get the item [" + path + "]");
		}
		try {
			return readAll(streams[0]);
		} catch (IOException e) {
			throw new OZCPException(e.getMessage());
		} finally {
			close(streams[0]);
		}
	}

	/** the data module of an ODI bound by the server (380 with parameters, or 382 from the SDM) */
	private byte[] bindData(String path, Parameter[] params, boolean sdm) throws OZCPException {
		FrameworkRequestDataModuleCM req = new FrameworkRequestDataModuleCM();
		req.setType(sdm ? OZFrameworkConst.GET_USDM : OZFrameworkConst.GET_DATAMODULE);
		req.setItemName(item(path));
		req.setItemType(OZItemInfoImpl.ITEM_TYPE_ODI);
		req.setCategoryName(category(path));
		req.setParameters(params);
		req.setDmType(serverDMType);
		req.setCachedDMType(serverDMType);
		req.setFetchMode(17);
		req.setInvalidDataSetList(new String[0]);
		OZDataInputStream in = sendRaw(req);
		try {
			return readAll(in);
		} catch (IOException e) {
			throw new OZCPException(e.getMessage());
		} finally {
			close(in);
		}
	}

	/** A report of the document and what goes with it. */
	private static class ReportInfo implements IReportInfo {
		final String category;
		final String item;
		final String subDir;
		final Vector params = new Vector();
		/** Object[] { odi, name, value, Hashtable or null } */
		final Vector odiParams = new Vector();
		final Vector properties = new Vector();
		final Vector urls = new Vector();
		final Vector frameworkURLs = new Vector();

		ReportInfo(String category, String item, String subDir) {
			this.category = category;
			this.item = item;
			this.subDir = subDir;
		}

		public void addParameter(String name, String value) {
			params.add(new String[] { name, value });
		}

		public void addODIParameter(String odiName, String name, String value) {
			odiParams.add(new Object[] { odiName, name, value, null });
		}

		public void addProperties(String name, String value) {
			properties.add(new String[] { name, value });
		}

		public void addURL(String[] url) {
			urls.add(url);
		}

		public void addFrameworkURL(String name, String url, String charset) {
			frameworkURLs.add(new String[] { name, url, charset });
		}

		void describe(Properties manifest, String prefix, ReportInfo defaults) {
			manifest.setProperty(prefix + "category", category);
			manifest.setProperty(prefix + "item", item);
			manifest.setProperty(prefix + "subdir", subDir == null ? "" : subDir);
			ReportInfo[] sources = { defaults, this };
			for (int s = 0; s < sources.length; s++) {
				for (int i = 0; i < sources[s].params.size(); i++) {
					String[] p = (String[]) sources[s].params.get(i);
					manifest.setProperty(prefix + "param." + p[0], p[1]);
				}
				for (int i = 0; i < sources[s].odiParams.size(); i++) {
					Object[] p = (Object[]) sources[s].odiParams.get(i);
					String key = prefix + "odiparam." + p[0] + "." + p[1];
					manifest.setProperty(key, (String) p[2]);
					Hashtable values = (Hashtable) p[3];
					for (Enumeration e = values == null ? new Hashtable().keys() : values.keys(); e.hasMoreElements();) {
						Object name = e.nextElement();
						manifest.setProperty(key + "." + name, String.valueOf(values.get(name)));
					}
				}
			}
			for (int i = 0; i < properties.size(); i++) {
				String[] p = (String[]) properties.get(i);
				manifest.setProperty(prefix + "property." + p[0], p[1]);
			}
			for (int i = 0; i < urls.size(); i++) {
				String[] u = (String[]) urls.get(i);
				for (int j = 0; j < u.length; j++) {
					manifest.setProperty(prefix + "url." + i + "." + j, u[j]);
				}
			}
			for (int i = 0; i < frameworkURLs.size(); i++) {
				String[] f = (String[]) frameworkURLs.get(i);
				manifest.setProperty(prefix + "frameworkurl." + f[0], f[1]);
				manifest.setProperty(prefix + "frameworkurl." + f[0] + ".charset", f[2] == null ? "" : f[2]);
			}
		}
	}
}
