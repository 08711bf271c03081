/*
 * Lists the scheduler's server log files and prepares them for download. listLogFiles maps the
 * files from ClientManager to JSON entries of name, modification time and size. downloadLogFiles
 * parses a request whose "req" array names files. One name is resolved in the directory of the
 * configured ROLLING_FILE.File log and returned as is; several are zipped into a timestamped
 * archive in the system temp directory. checkInDir confines each name to its log directory, and
 * results and failures come back as string values in a Hashtable.
 */
package oz.scheduler.logs;

import com.forcs.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.scheduler.api.BaseHandler;
import oz.scheduler.cp.ClientManager;
import oz.scheduler.main.PropertiesManager;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.ZipUtil;

/* 서버로그 파일 control */
public class ScLogFileHandler extends BaseHandler {
	private final static OZLog logger = OZLogManager.getLogger(
			OZSERVERFRAMEWORKVER.getLogVer() + ".SC.LogFile");
	
	/**
	 * 전체 로그 파일 목록을 조회한다
	 * @return JsonObject(status 200 or 500, message errMsg or blank, result [{fileName="", lastModifiedTime=0, size=0},...])
	 */
	public JsonObject listLogFiles() {
		JsonObject jo = new JsonObject();
		
		try {
			
			JsonArray result = new JsonArray();
			for(File f : ClientManager.getInstance().getLogFileList(0L)){
				JsonObject fileInfo = new JsonObject();
				fileInfo.put("fileName", f.getName());
				// lastModified gives epoch milliseconds, or 0 if the file is gone by then; length
				// gives bytes.
				fileInfo.put("lastModifiedTime", f.lastModified());
				fileInfo.put("size", f.length());
				
				result.put(fileInfo);
			}
			
			jo.put("result", result);			
			jo.putInt("status", 200);			
			jo.put("message", "");
			jo.putInt("errorCode", 0);		
			
		} catch (Exception e){
			logger.error(e);
			try {
				jo.putInt("status", 500);			
				jo.put("message", e.getMessage());
				// On failure only status, message and errorCode are set, with no result key.
				jo.putInt("errorCode", 1041403);			

			} catch (JsonException e2){}
		}
		return jo;
	}
	
	/**
	 * 전체 로그 파일을 Zip형태로 
	 * 1개의 로그 파일에 대해서는 로그 파일 자체를 다운로드 한다
	 *  
	 * @return [result:true or false, fileName:zipFilePath or fileFullPath or blank, errMsg:"", isGzip:true or false, errorCode]
	 */
	public Hashtable downloadLogFiles(String requestParam, boolean isGzip) {
		
		Hashtable h = new Hashtable();
		ClientManager clientManager = ClientManager.getInstance();
		InputStream logFileInputStream = null;
		try {
			
			String logFileName = clientManager.getLogConfiguration().getProperty("ROLLING_FILE.File");
			File filePath = new File(logFileName);
			File fileFullPath =new File(filePath.getParent());
			
			String fileName;

			// Expects a "req" array of names, e.g. {"req":["sc.log"]} for a single file.
			JsonObject jo = new JsonObject(requestParam);
			JsonArray req = jo.getJsonArray("req");
			
			// With exactly one name, the file itself is served and the caller's isGzip is kept. A
			// name that escapes the directory fails checkInDir before exists() is consulted.
			if(req.length() == 1){

				fileName = fileFullPath + File.separator + req.getString(0);
				File f = new File(fileName);
				checkInDir(fileFullPath, f);
				if(f.exists() == false) throw new Exception("File Not Found :" + fileName);

			}else{

				// Zero or several names lead here, and a zip archive is never flagged as gzip.
				isGzip = false;
				int length = req.length();				
				
				InputStream[] is = new InputStream[req.length()];
				File[] files = new File[req.length()];
				String[] labels = new String[length];

				 for(int i=0;i<req.length();i++){
					 labels[i] = req.getString(i);

					 String fileFullPathTmp = PropertiesManager.getLogAppenderFileName();

					 // Only '/' counts as a separator. For a name without one, logDir is -1 and
					 // the prefix is empty, so "." is used as the base for checkInDir.
					 int logDir = fileFullPathTmp.lastIndexOf('/');

					 String logDirStr = PropertiesManager.getLogAppenderFileName().substring(0, logDir+1);
					 files[i] = new File(logDirStr + labels[i]);
					 checkInDir(new File(logDirStr.length() == 0 ? "." : logDirStr), files[i]);
					 // A file that cannot be opened throws here, so no archive is written and the
					 // result is false.
					 is[i] = new BufferedInputStream(new FileInputStream(files[i]));
				  }
				  // Names differ only by the millisecond prefix, e.g.
				  // 1700000000000_sc_log_files.zip.
				  String zipFileName = System.currentTimeMillis() + "_" + "sc_log_files.zip";
				  String tempDir = System.getProperty("java.io.tmpdir");			  
				  if(!tempDir.endsWith(File.separator)) tempDir+=File.separator;
				  String zipFullPath = tempDir + zipFileName;
				  // A false return is reported as an ApiException with code 1041405, which
				  // getErrorCode receives in the catch.
				  if(ZipUtil.zipStreams(is, new FileOutputStream(zipFullPath), labels, "UTF-8") ==false){
					  throw new ApiException(1041405, "File Not Found :" + zipFullPath);	
				  }
				  fileName = zipFullPath;
		      }
			logger.info("[Log : " + fileName + "] SC Log file is returned.");
			h.put("result", "true");
			h.put("errMsg", "");
			h.put("fileName", fileName);
			h.put("isGzip", isGzip + "");
			h.put("errorCode", "0");
			
		} catch (Exception e) {
			h.put("result", "false");
			h.put("errMsg",  e.getMessage() == null ? "" : e.getMessage());
			h.put("fileName", "");
			JsonObject jo = new JsonObject(); 
			// The code comes from BaseHandler's getErrorCode with 1041404 passed in, and is stored
			// as text.
			h.put("errorCode", getErrorCode(jo, e, 1041404) + "");

		}
	
		return h;
	}
	
	/**
	 * Canonical paths resolve ".." before the prefix test. Appending the separator stops a sibling
	 * directory whose name starts with the base name, such as logs-old for logs, from passing.
	 */
	private static void checkInDir(File dir, File f) throws IOException {
		String base = dir.getCanonicalPath();
		if(!base.endsWith(File.separator)) base += File.separator;
		if(!f.getCanonicalPath().startsWith(base)) throw new IOException("File Not Found :" + f.getPath());
	}
	
}
