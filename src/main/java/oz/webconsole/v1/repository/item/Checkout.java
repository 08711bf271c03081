/*
 * Handles repository item checkout over REST: a POST checks items out and a PUT undoes a checkout.
 * Both handlers parse a JSON body with an isReplace flag and a req array, fill parallel per-item
 * arrays, and pass them to the repository adapter, which reports each item's result in errorCodes
 * and errorMsgs. When isReplace is true and at least one item succeeded, download headers are set
 * and the item streams are written out. When none succeeded, a JSON array of failures is written
 * instead, together with a Stream-ErrorStatus-Length header. call() sets the charset field before
 * dispatching, so both handlers rely on it running first.
 */
package oz.webconsole.v1.repository.item;

import com.forcs.log4oz.OZLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonArray;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.CloseUtil;
import oz.webconsole.util.DownloadUtil;
import oz.webconsole.util.StringUtil2;
import oz.webconsole.util.ZipUtil;

public class Checkout extends BaseRestService {

	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION + ".Checkout");

	/**
	 * Set anew by every call() and passed to ZipUtil.zipStreams when several items are zipped.
	 */
	String charset = null;

	@Override
	public void call(OZHttpServletRequest request, OZHttpServletResponse response) {
		// A missing header becomes an empty string so toLowerCase cannot throw. For example,
		// "ko-KR,utf-8" selects UTF-8, while "ko-KR" selects EUC-KR.
		String acceptLanguage = request.getHeader("accept-language") == null ? "" : request.getHeader("accept-language");
		this.charset = null;
		if(acceptLanguage.toLowerCase().indexOf("utf-8") >= 0)
			this.charset = "UTF-8";
		else
			this.charset = "EUC-KR";
		// Only POST and PUT reach a handler; any other method gets no body written here.
		if(request.getMethod().equals("POST")){
			checkOutItem(request, response);
		}else if(request.getMethod().equals("PUT")){
			unDoCheckout(request, response);
		}
		
	}
	/**
	 * Undoes the checkout of the listed items and, when isReplace is true, streams the items or a
	 * failure report back.
	 */
	public void unDoCheckout(OZHttpServletRequest request, OZHttpServletResponse response) {
		String body = getBody(request);
		String outPutFile=null;
		String[] ids=null;
		try {
			String jsonItem = "";
			JsonObject reqJsonObj = new JsonObject(body);
			validParameter(reqJsonObj, new String[]{"isReplace"});
			boolean isReplace = reqJsonObj.getBoolean("isReplace");
			JsonArray array;
			// Every entry of req must carry iID; a missing key fails here and goes to the catch
			// below.
			validParameter(reqJsonObj.getJsonArray("req"), new String[]{"iID"});
			array = reqJsonObj.getJsonArray("req");
			// All arrays are indexed by position in req, and the adapter writes each item's result
			// into errorCodes and errorMsgs at the same index.
			ids = new String[array.length()];
			boolean[] replace = new boolean[(ids.length)];
			boolean[] createCopy = new boolean[(ids.length)];
			int[] errorCodes = new int[ids.length];
			String[] errorMsgs = new String[ids.length];
			String[] localPaths = new String[ids.length];
			for(int i=0; i<array.length(); i++){
				JsonObject obj = array.getJsonObject(i);
				ids[i] = obj.getString("iID");
				localPaths[i] = ids[i];
				replace[i] = isReplace;
				createCopy[i] = false;
				// A blank iID stops the whole request before the repository is called.
				if(StringUtil2.isBlank(ids[i])){
					throw new ApiException(1020223, "empty value not allowed as an variable: iID");
				}
			}
			OZRepositoryAdapterManager factory = OZRepositoryAdapterFactory.getInstance();
			
			// sID comes from BaseRestService; of the per-item arrays, only ids, replace,
			// errorCodes and errorMsgs are passed.
			InputStream[] resp_strms=factory.getOZRepository().getRepositoryItem().undoCheckOutItem(sID, ids, replace, errorCodes, errorMsgs);
			
			// With isReplace false, nothing is written after the undo.
			if(isReplace){
				try{
					long timestamp = System.currentTimeMillis();
					// succeeds if at least one item was processed without error
					boolean success = false;
					// An errorCode of zero marks success. For codes {5, 0, 7}, the loop skips 5
					// and stops at 0 with success set to true.
					for (int errCode : errorCodes) {
						if(errCode != 0)
							continue;
						success = true;
						break;
					}
					InputStream resp_stream = null;
					if (success) {
						String downloadFileName = null;
						// A single item is sent under the last segment of its id. Several items go
						// into a temporary zip named "<millis>_repository_files.zip" in
						// java.io.tmpdir.
						if (ids.length == 1) {
							resp_stream = resp_strms[0];
							downloadFileName = StringUtil2.getLastPathSegment(ids[0]);
						} else {
							downloadFileName = "repository_files.zip";
							String zipTempName = timestamp + "_" + downloadFileName;
							String temp_path = System.getProperty("java.io.tmpdir");
							// java.io.tmpdir may or may not end with a separator, so one is added
							// when it is missing.
							if (!temp_path.endsWith(File.separator)) {
								temp_path += File.separator;
							}
							outPutFile = temp_path + zipTempName;
							
							// resp_stream is only set when zipStreams reports true.
							if (ZipUtil.zipStreams(resp_strms, new FileOutputStream(outPutFile), ids, this.charset)) {
								resp_stream = new FileInputStream(outPutFile);
							} 
						}
						DownloadUtil.setDownloadHeaders(request, response, downloadFileName);
						DownloadUtil.writeItemStreams(response.getOutputStream(),resp_strms, response, ids);
					} else {
						// Every item is reported as failed with code 1020212 and its message cut
						// by stripAfterDoubleSlash.
						JsonArray responseResult = new JsonArray();
						for(int i=0; i<ids.length; i++){
							JsonObject checkOutitem = new JsonObject();
							checkOutitem.put("id", ids[i]);
							checkOutitem.put("isSuccessable", false);
							checkOutitem.put("errorMsg", StringUtil2.stripAfterDoubleSlash(errorMsgs[i]));
							checkOutitem.putInt("errorCode", 1020212);
							responseResult.put(checkOutitem);
						}
			 			String contentLength = "0";
			 			if (responseResult.length() > 0){
			 				resp_stream = new ByteArrayInputStream(responseResult.toString().getBytes("UTF-8"));
							// Read before the copy loop, available() on a ByteArrayInputStream
							// equals the full JSON byte count.
							contentLength = String.valueOf(resp_stream.available());
							int size;
							byte[] b = new byte[8192];
							while ((size = resp_stream.read(b)) != -1) {
								response.getOutputStream().write(b, 0, size);
							}
							DownloadUtil.setDownloadHeaders(request, response, ids == null ? "" : ids[0]);
			 			} 
			 			// Exposing the header lets browser scripts read the error length across
			 			// origins.
			 			response.setHeader("Access-Control-Expose-Headers", "Stream-ErrorStatus-Length");
						response.setHeader("Stream-ErrorStatus-Length", contentLength);
					}
					// In the failure branch resp_stream has already been read to its end.
					DownloadUtil.copyStream(response.getOutputStream(), resp_stream, response);
					response.getOutputStream().flush();
				}finally{
					// The temporary zip is deleted here; nulling the path keeps the outer finally
					// from repeating the work.
					if (outPutFile != null) {
						File delete_file = new File(outPutFile);
						if (delete_file.exists()) {
							delete_file.delete();
							outPutFile = null;
						}
					}
				}
		 	}
			
		}catch(Exception e){
			// On any error, the exception is logged and the response is written in download
			// format, with one null stream named after the first id or after an empty name.
			log.error(e.getMessage(), e);
			OutputStream outstm = null;
			try {
				DownloadUtil.setDownloadHeaders(request, response, ids == null ? "" : ids[0]);
				outstm = response.getOutputStream();
				DownloadUtil.writeItemStreams(outstm, new OZDataInputStream[]{null}, response, ids == null ? new String[]{""} : ids );
			} catch (Exception ex) {
			} finally{
				// The output stream is closed even if writing the error response fails.
				CloseUtil.closeQuietly(outstm);
			}
		}finally{
			// Catches a temporary file left behind when an exception escaped before the inner
			// finally ran.
			if (outPutFile != null) {
				File delete_file = new File(outPutFile);
				if (delete_file.exists()) {
					delete_file.delete();
					outPutFile = null;
				}
			}
		}
	}
	/**
	 * Checks out the listed items with their local folders, file times and comments, then streams
	 * the results when isReplace is true.
	 */
	public void checkOutItem(OZHttpServletRequest request, OZHttpServletResponse response) {
		String body = getBody(request);
		String outPutFile=null;
		String[] failedIds=null;
		
		try {
			JsonObject reqJsonObj = new JsonObject(body);
			validParameter(reqJsonObj, new String[]{"isReplace"});
			boolean isReplace = reqJsonObj.getBoolean("isReplace");
			JsonArray array;
			// Each entry of req needs all four keys before any of them is read.
			validParameter(reqJsonObj.getJsonArray("req"), new String[]{"iID","localCheckOutFolder","localFileTime","comment"});
			array = reqJsonObj.getJsonArray("req");
			String[] ids = new String[array.length()];
			String[] localPaths = new String[(ids.length)];
			long[] localFileTimes = new long[ids.length];
			boolean[] replace = new boolean[(ids.length)];
			boolean[] createCopy = new boolean[(ids.length)];
			String[] comment = new String[(ids.length)];
			int[] errorCodes = new int[ids.length];
			String[] errorMsgs = new String[ids.length];
			for(int i=0; i<array.length(); i++){
				JsonObject obj = array.getJsonObject(i); 
				ids[i] = obj.getString("iID");
				localPaths[i] = obj.getString("localCheckOutFolder");
				// localFileTime is read as a long, one per item.
				localFileTimes[i] = obj.getLong("localFileTime");
				createCopy[i] = false;
				replace[i] = isReplace;
				comment[i] = obj.getString("comment");
				if(StringUtil2.isBlank(ids[i])){
					throw new ApiException(1020223, "empty value not allowed as an variable: iID");
				}
			}
			
			OZRepositoryAdapterManager factory = OZRepositoryAdapterFactory.getInstance();
			
			// The replace and createCopy arrays are filled but not passed; the adapter receives
			// local paths, file times and comments instead.
			InputStream[] resp_strms = factory.getOZRepository().getRepositoryItem().checkOutItem(sID, ids, localPaths, localFileTimes, comment, errorCodes, errorMsgs);
			
			if(isReplace){
				try{
					
					// The timestamp keeps zip names from colliding between requests.
					long timestamp = System.currentTimeMillis();
					// succeeds if at least one item was processed without error
					boolean success = false;
					for (int errCode : errorCodes) {
						if(errCode != 0)
							continue;
						success = true;
						break;
					}
					InputStream resp_stream = null;
					String downloadFileName = null;
					if (success) {
						// Single items stream directly, and several items are zipped, as in
						// unDoCheckout.
						if (ids.length == 1) {
							resp_stream = resp_strms[0];
							downloadFileName = StringUtil2.getLastPathSegment(ids[0]);
						} else {
							downloadFileName = "repository_files.zip";
							String zipTempName = timestamp + "_" + downloadFileName;
							String temp_path = System.getProperty("java.io.tmpdir");
							if (!temp_path.endsWith(File.separator)) {
								temp_path += File.separator;
							}
							outPutFile = temp_path + zipTempName;

							if (ZipUtil.zipStreams(resp_strms, new FileOutputStream(outPutFile), ids, this.charset)) {
								resp_stream = new FileInputStream(outPutFile);
							}
						}
						DownloadUtil.setDownloadHeaders(request, response, downloadFileName);
						DownloadUtil.writeItemStreams(response.getOutputStream(),resp_strms, response, ids);
					} else {
						// failedIds is allocated only here, so the catch below uses an empty name
						// unless this branch was reached.
						failedIds = new String[ids.length];
						JsonArray responseResult = new JsonArray();
						for(int i=0; i<ids.length; i++){
							JsonObject checkOutitem = new JsonObject();
							checkOutitem.put("id", ids[i]);
							checkOutitem.put("isSuccessable", false);
							checkOutitem.put("errorMsg", StringUtil2.stripAfterDoubleSlash(errorMsgs[i]));
							// Checkout failures carry code 1020210, where undo failures carry
							// 1020212.
							checkOutitem.putInt("errorCode", 1020210);
							responseResult.put(checkOutitem);
							failedIds[0] = ids[i];
						}
			 			String contentLength = "0";
			 			if (responseResult.length() > 0){
			 				resp_stream = new ByteArrayInputStream(responseResult.toString().getBytes("UTF-8"));
							contentLength = String.valueOf(resp_stream.available());
							int size;
							byte[] b = new byte[8192];
							while ((size = resp_stream.read(b)) != -1) {
								response.getOutputStream().write(b, 0, size);
							}
							// The failure report is sent with an empty download file name.
							DownloadUtil.setDownloadHeaders(request, response, "");
			 			} 
			 			response.setHeader("Access-Control-Expose-Headers", "Stream-ErrorStatus-Length");
						response.setHeader("Stream-ErrorStatus-Length", contentLength);
					}
					DownloadUtil.copyStream(response.getOutputStream(), resp_stream, response);
					response.getOutputStream().flush();
				}finally{
					if (outPutFile != null) {
						File delete_file = new File(outPutFile);
						if (delete_file.exists()) {
							delete_file.delete();
							outPutFile = null;
						}
					}

				}
		 	}
			
		}catch(Exception e){
			log.error(e.getMessage(), e);
			OutputStream outstm = null;

			try {
				// failedIds decides both the header file name and the single name passed to
				// writeItemStreams.
				DownloadUtil.setDownloadHeaders(request, response, failedIds == null ? "" : failedIds[0]);
				outstm = response.getOutputStream();
				DownloadUtil.writeItemStreams(outstm, new OZDataInputStream[]{null}, response, failedIds == null ? new String[]{""} : failedIds );
			} catch (Exception ex) {
			} finally{
				CloseUtil.closeQuietly(outstm);
			}
		}finally{
			// Removes any temporary zip that the inner cleanup did not reach.
			if (outPutFile != null) {
				File delete_file = new File(outPutFile);
				if (delete_file.exists()) {
					delete_file.delete();
					outPutFile = null;
				}
			}

		}
	}
}
