package oz.framework.api;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZDMaker;
import oz.framework.odm.OZDataSetInfo;
import oz.framework.odm.OZODIItem;
import oz.framework.odm.OZParameter;
import oz.framework.odm.OZReportParameter;
import oz.util.StreamUtil;
import oz.util.path.PathNormalizer;

/**
 * Thin wrapper that passes every call to one OZDMaker. Parameters, ODI paths and reports added
 * through it stay on that maker, so later get or save calls on the same Module see them.
 */
public class Module {

	/**
	 * Every constructor either assigns this or throws, so it is non-null on any constructed
	 * Module.
	 */
	private OZDMaker maker = null;
	
	/**
	 * Constructor of the Module class.
	 * 
	 * @param serverIP
	 * @param port
	 * @param guest
	 * @param password
	 * @param memoAllowed
	 * @throws OZCPException
	 */
	public Module(String serverIP, int port, String guest, String password, boolean memoAllowed) throws OZCPException{
		maker = new OZDMaker(serverIP, port, guest, password, memoAllowed);
	}
	
	/**
	 * Constructor of the Module class.
	 * 
	 * @param serverIP
	 * @param port
	 * @param guest
	 * @param password
	 * @throws OZCPException
	 */
	public Module(String serverIP, int port, String guest, String password) throws OZCPException{
		// Same as the five-argument form with memoAllowed set to false.
		this(serverIP, port, guest, password, false);
	}
	
	/**
	 * Constructor of the Module class.
	 * 
	 * @param serverIP
	 * @param port
	 * @param guest
	 * @param password
	 * @param memoAllowed
	 * @param sl
	 * @throws OZCPException
	 */
	public Module(String serverIP, int port, String guest, String password, boolean memoAllowed, boolean sl) throws OZCPException{
		maker = new OZDMaker( serverIP,port, guest, password, memoAllowed, sl);
	}
	
	/**
	 * Constructor of the Module class.
	 * 
	 * @param serverURL
	 * @param guest
	 * @param password
	 * @param memoAllowed
	 * @throws OZCPException
	 */
	public Module(String serverURL, String guest, String password, boolean memoAllowed) throws OZCPException{
		maker = new OZDMaker(serverURL, guest, password, memoAllowed);
	}
	
	/**
	 * Constructor of the Module class.
	 * 
	 * @param serverURL
	 * @param guest
	 * @param password
	 * @throws OZCPException
	 */
	public Module(String serverURL, String guest, String password) throws OZCPException{
		// Same as the four-argument URL form with memoAllowed set to false.
		this(serverURL, guest, password, false);
	}
	
	/**
	 * Constructor of the Module class.
	 * 
	 * @param serverURL
	 * @param guest
	 * @param password
	 * @param memoAllowed
	 * @param sl
	 * @throws OZCPException
	 */
	public Module(String serverURL, String guest, String password, boolean memoAllowed, boolean sl) throws OZCPException{
		maker = new OZDMaker(serverURL, guest, password, memoAllowed, sl);
	}

	/**
	 * Set the property of memoAllowed.
	 * 
	 * @param memoAllowed true or false
	 */
	public void setMemoAllowed(boolean memoAllowed) {
		maker.setMemoAllowed(memoAllowed);
	}
	
	/**
	 * Set the password.
	 * 
	 * @param password
	 */
	public void setPassword(String password){
		maker.setPassword(password);
	}
	
	/**
	 * Add the parameter of the form.
	 * 
	 * @param paramName the name of the parameter.
	 * @param paramValue the value of the parameter.
	 */
	public void addParameter(String paramName, String paramValue){
		maker.addParameter(paramName, paramValue);
	}
	
	/**
	 * Add an application parameter.
	 * 
	 * @param paramName parameter name
	 * @param paramValue parameter bind value
	 */
	public void addApplicationParameter(String paramName, String paramValue){
		maker.addApplicationParameter(paramName, paramValue);
	}
	
	/**
	 * Add a parameter value of an ODI registered through registODIPath().
	 * 
	 * @param odiName name of ODI
	 * @param paramName parameter name of ODI
	 * @param paramValue parameter bind value of ODI
	 */
	public void addODIParameter(String odiName, String paramName, String paramValue){
		maker.addODIParameter(odiName, paramName, paramValue);
	}
	/**
	 * Register an ODI path on OZDMaker.
	 * 
	 * @param odiName name of ODI
	 * @param strPath path of the ODI
	 * @throws IllegalArgumentException
	 */
	public void registODIPath(String odiName, String strPath) throws IllegalArgumentException{
		maker.registODIPath(odiName, strPath);
	}
	
	/**
	 * Create an OZD and store it as a file.
	 * 
	 * @param filePathName path and file name where the ozd will be stored
	 * @param guest user ID
	 * @param strOZLFilePath path of the report
	 * @throws OZCPException
	 */
	public void saveOZD(String filePathName, String guest, String strOZLFilePath) throws OZCPException{
		InputStream is = null;
		FileOutputStream fos = null;
		try{	
			is = maker.getOZD(guest, strOZLFilePath);
			// Directories are created only after the stream was obtained, so a failed getOZD
			// leaves nothing new on disk.
			createParentDirectories(filePathName);
			fos = new FileOutputStream(filePathName);
			OZDMaker.copy(is, fos);
			fos.flush();
			fos.close();
		}catch(Exception e){
			// Any failure, including an OZCPException from getOZD, is rethrown as a new
			// OZCPException carrying only the message text, not the original cause.
			throw new OZCPException(e.getMessage());
		}finally{
			if(is != null){
				try{
					// Close errors are ignored so they cannot replace the result or an exception
					// already thrown.
					is.close();
				}catch(Exception e){
					
				}
			}
		}
	}
	
	/**
	 * Add a parameter value of an ODI registered through registODIPath(),
	 * together with a table of additional values.
	 * 
	 * @param odiName name of ODI
	 * @param paramName parameter name of ODI
	 * @param paramValue parameter bind value of ODI
	 * @param paramTable additional values passed on with the parameter
	 * @throws OZCPException
	 */
	public void addODIParameter(String odiName, String paramName, String paramValue, Hashtable paramTable) throws OZCPException{
		maker.addODIParameter(odiName, paramName, paramValue, paramTable);
	}
	
	/**
	 * Creates the missing parent folders of a target file. Only "/" is looked for after
	 * normalizing. For "D:/out/a.ozd" it makes "D:/out". A bare "a.ozd" has no "/", so nothing is
	 * made and the file lands in the working directory. A failed mkdirs is not reported here; the
	 * FileOutputStream that follows is what fails.
	 */
	private void createParentDirectories(String filePathName){
		File file = null;
		String parentName = null;
		
		filePathName = PathNormalizer.normalize(filePathName);
		if(filePathName.lastIndexOf("/") < 0){
			return;
		}
		parentName = filePathName.substring(0, filePathName.lastIndexOf("/"));
		
		file = new File(parentName);
		if(file.exists() == false){
			file.mkdirs();
		}
	}
	
	/**
	 * Create the ozd and send it back as an InputStream.
	 * 
	 * @param guest user ID
	 * @param strOZLFilePath path of the report
	 * @return ozd inputstream
	 * @throws OZCPException
	 */
	public InputStream getOZD(String guest, String strOZLFilePath) throws OZCPException{
		return maker.getOZD(guest, strOZLFilePath);
	}

	/**
	 * Create the ozd and store it as file.
	 * 
	 * @param filePathName path and file name where the ozd will be stored
	 * @param strUserID user ID
	 * @param strOZCFilePath path of the report
	 * @param saveImageURLs image URL list
	 * @throws OZCPException
	 */
	public void saveOZD(String filePathName, String strUserID, String strOZCFilePath, String[] saveImageURLs) throws OZCPException{
		InputStream is = null;
		FileOutputStream fos = null;
		try{	
			is = maker.getOZD(strUserID, strOZCFilePath, saveImageURLs);
			// The target's folders are prepared only after the OZD stream has been obtained.
			createParentDirectories(filePathName);
			fos = new FileOutputStream(filePathName);
			OZDMaker.copy(is, fos);
			fos.flush();
			fos.close();
		}catch(Exception e){
			// As in the other saveOZD, every exception type is folded into one OZCPException
			// holding the message only.
			throw new OZCPException(e.getMessage());
		}finally{
			if(is != null){
				try{
					is.close();
				}catch(Exception e){
					
				}
			}
		}
	}
	
	/**
	 * Create the ozu and store it as a file.
	 * 
	 * @param filePathName path and file name where the ozu will be stored
	 * @param strUserID user ID
	 * @param strOZCFilePath path of the report
	 * @param saveImageURLs image URL list
	 * @throws OZCPException
	 */
	public void saveOZU(String filePathName, String strUserID, String strOZCFilePath, String[] saveImageURLs) throws OZCPException{
		InputStream is = null;
		FileOutputStream fos = null;
		try{	
			is = maker.getOZU(strUserID, strOZCFilePath, saveImageURLs);
			// The target's folders are prepared only after the OZU stream has been obtained.
			createParentDirectories(filePathName);
			fos = new FileOutputStream(filePathName);
			OZDMaker.copy(is, fos);
			fos.flush();
			fos.close();
		}catch(Exception e){
			throw new OZCPException(e.getMessage());
		}finally{
			if(is != null){
				try{
					is.close();
				}catch(Exception e){
					
				}
			}
		}
	}
	
	/**
	 * Create the ozd and send it back as an inputstream.
	 * 
	 * @param strUserID user ID
	 * @param strOZCFilePath path of the report
	 * @param saveImageURLs image URL list
	 * @return ozd inputstream
	 * @throws OZCPException
	 */
	public InputStream getOZD(String strUserID, String strOZCFilePath, String[] saveImageURLs) throws OZCPException{
		return maker.getOZD(strUserID, strOZCFilePath, saveImageURLs);
	}
	
	
	/**
	 * Same as the three-argument getOZD, but also passes prepareParameter and properties through
	 * to the maker unchanged.
	 */
	public InputStream getOZD(String strUserID, String strOZCFilePath, String[] saveImageURLs, boolean prepareParameter, Hashtable properties) throws OZCPException{
		return maker.getOZD( strUserID,  strOZCFilePath,  saveImageURLs, prepareParameter, properties);
	}
	
	
	
	/**
	 * Create the ozu and send it back as an inputstream.
	 * 
	 * @param strUserID user ID
	 * @param strOZCFilePath path of the report
	 * @param saveImageURLs image URL list
	 * @return ozu inputstream
	 * @throws OZCPException
	 */
	public InputStream getOZU(String strUserID, String strOZCFilePath, String[] saveImageURLs) throws OZCPException{
		return maker.getOZU(strUserID, strOZCFilePath, saveImageURLs);
	}
	
	/**
	 * Add a report to the Module.
	 * 
	 * @param strOZCFilePath path of the report
	 * @param nPageNo page
	 * @return report information
	 * @throws OZCPException
	 */
	public IReportInfo addReport(String strOZCFilePath, String nPageNo) throws OZCPException{
		// The maker takes the page first and the path second, the reverse of this method's
		// parameter order.
		return maker.addReport(nPageNo, strOZCFilePath);
	}
	
	/**
	 * Add a report to the Module.
	 * 
	 * @param strOZCFilePath path of the report
	 * @param nPageNo page
	 * @param password password
	 * @return report information
	 * @throws OZCPException
	 */
	public IReportInfo addReport(String strOZCFilePath, String nPageNo, String password) throws OZCPException{
		// Same reversed order as the two-argument addReport, with the password passed last.
		return maker.addReport(nPageNo, strOZCFilePath, password);
	}
	
	/**
	 * Create ozd and send it as an inputstream. 
	 * 
	 * @return  ozd inputstream
	 * @throws OZCPException
	 */
	public InputStream getOZD() throws OZCPException{
		return maker.getOZD();
	}
	
	/**
	 * Create the ozd and store it as a file.
	 * 
	 * @param filePathName path and file name where the ozd will be stored
	 * @throws OZCPException
	 */
	public void saveOZD(String filePathName) throws OZCPException{
		// Called outside the try, so an OZCPException from getOZD reaches the caller as it is.
		// Only IOException from writing is wrapped.
		InputStream is = maker.getOZD();
		OutputStream os = null;
		try{
			createParentDirectories(filePathName);
			os = new BufferedOutputStream(new FileOutputStream(filePathName));
			StreamUtil.copy(is, os);
			os.flush();
		}catch(IOException e){
			throw new OZCPException( e.getMessage());
		}finally{
			// The output is closed before the input, and both are closed even when the copy fails.
			StreamUtil.close(os);
			if(is != null){
				try{
					is.close();
				}catch(Exception e){
					
				}
			}
		}
	}
	
	/**
	 * Retrieves the parameter information of the ozr.
	 * 
	 * @param strUserID user ID
	 * @param strOZRFilePath ozr path
	 * @return parameter information of the report
	 * @throws OZCPException
	 */
	public OZReportParameter getOZReportParameter(String strUserID, String strOZRFilePath) throws OZCPException{
		return maker.getOZReportParameter(strUserID, strOZRFilePath);
	}
	
	/**
	 * Get the ODI parameters of the report.
	 * 
	 * @param strUserID user ID
	 * @param strOZRFilePath ozr path
	 * @return ODI parameters
	 * @throws OZCPException
	 */
	public OZParameter[] getODIParameter(String strUserID, String strOZRFilePath) throws OZCPException{
		return maker.getODIParameter(strUserID, strOZRFilePath);
	}
	
	/**
	 * Get the ODI items of the report.
	 * 
	 * @param strUserID user ID
	 * @param strOZRFilePath ozr path
	 * @return ODI items
	 * @throws OZCPException
	 */
	public OZODIItem[] getOZQReportParameter(String strUserID, String strOZRFilePath) throws OZCPException{
		return maker.getOZQReportParameter(strUserID, strOZRFilePath);
	}
	
	/**
	 * Get the dataset information of the report.
	 * 
	 * @param strUserID user ID
	 * @param strOZRFilePath ozr path
	 * @return dataset information
	 * @throws OZCPException
	 */
	public OZDataSetInfo[] getOZReportDataSetInfo(String strUserID, String strOZRFilePath) throws OZCPException{
		return maker.getOZReportDataSetInfo(strUserID, strOZRFilePath);
	}
	
	/**
	 * @param args
	 */
	public static void main(String[] args) {
		System.out.println("NOT SUPPORT TEST PROGRAM");
        try{
        	String serverIP    = "203.0.113.10";
        	int port           = 8003;
        	String serverURL   = "http://203.0.113.11/oz/server";
        	String guest       = "admin";
        	String password    = "admin";
        	
        	// The sl flag is only accepted by the six-argument constructors.
        	Module module = new Module("127.0.0.1", port, guest, password, false, true);
        	
			// ODIs are registered before their parameters are added, as addODIParameter expects a
			// name already passed to registODIPath.
			module.registODIPath("OZP_PARAM", "/test/OZP_PARAM.odi");
			module.registODIPath("OZP_DB", "/test/OZP_DB.odi");

			
			module.addParameter("FORM_PARAM1", "COCO 폼 파라미터 1");
			module.addParameter("FORM_PARAM2", "COCO 폼 파라미터 2");
			
			module.addODIParameter("OZP_PARAM", "ODI_PARAM1", "테스트 ODI 파라미터 1");
			module.addODIParameter("OZP_PARAM", "ODI_PARAM2", "테스트 ODI 파라미터 2");
			
			module.addODIParameter("OZP_DB", "condition", "KIA");
			
			String[] imageURLs = {"http://203.0.113.20/img/ban_center.gif", "http://203.0.113.20/img/img_interview.gif",
					"ozp://img/netiq.gif", "ozp://img/credos.gif", "ozp://img/enterprise.gif", "ozp://img/sephia.gif"};
			// This overrides the false passed to the constructor, so the save below runs with
			// memos allowed.
			module.setMemoAllowed(true);
			module.saveOZD("D:/OZP_TEST_20050906.ozd", "OZP_TEST.ozr", "/", imageURLs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
