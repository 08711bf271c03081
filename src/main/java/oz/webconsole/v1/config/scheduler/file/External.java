/*
 * Manages external files under a parent directory on a scheduler: GET lists the directory, POST
 * uploads a file and DELETE removes one, each by a single request and reply over a TCP channel
 * whose JSON reply is passed back to the client. The upload path first stores the multipart form
 * in a new temporary directory, picks the uploaded file matching the fileName given in the form
 * field q, and attaches its contents to the request as an input stream. Errors in every handler
 * become a JSON object with status 500, the message and an error code.
 */
package oz.webconsole.v1.config.scheduler.file;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import oz.framework.log.OZLogManager;
import oz.scheduler.cp.client.SCHDTCPChannel;
import oz.scheduler.cp.message.OZSCHDRequestWebConsoleFile;
import oz.scheduler.cp.message.OZSCHDResponseWebConsoleFile;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.upload.MultipartFormParser;
import oz.webconsole.util.DownloadUtil;
import oz.webconsole.util.GzipUtil;

public class External extends BaseRestService {
	private final static OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".ExternalFile");
	
	/**
	 * GET needs only the scheduler location and the parent directory; POST and DELETE also need
	 * the fileName.
	 */
	final private static String[] getParameters = {"ip", "port", "parent" };
	final private static String[] fileParameters = {"ip", "port", "parent", "fileName" };
	
	@Override
	public void call(OZHttpServletRequest request, OZHttpServletResponse response) {
		String method = request.getMethod();
		if (method.equals("GET")) {
			String json = getInfo(request);
			sendAsJson(response, json);
		} else if (method.equals("POST")) {
			sendAsJson(response, add(request));
		} else if (method.equals("DELETE")) {
			sendAsJson(response, remove(request));
		}
	}
	
	public String getInfo(OZHttpServletRequest request) {
		OZSCHDRequestWebConsoleFile req = null;
		OZSCHDResponseWebConsoleFile res = null;
		SCHDTCPChannel channel = null;
		Socket socket = null;
		String json = "";

		String parent = ""; 

		try {
			validParameter(request, getParameters);
			parent = getParameter(request, "parent");
	
			channel = getChannel(request);
			socket = channel.connect();
			req = new OZSCHDRequestWebConsoleFile();
			// Type 223 carries the parent in the directory field rather than inside a JSON string.
			req.setType(223);
			req.setDirectory(parent);		
			channel.sendMessage(socket, req);
			res = (OZSCHDResponseWebConsoleFile)channel.receiveMessage(socket);
			json = res.getJsonString();

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			int res_code = 1041201;
			int errorCode = getErrorCode(e, new Hashtable(), res_code);
			try {
				JsonObject jsonO = new JsonObject();
				jsonO.putInt("status", 500);
				jsonO.put("message", e.getMessage());
				jsonO.putInt("errorCode", errorCode);
				json = jsonO.toString();
			} catch (JsonException i) {
			}
		}
		return json;
	}
	
	public String add(OZHttpServletRequest request){
		JsonObject jsonResp = new JsonObject();
		String json = "";
		
		String tempFilePath = System.getProperty("java.io.tmpdir");
		// The separator is added only when java.io.tmpdir lacks a trailing one, so the path never
		// gets a doubled separator.
		if (!tempFilePath.endsWith(File.separator)) {
			tempFilePath += File.separator;
		}
		// Each upload gets a directory named by the current time in milliseconds: a tmpdir of /tmp
		// at time 12345 gives /tmp/12345/.
		tempFilePath += System.currentTimeMillis();
		tempFilePath += File.separator;
		
		InputStream is = null;
		
		try
		{
			MultipartFormParser parser = new MultipartFormParser();
			parser.parse(request, tempFilePath);
			Vector file_names = parser.getFileNames();
			Vector file_paths = parser.getFilePaths();
			Hashtable objQ = parser.getParameters();
			
			// The form field q holds the JSON with ip, port, parent and fileName; it is parsed and
			// validated here, and later sent unchanged as the request's JSON string.
			String q_map = (String)objQ.get("q");
			
			JsonObject body = new JsonObject(q_map);
			validParameter(body, fileParameters);
			String fileName = body.getString("fileName");
			
			for (int i = 0; i < file_names.size(); i++)
			{
				// Matching is by substring: an uploaded name is chosen when it occurs anywhere in
				// fileName, so fileName "reports/a.ozr" matches upload "a.ozr" at index 8. The
				// first match wins, and with no match is stays null when the loop ends.
				if (fileName.lastIndexOf((String)file_names.get(i)) > -1 ) {
					is = new FileInputStream((String)file_paths.get(i));
					is = GzipUtil.bufferStream(is);
					
					break;
				}
			}
			
			OZSCHDRequestWebConsoleFile req = null;
			OZSCHDResponseWebConsoleFile res = null;
			
			SCHDTCPChannel channel = getChannelEx(body);
			Socket socket = channel.connect();
			
			req = new OZSCHDRequestWebConsoleFile();
			req.setType(228);
			req.setJsonString(q_map);
			req.setInputStream(is);
			
			channel.sendMessage(socket, req);
			res = (OZSCHDResponseWebConsoleFile)channel.receiveMessage(socket);
			json = res.getJsonString();
			
		} catch (Exception e){
			logger.error(e);
			// Upload failures use 1041202 and deletion failures 1041203 as the res_code given to
			// getErrorCode.
			int res_code = 1041202;
			int errorCode = getErrorCode(e, new Hashtable(), res_code);
			try {
				jsonResp.putInt("status", 500);
				jsonResp.put("message", e.getMessage());
				jsonResp.putInt("errorCode", errorCode);
				json = jsonResp.toString();
			} catch (JsonException i) {
			}
		} finally {
			// Runs on success and failure alike, removing the uploaded copies, and then closes the
			// stream opened on one of them.
			DownloadUtil.deleteRecursively(new File(tempFilePath));
			if (is != null) {
				try {
					is.close();
					is = null;
				} catch (Exception e2){
				}
			}
		}
		return json;
	}
	
	public String remove(OZHttpServletRequest request) {
		JsonObject jsonResp = new JsonObject();
		
		String reqParam = getBody(request);
		String json = "";
		JsonObject body = null;
 
		OZSCHDRequestWebConsoleFile req = null;
		OZSCHDResponseWebConsoleFile res = null;
		SCHDTCPChannel channel = null;
		Socket socket = null;
		try {
			body = new JsonObject(reqParam);
			// DELETE needs the same keys as an upload, and the validated body goes to the
			// scheduler as a type 227 request.
			validParameter(body, fileParameters);
			channel = getChannelEx(body);
			socket = channel.connect();

			req = new OZSCHDRequestWebConsoleFile();
			req.setType(227);
			req.setJsonString(body.toString());
			
			channel.sendMessage(socket, req);
			res = (OZSCHDResponseWebConsoleFile)channel.receiveMessage(socket);
			json = res.getJsonString();
		} catch (Exception e) {
			logger.error(e);
			int res_code = 1041203;
			int errorCode = getErrorCode(e, new Hashtable(), res_code);
			try {
				jsonResp.putInt("status", 500);
				jsonResp.put("message", e.getMessage());
				jsonResp.putInt("errorCode", errorCode);
				json = jsonResp.toString();
			} catch (JsonException i) {
			}
		}

		return json;
	}	
}
