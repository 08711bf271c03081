/*
 * Answers GET requests with a JSON report on whether a scheduler at a given IP and port can be
 * reached, and which product it reports. getInfo first probes the address with plain sockets, up
 * to five attempts with a 10 ms timeout each. Only if a probe succeeds does it open a scheduler
 * channel, send a config request of type 201 and read PRODUCT from the JSON reply. Any failure in
 * that exchange turns isConnect back to false, while parameter or address errors yield status 500
 * with an error code. main runs the same probe against a fixed address and prints the result.
 */
package oz.webconsole.v1.config.scheduler;

import com.forcs.log4oz.OZLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.scheduler.cp.client.SCHDTCPChannel;
import oz.scheduler.cp.message.OZSCHDRequestWebConsoleConfig;
import oz.scheduler.cp.message.OZSCHDResponseWebConsoleConfig;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

public class Connect extends BaseRestService {
	private static final OZLog log3 = OZLogManager
			.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Connect");

	/**
	 * Names of the request parameters that validParameter requires before any connection is tried.
	 */
	private static final String[] ipPortParams = new String[] { Const.IP, Const.PORT };

	/**
	 * Only GET produces a response body; other methods return without writing anything.
	 */
	public void call(OZHttpServletRequest request, OZHttpServletResponse response) {
		if (request.getMethod().equals("GET")) {
			sendAsJson(response, getInfo(request));
			return;
		}
	}

	public String getInfo(
		OZHttpServletRequest request
	) {
		String 	    ip;
		String      port;
		boolean		connect  	 = false;
		JsonObject 	jsonResult   = new JsonObject();

		try{

			// -------------------------------------------------------------------------
			// 파라미터 체크
			// -------------------------------------------------------------------------
			validParameter(request, ipPortParams);

			ip   = getParameter(request, Const.IP);
			port = getParameter(request, Const.PORT);
			Socket socket          = null;
			InetSocketAddress addr = null;
			String product = "";

			// -------------------------------------------------------------------------
			// IP, Port 정보를 이용하여 자원을 Connect 한다. (IP, Port 연결 가능 여부만 체크함.)
			// -------------------------------------------------------------------------

			try{
				addr = new InetSocketAddress(ip, StringUtil2.parseInt(port, 9521));
				// Each attempt builds a new Socket and waits at most 10 ms, and the loop stops at
				// the first success, so connect is true only when one of the five attempts
				// connected.
				for (int mu = 0; mu < 5; mu++) {
					try {
						socket = new Socket();
						socket.connect(addr, 10);
						connect = true;
						break;
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
			} finally {
				// The probe socket is closed whether or not it connected; the scheduler exchange
				// below opens its own socket through the channel.
				if(socket!=null) {
					try{socket.close();}catch(IOException e){}
					socket = null;
				}
				if(addr!=null) {
					addr = null;
				}
			}

			// The exchange runs only after a successful probe, so an unreachable address skips it
			// and reports product as an empty string.
			if( connect ){
				try{

					SCHDTCPChannel channel = getChannel(ip, StringUtil2.parseInt(port, 9521));
					Socket socket2 = channel.connect();
					OZSCHDRequestWebConsoleConfig req = new OZSCHDRequestWebConsoleConfig();
					req.setType(201);
					channel.sendMessage(socket2, req);
					Object data = channel.receiveMessage(socket2);
					// If the reply is another message type this cast throws, which like any
					// exception in this block sets connect to false and leaves product empty.
					OZSCHDResponseWebConsoleConfig res = (OZSCHDResponseWebConsoleConfig) data;
					String jsonString =res.getJsonString();
					JsonObject json   = new JsonObject(jsonString);
					product = json.optString("PRODUCT", "");

				}catch( Exception e ){
					// A port that accepts connections but does not answer as a scheduler is
					// therefore reported as not connected.
					connect = false;
				}
			}

			// -------------------------------------------------------------------------
			// 정상 응답
			// -------------------------------------------------------------------------
			jsonResult.put("status", 200);
			jsonResult.put("isConnect", connect);
			jsonResult.put("product", product);
			jsonResult.put("message", "");
			jsonResult.put("errorCode", 0);
		} catch (Exception e) {
			log3.error(e.getMessage(), e);
			try {
				// 1040102 is only the default handed to getErrorCode along with an empty
				// Hashtable, and the returned value is what the response carries.
				int errorCode = 1040102;// IP주소 오류
				errorCode = getErrorCode(e, new Hashtable(), errorCode);
				jsonResult.put("status", 500);
				jsonResult.put("message", e.getMessage());
				jsonResult.put("errorCode", errorCode);
			} catch (JsonException jsonException) {
			}
		}


		// On failure the result holds only status, message and errorCode, without isConnect or
		// product.
		return jsonResult.toString();
	}

	// Manual check of whether the scheduler port accepts connections
	public static void main(String[] args) throws Exception{
		Socket socket          = null;
		InetSocketAddress addr = null;
		boolean connect = false;

		try {
			addr   = new InetSocketAddress("192.168.130.172", StringUtil2.parseInt("9521", 9521));
			socket = new Socket();
			for(int mu = 0; mu < 5 ; mu++){
				try {
					socket.connect(addr, 10);
					connect = true;
					break;
				}catch (Exception e) {
					e.printStackTrace();
				}finally {
					socket.close();
				}

			}
		}catch (Exception e) {
		}finally {
			if(socket!=null) {
				try{socket.close();}catch(IOException e){}
				socket = null;
			}
			if(addr!=null) {
				addr = null;
			}
		}

		System.out.println(connect);

	}


}
