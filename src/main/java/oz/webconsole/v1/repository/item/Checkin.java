/*
 * Handles a multipart POST that checks in repository items. Uploaded files are saved under a fresh
 * temporary folder. The JSON in the q form field lists item IDs with keepCheckOut flags and
 * carries one comment, and each ID is paired with an uploaded file. The paired streams go to the
 * repository item adapter in one checkInItem call, which fills per-item result flags, error codes
 * and messages that are echoed back. The finally block deletes the temporary folder and closes the
 * streams whether or not the check-in worked.
 */
package oz.webconsole.v1.repository.item;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.OZRepositoryItem;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.upload.MultipartFormParser;
import oz.webconsole.util.DownloadUtil;
import oz.webconsole.util.GzipUtil;
import oz.webconsole.util.StringUtil2;

public class Checkin extends BaseRestService{
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".Checkin");

	@Override
	public void call(OZHttpServletRequest request, OZHttpServletResponse response) {
		if(request.getMethod().equals("POST")){
			sendAsJson(response, checkInItem(request));
		}
		
	}
	public String checkInItem(OZHttpServletRequest request){
		// The caller's address is passed on to the repository check-in.
		String ip = request.getRemoteAddr();
		JsonObject result 	= new JsonObject();
		
		String temp_path = System.getProperty("java.io.tmpdir");
		if(!temp_path.endsWith(File.separator)){
			temp_path += File.separator;
		}
		// The folder name is the current time in milliseconds under java.io.tmpdir, e.g. /tmp/
		// plus 123 gives /tmp/123/ once the trailing separator is added.
		temp_path += System.currentTimeMillis();

		String deletePath = null;
		temp_path += File.separator;
		// Set before the try so that the finally block removes the folder even when parsing fails.
		deletePath = temp_path;
		InputStream[] streams = null;
		try {
			MultipartFormParser mfp = new MultipartFormParser();
			mfp.parse(request, temp_path);
			Vector fileNames = mfp.getFileNames();
			Vector filePaths = mfp.getFilePaths();
			Hashtable param = mfp.getParameters();
			String q = (String)param.get("q");
			// The q field holds the JSON request, which needs a comment and a req array whose
			// entries each have iID and keepCheckOut.
			JsonObject reqJsonObj = new JsonObject(q);
			validParameter(reqJsonObj, new String[]{"comment"});
			String comment = reqJsonObj.getString("comment");
			JsonArray array;
			validParameter(reqJsonObj.getJsonArray("req"), new String[]{"iID", "keepCheckOut"});
			array = reqJsonObj.getJsonArray("req");
			// ids and keeps stay index-aligned with req, and the streams and error arrays below
			// use the same indexes.
			String[] ids = new String[array.length()];
			boolean[] keeps = new boolean[array.length()];
			for(int i=0; i<array.length(); i++){
				JsonObject obj = array.getJsonObject(i);
				ids[i] = obj.getString("iID");
				keeps[i] = obj.getBoolean("keepCheckOut");
				if(StringUtil2.isBlank(ids[i])){
					throw new ApiException(1020223, "empty value not allowed as an variable: iID");
				}
			}
			streams = new InputStream[ids.length];
			// match each item ID to its uploaded file by name
			for (int i = 0; i < ids.length; i++) {
				
				int fileIndex= -1;
				for (int j = 0; j < fileNames.size(); j++) {
					// A file matches when its name appears anywhere in the item ID, e.g. file
					// sales.ozr matches ID reports/sales.ozr. The first matching file wins, and
					// the same file may serve several IDs.
					if (ids[i].lastIndexOf((String) fileNames.get(j)) > -1) {
						fileIndex = j;
						streams[i] = GzipUtil.bufferStream(new FileInputStream((String) filePaths.get(fileIndex)));
						break;
					}
				}
				if(fileIndex == -1){
					// One item without a file aborts the whole request before anything is checked
					// in.
					throw new ApiException(1020223, "Filename and stream do not match.");
				}
			}
			int[] errorCodes = new int[ids.length];
			String[] errorMsgs = new String[ids.length];
			
			
			OZRepositoryAdapterManager factory = OZRepositoryAdapterFactory.getInstance();
			OZRepositoryItem repoimpl_i = (OZRepositoryItem) factory.getOZRepository().getRepositoryItem();
			
			// errorCodes and errorMsgs are output arrays that the repository fills per item
			// alongside the returned success flags.
			boolean[] isResult = repoimpl_i.checkInItem(sID, ids, streams, comment, keeps, errorCodes, errorMsgs, ip);
			
			JsonArray responseResult = new JsonArray();
			for(int i=0; i<isResult.length; i++){
				JsonObject obj = new JsonObject();
				obj.put("iID", ids[i]);
				obj.put("isResult", isResult[i]);
				obj.putInt("errorCode", errorCodes[i]);
				// Each message passes through StringUtil2.stripAfterDoubleSlash before it is
				// returned.
				obj.put("errorMsg", StringUtil2.stripAfterDoubleSlash(errorMsgs[i]));
				responseResult.put(i, obj);
			}
			result.put("result",responseResult);
			result.putInt("status", 200);
			result.put("message", "");
			result.putInt("errorCode", 0);
		} catch (Exception e) {
			log.error(e);
			Hashtable errorlist = new Hashtable();
			getErrorCode(e, errorlist, 1020208);
			try {
				result.putInt("status", 500);
				result.put("message", e.getMessage());
				// Failures always report errorCode 1020208 together with the exception message.
				result.putInt("errorCode", 1020208);
			} catch (JsonException ex) {
			}
		}finally{
			if (deletePath != null) {
				File delete_path = new File(deletePath);
				// The whole per-request folder, with every uploaded file in it, is removed.
				DownloadUtil.deleteRecursively(delete_path);
				deletePath = null;
			}
			if(streams != null){
				for (InputStream stream : streams) {
					// Errors on close are swallowed, so one failed close does not stop the
					// remaining streams from closing.
					try{
						stream.close();
						stream = null;
					}catch(Exception e){}
				}
			}
		}
		return result.toString();
	}
}
