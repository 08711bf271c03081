/*
 * Serves scheduler task results over REST. A GET asks a scheduler over TCP for task result
 * information and returns its JSON. A POST asks for one result file and sends it back as CSV. Both
 * paths open a channel, send one OZSCHDRequestWebConsoleTask with a type number, and read one
 * OZSCHDResponseWebConsoleTask. On any exception they reply with a JSON object holding status 500,
 * the exception message and an error code.
 */
package oz.webconsole.v1.config.scheduler.task;

import com.forcs.log4oz.OZLog;

import java.io.IOException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.GzipUtil;
import oz.webconsole.util.PathUtil;

public class Result extends webconsole.BaseRestService { 
	private static final OZLog log = OZLogManager.getLogger( OZSERVERFRAMEWORKVER.getLogVer() + ".TaskResult");
	/**
	 * Names checked by validParameter before each request is built. The download list adds
	 * fileName and type to the query names.
	 */
	private static final String[] getParamNames = {"ip", "port", "sDate", "eDate", "taskID"};
	private static final String[] downloadParamNames = {"ip", "port", "sDate", "eDate", "taskID", "fileName", "type"};
	
	/**
	 * Parses incoming dates that carry milliseconds and a literal Z. The result is reformatted
	 * with dateFormat, so only the day part reaches the scheduler.
	 */
	SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {
		// Methods other than GET and POST match neither branch and write nothing to the response.
		if(req.getMethod().equals("GET")){
		    sendAsJson(res, getInfo(req));
		    
		}else if(req.getMethod().equals("POST")){
		    download(req, res);
		}
	}
	

	public String getInfo(OZHttpServletRequest req){
		oz.scheduler.cp.client.SCHDTCPChannel conn = null;
		String rtn = "";
		try {
			validParameter(req, getParamNames);
			// The value from getRequestURI, not the ip parameter, is what is sent as the server
			// URL.
			String ip = getRequestURI(req);		
			String sDate = getParameter(req, "sDate");
			String eDate = getParameter(req, "eDate");
			String taskID = getParameter(req, "taskID");
			
			// A date that fails to parse is sent as an empty string rather than failing the
			// request. A blank date is passed on unchanged.
			if (!StringUtil2.isBlank(sDate)) {				
				try {
					sDate = dateFormat.format(isoDateTimeFormat.parse(sDate));
				}catch(Exception ex) {
					sDate = "";
				}
			}

			if (!StringUtil2.isBlank(eDate)) {
				try {
					eDate = dateFormat.format(isoDateTimeFormat.parse(eDate));
				}catch(Exception ex) {
					eDate = "";
				}
			}
			
			conn = getChannel(req);
			Socket so = conn.connect(); 
			
            oz.scheduler.cp.message.OZSCHDRequestWebConsoleTask req0 = new oz.scheduler.cp.message.OZSCHDRequestWebConsoleTask();
            req0.setType(246);
            req0.setServerURL(ip);
            req0.setStartDate(sDate);
            req0.setEndDate(eDate);
            req0.setTaskID(taskID);
            conn.sendMessage(so, req0);
			
			// The reply is cast directly, so a reply of another message type raises
			// ClassCastException and ends in the error JSON.
			oz.scheduler.cp.message.OZSCHDResponseWebConsoleTask res0 = (oz.scheduler.cp.message.OZSCHDResponseWebConsoleTask) conn.receiveMessage(so);
			rtn = res0.getJsonString();

		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			Hashtable<String, String> map = new Hashtable<String, String>();
			int errorCode = getErrorCode(ex,map,1041001);
			JsonObject json = null;
			// If building the error JSON throws, rtn stays the empty string and that is what the
			// caller returns.
			try {
				json = new JsonObject();
				json.putInt("status",500);
				json.put("message",ex.getMessage());
				json.putInt("errorCode", errorCode);
				rtn = json.toString();
			} catch (JsonException e) {}	
		}
		return rtn;
	}

	public void download(OZHttpServletRequest req, OZHttpServletResponse res){
		String body = getBody(req);
		JsonObject json = null;
		String filePath = null;
		oz.framework.cp.io.OZDataInputStream in = null;
		java.io.File f = null;
		Socket so = null;

		try {
			
			json = new JsonObject(body);

			validParameter(json, downloadParamNames);
			// The whole request body, plus the server URL, is forwarded as the message's JSON
			// string, so any extra fields in the body reach the scheduler too.
			json.put("serverURL", getRequestURI(req));

			String fileName = json.getString("fileName");
			
			oz.scheduler.cp.client.SCHDTCPChannel conn = getChannelEx(json);
			so = conn.connect(); 
			
            oz.scheduler.cp.message.OZSCHDRequestWebConsoleTask req0 = new oz.scheduler.cp.message.OZSCHDRequestWebConsoleTask();
            req0.setType(247);
            req0.setJsonString( json.toString());
            conn.sendMessage(so, req0);
			
			// receiveMessageNotClose leaves the socket open so the file content can still be read
			// from the response stream. The finally block closes the stream first and then the
			// socket.
			oz.scheduler.cp.message.OZSCHDResponseWebConsoleTask res0 = (oz.scheduler.cp.message.OZSCHDResponseWebConsoleTask) conn.receiveMessageNotClose(so);
			in = res0.getInputStream();
			String resultRtn = res0.getResult(); 
			String errMsg = res0.getErrMsg();
			
			// Any result other than "true", ignoring case, becomes an exception carrying the
			// scheduler's error message, which the catch block answers.
			if( resultRtn.equalsIgnoreCase("true"))
			{
			    // skip the size header that precedes the file content
			    in.readInt();
			    
			    nocache( res);
			    String name = PathUtil.getLastPathSegment(fileName);
			    // The rest of the stream is read whole into memory and decoded as UTF-8. The
			    // download name keeps only the last segment of fileName, so directory parts are
			    // dropped.
			    byte[] gzipData = GzipUtil.readAllBytes(in);
			    String content = new String(gzipData, "UTF-8");
			    sendAsCsv(res, content, name);
			}
			else
			    throw new Exception( errMsg);

		} catch (Exception ex) {
			log.error(ex);
			Hashtable<String, String> map = new Hashtable<String, String>();
			int errorCode = getErrorCode(ex,map,1041003);
			json = new JsonObject();
			try {
				json.putInt("status",500);
				json.put("message",ex.getMessage());
				json.putInt("errorCode", errorCode);
			} catch (JsonException e) {}			
			sendAsJson(res, json.toString());
		} finally {
			// The stream and the socket each catch their own IOException, so a failed stream close
			// still lets the socket be closed.
			try {
				if (in != null) {
					in.close();
					log.debug("Closed a input-stream.");
				}
			} catch (IOException ex) {
				log.warn("Fail to close a inpu-stream.", ex);
			}
			if( so != null) {
				   try {
				        so.close();
				        log.debug("Released Socket");
				    } catch (IOException e) {
				        log.warn("Fail to close socket.", e);
				    }
			}
		
			if (filePath != null) {
				f = new java.io.File(filePath);
				if (f.exists())
					f.delete();
			}
		}
		
	}
	


}
