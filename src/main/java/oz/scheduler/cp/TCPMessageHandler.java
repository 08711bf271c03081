/*
 * Serves one accepted socket per instance on its own thread: run registers with OZHandlerManage,
 * processes a single request, then closes the socket and deregisters in a finally block.
 * processRequest reads a four-byte version, checks it against SCHEDULER_CP_OLD, loads only classes
 * that extend OZSCHDRequestAbstract, and lets the new request read its own fields and write its
 * reply. A SchedulerException goes back to the client as an OZSCHDException; other failures are
 * only logged.
 */
package oz.scheduler.cp;

import com.forcs.log4oz.OZLog;
import com.forcs.util.OZStreamUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

import oz.Helper;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.cp.message.OZSCHDException;
import oz.scheduler.cp.message.OZSCHDRequestAbstract;
import oz.version.OZSCHEDULERVER;

/**
 * 시스템 메시지 수신원을 수락하여, 스트림에서 정의된 개체를 추출하여, 스트림을 쟁기고 핸들러를 종료한다.
 * 
 */

public class TCPMessageHandler implements Runnable{
	/**
	 * Static, yet reassigned by each constructor call; the logger name is the same fixed string
	 * every time.
	 */
	private static OZLog log = null;
	private Socket socket;
	private OZHandlerManage handlerManage = null;
	
	public TCPMessageHandler(Socket socket, OZHandlerManage handlerManage) {
		this.socket = socket;
		this.handlerManage = handlerManage;
		log = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".Scheduler-TCP Handler");
	}

	public final void run() {
		final String remoteAddress = socket.getInetAddress().getHostAddress();
		// This line is logged before startHandler runs, which is why one is added to the reported
		// count.
		log.info("client IP:[ " + remoteAddress + "] A handler is started. Active handler count is " + (handlerManage.getActiveHandlerCount() + 1));
		handlerManage.startHandler();
		try {
			processRequest(
					new OZDataInputStream(new BufferedInputStream(socket.getInputStream()))
				, new OZDataOutputStream(new BufferedOutputStream(socket.getOutputStream())));
			log.debug("fectching is completed & response is also sended");
		}
		catch (IOException ioe) {
			log.error(Helper.msg(500001, "I/O Error. Fail to read or write message via network."), ioe);
		}
		catch (Throwable th) {
			log.error(Helper.msg(500002, "unknown error occured"), th);
		}
		finally {
			try {
				if (socket != null) socket.close();
			}
			catch (IOException ioe) { log.warn("Error in close socket", ioe); }
			
			// Sits in finally after the close attempt, so it runs whether processing or closing
			// failed, pairing once with the startHandler call made before the try.
			handlerManage.endHandler();
		}

	}

	/**
	 * Request을 읽어들여 message로부터 fetchMessage 를 수행
	 */
	private final void processRequest(OZDataInputStream input, OZDataOutputStream output) {
		String className = "";
		int version = IMessageConst.SCHEDULER_CP;
		try {
			// Read Protocol Version
            int iVersion = input.read();
            // read returns -1 at end of stream, so a connection closed without sending data is
            // dropped quietly.
            if(iVersion < 0) {
				
				log.debug("Request from monitoring tool or L4 machine.");
				
				return;
            }
            // Big-endian assembly of four bytes: 0x00 0x00 0x19 0x9A gives 6554.
            int protocolVersion = 
                (iVersion << 24) + (input.read() << 16) 
                + (input.read() << 8) + (input.read() << 0);

			if(protocolVersion < IMessageConst.SCHEDULER_CP_OLD) {
				
				String msg = "Invalid protocol version   [" + protocolVersion + "] :";
				
                byte header[] = OZStreamUtil.getBytes(input);
                
                if(header != null) msg += 
					new String(header);

				throw new SchedulerException(msg);
			}
			

			className = input.readString();
			// only request message classes may be instantiated from the network
			Class<?> requestClass = Class.forName(className, false, TCPMessageHandler.class.getClassLoader());
			if (!OZSCHDRequestAbstract.class.isAssignableFrom(requestClass)) {
				throw new ClassCastException(className);
			}
			OZSCHDRequestAbstract request = (OZSCHDRequestAbstract) 
				requestClass.newInstance();
			log.debug("SchedulerMessage [version : " + protocolVersion + "] [className : " + className + "] received");
			// 액션 수행
			request.readMe(input);
			// Read after readMe, so any later error reply carries the request's own version
			// instead of the SCHEDULER_CP default.
			version = request.getVersion();
            try {
				request.fetchMessage(output);
			}
			catch(OutOfMemoryError cme) {
				log.error("Out of memory error occured");
				String errMsg = cme.getMessage();
				if(errMsg == null) errMsg = cme.getClass().toString();
				// Rethrowing as a SchedulerException with code 18000000 routes the error to the
				// catch below, which sends an OZSCHDException reply instead of only logging.
				throw new SchedulerException(18000000 , ""  + errMsg); 
			}

		} catch (ClassNotFoundException cnf) {
			log.error("Message Name is not exist or error [" + className + "]");
		} catch (IOException e) {
			log.error("I/O Error. Fail to read or write message via network. " + e.getMessage());
			e.printStackTrace();
		} catch (SchedulerException e) {
			try {
				log.error("Send ExceptionMessage because Exception Occured in fetching", e);
				System.out.println(":::" + e.getMessage() + ":::");
				System.out.println(e.getErrorCode());
				OZSCHDException ce = new OZSCHDException(e.getErrorCode(), e.getMessage());
				ce.setVersion(version);
				ce.write(output);
				log.info("OZSCHDException sending complete");
			} catch (Exception ee) {
				log.error("" , ee);
			}
		} catch (Exception ee) {
			log.error(ee.getMessage(), ee);
		}
	}
}
