/*
 * Reads one client request from a connection, works out a protocol version from its first four
 * bytes, and routes it to an external module, a server information page, a plain handler, or one
 * of two secure-layer handlers. Each handler path reads a request class name from the stream,
 * creates that request object through OZFrameworkFactory, lets it read its own parameters, runs
 * the special-license and session checks, and then lets it write its response after a version
 * header. When a step fails, the error is written back in the same framing (version int, exception
 * message class name, exception body), recorded on the request object when one exists, logged, and
 * mailed when mail is active. MonitorLogManager start and end records bracket every request object
 * that was created. The injected ResourceManager is used by the secure handlers, while
 * fetchMessage and the helper checks use the ResourceManager singleton.
 */
package oz.server;

import com.forcs.log4oz.OZLog;
import com.forcs.util.OZStreamUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import oz.Helper;
import oz.OZThreadLocal;
import oz.cp.OZUSLServer;
import oz.external.External;
import oz.framework.context.MonitorLogManager;
import oz.framework.context.RequestContextImpl;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.Environment;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPExceptionMessage;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.cp.message.OZFrameworkConst;
import oz.framework.cp.message.OZFrameworkFactory;
import oz.framework.license.OZSpecialLicenseException;
import oz.framework.log.OZErrorSendMail;
import oz.framework.log.OZLogManager;
import oz.framework.policy.CPExceptionFactory;
import oz.framework.policy.SecurityPolicy;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.impl.OZLoginInfoImpl;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.server.servlet.OZHttpSession;
import oz.system2.LicenseChecker;
import oz.usl.IOZUSLServer;
import oz.util.ReflectionHelper;
import oz.util.StreamUtil;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Message 분석 및 결과를 입출력 한다.
 */
public class MessageHandler 
{
	/**
	 * Default logger for request handling; error() uses it unless the request asks for force-debug
	 * logging.
	 */
	static private final OZLog log = OZLogManager.getLogger( OZSERVERFRAMEWORKVER.LOG_VERSION +
																".MessageHandler" );

	/**
	 * Separate logger whose name carries the OZThreadLocal.FORCEDEBUG marker; error() switches to
	 * it when a request's force-debug value equals "forcedebug".
	 */
	static protected final OZLog forceDebug = OZLogManager.getLogger( OZSERVERFRAMEWORKVER.getLogVer() +
			                                                            OZThreadLocal.FORCEDEBUG +
																		"MessageHandler" );

	/**
	 * Supplies the USL manager to both secure handlers, which use it to decide whether secure
	 * communication is enabled and which USL version the server runs.
	 */
	private ResourceManager resourceManager = null;
	
	/**
	 * 생성자 
	 * 인스턴스 생성시 ResourceManager를 인자로 받아
	 * 메시지를 처리할때 내부의 ResourceManager를 사용하도록 한다.
	 * 
	 * @param p_resourceManager
	 */
	public MessageHandler(ResourceManager p_resourceManager) 
	{
		// The handler keeps this reference for its lifetime; nothing in this class replaces it
		// afterwards.
		this.resourceManager = p_resourceManager; 
	}

	/**
	 * @param inStream
	 * @param outStream
	 * @param socket
	 * @param server
	 * @param session
	 * @param request
	 * @param response
	 * @param clientIp
	 * @param isEXT
	 * @param keepSession
	 * @param cacheItemIds
	 */
	public void fetchMessage(
		DataInputStream inStream
		, DataOutputStream outStream
		, Socket socket
		, OZHttpServer server
		, OZHttpSession session
		, OZHttpServletRequest request
		, OZHttpServletResponse response
		, String clientIp
		, boolean isEXT
		, boolean keepSession
		, Vector[] cacheItemIds
	) {
		// Entry point for one request: it reads the version, may swap the input for a decoded
		// copy, and then hands buffered streams to exactly one branch. Apart from the license
		// check just below, every exception is caught inside this method and ends in a log entry
		// and an optional mail.
		log.info("Start Message Handing");

		// 라이센스 체크여부
		if (!LicenseChecker.checked) {
			// Thrown before the try block, so this RuntimeException is not caught here and reaches
			// the caller without any reply being written.
			throw new RuntimeException("Invalid OZ License");
		}

		try {
			// When the server is neither bare standalone nor enabled in the web service manager,
			// the client gets an exception message with code 10903000 and nothing is read from the
			// input.
			if (!OZServer.isBareStandAlone && !ResourceManager.getInstance().getWebServiceManager().getISOZServer()) {
			// standalone이 아닌 경우 ws인지 아닌지 검사를 하게 되어 있음.
				OZDataOutputStream out = new OZDataOutputStream(outStream);
				// The reply framing used throughout is a version int, then the fully qualified
				// message class name as a string, then the message body written by
				// OZCPExceptionMessage.write.
				int protocolVer = OZFrameworkConst.OZOLAP_CP_VERSION; 
				out.writeInt(protocolVer);
				out.writeString("oz.framework.cp.message.OZCPExceptionMessage");

				String msgErr = "OZ Service does not support.";
				log.error(msgErr);
				new OZCPExceptionMessage(10903000, msgErr).write(out);
				out.flush();

				// Mail goes out on a background thread only when mail is active, so the early
				// return does not wait on it.
				sendErrorMail(msgErr, msgErr);
				return;
			}
			
			// ------------------------------------------------------------------------
			// 1. 프로토콜 버전을 읽어서 message generator를 처리한다.
			// ------------------------------------------------------------------------
			// 실제 통신 프로토콜 buffer를 읽어들여
			// message handler를 넘겨준다.
			// handler는 message를 분석하여 결과 값을 돌려준다.
			//
			int protocolVer = 0;
			// read() returns -1 when the peer closes the connection without sending anything; that
			// case ends quietly with no reply and no mail.
			int b1 = inStream.read();
			if (b1 < 0) {
				log.debug("Request from monitoring tool or L4 machine.");                
				return;
			}

			// The next three bytes complete a big-endian int, as DataInputStream.readInt would
			// build it.
			int b2 = inStream.read();
			int b3 = inStream.read();
			int b4 = inStream.read();

			// Example: bytes 0x01, 0x02, 0x03, 0x04 give (1<<24)+(2<<16)+(3<<8)+4 = 16909060.
			protocolVer = (b1 << 24) + (b2 << 16) + (b3 << 8) + (b4 << 0);

			// 텍스트 헤더("0000" 또는 "POST") 뒤에 인코딩된 본문이 오는 경우
			if ((b1 == 0x30
					&& b2 == 0x30
					&& b3 == 0x30
					&& b4 == 0x30) 
					|| (protocolVer == 0x504F5354)) {
				// After a text header, four more bytes pick the real protocol constant. If none of
				// the three patterns match, protocolVer keeps the header's own value, and the
				// dispatch below treats it like any other value.
				b1 = inStream.read();
				b2 = inStream.read();
				b3 = inStream.read();
				b4 = inStream.read();


				if (b1 == 0x32
						&& b2 == 0x37
						&& b3 == 0x31
						&& b4 == 0x31) {
					protocolVer = OZFrameworkConst.OZOLAP_CP_VERSION;
					// The whole rest of the stream is read into memory and decoded, and the
					// decoded bytes then replace inStream, so every later read sees plain protocol
					// data.
					byte[] decodedData = StreamUtil.decodeBytes(StreamUtil.readBytes(inStream));
					inStream = new DataInputStream( new ByteArrayInputStream( decodedData ) );
				}
				else if (b1 == 0x32
						&& b2 == 0x37
						&& b3 == 0x31
						&& b4 == 0x33) {

					protocolVer = OZFrameworkConst.OZOLAP_CP_VERSION_USL30;
					// Same decode step as the branch above; only the protocol constant that is
					// chosen differs.
					byte[] decodedData = StreamUtil.decodeBytes(StreamUtil.readBytes(inStream));
					inStream = new DataInputStream( new ByteArrayInputStream( decodedData ) );
				}
				else if (b1 == 0x32
						&& b2 == 0x37
						&& b3 == 0x31
						&& b4 == 0x32) {
					protocolVer = OZFrameworkConst.OZOLAP_CP_VERSION_USL25;
					// Same decode step as the branch above, choosing the USL25 constant.
					byte[] decodedData = StreamUtil.decodeBytes(StreamUtil.readBytes(inStream));
					inStream = new DataInputStream( new ByteArrayInputStream( decodedData ) );
				}
			}

			// 특정 버전의 프로토콜에 대해서 외부 모듈 처리를 위한 부분
			if (ResourceManager.getInstance().getExternalModuleManager().hasModule(protocolVer)) {
				handleExternalMessage(protocolVer, clientIp, socket, server, session, request, response);
				return;
			}

			// Both buffered wrappers hold data until flushed. Every branch below flushes or closes
			// its output before it returns.
			DataInputStream inMsg = new DataInputStream(new BufferedInputStream(inStream));
			DataOutputStream outMsg = new DataOutputStream(new BufferedOutputStream(outStream));

			// The server information page is served before the local-IP license check, so any
			// client address can get it.
			if (protocolVer == OZFrameworkConst.OZ_IIS_CP_SERVERINFO) {
				// protocolVer 20000 : server 정보를 보여주기 위한 페이지로 연결
				log.info("Request Server Info");
				writeServerInfoPage(outMsg);
				return;
			}

			// 	License Checker
			if (!LicenseChecker.containsLocalIP(clientIp)) {
				throw new RuntimeException("local IP list does not have "+clientIp);
			}

			// ------------------------------------------------------------------------
			// 2. Handler Chain을 진행한다.
			// ------------------------------------------------------------------------
			// 실제 업무를 처리하는 handler가 결정되어 호출됨.
			//
		
			if (protocolVer == OZFrameworkConst.OZOLAP_CP_VERSION) {
				// protocolVer 10001 : 보안기능 적용 X인 경우
				messageHandleOLAPCP(protocolVer, inMsg, outMsg, clientIp, server, session, request, isEXT, keepSession, cacheItemIds);
			}
			else if (protocolVer == OZFrameworkConst.OZOLAP_CP_VERSION_USL30) {				
				// protocolVer 10003 : 보안기능(USL30) 적용
				handleSecureRequest(protocolVer, inMsg, outMsg, clientIp, server, session, request, response);
			}
			else if( protocolVer != 0 )
			{
				// Any nonzero version that is not one of the handled constants ends in the
				// invalid-version reply below. A version of exactly 0 matches no branch and gets
				// no reply at all.
				if (protocolVer == OZFrameworkConst.OZOLAP_CP_VERSION_USL25) {			
					// protocolVer 10002 : 보안기능(USL25 하위호환성) 적용
					handleSecureRequestUsl25(protocolVer, inMsg, outMsg, clientIp, server, session, request);
				}
				else {
					// The reply names the version the server expected and the one it received.
					// After sending it, the rest of the request is read into the log and the mail
					// to help diagnosis.
					try {
						log.error("Invalid protocol version is received . Send ExceptionMessage");
						OZDataInputStream in = new OZDataInputStream(inMsg);
						OZDataOutputStream out = new OZDataOutputStream(outMsg);

						out.writeInt(OZFrameworkConst.OZOLAP_CP_VERSION);
						out.writeString("oz.framework.cp.message.OZCPExceptionMessage");

						String msgErr = "Request Message was not mathed with Framework protocol"
											+ " expected [" + OZFrameworkConst.OZOLAP_CP_VERSION + "]"
											+ " reached [" + protocolVer + "]";

						new OZCPExceptionMessage(msgErr).write(out);
						out.flush();
						log.info("OZExceptionMessage sending complete : " + msgErr);

						// Reads whatever input is left and turns it into text with the platform
						// default charset.
						String msgText = "Request InputStream :" + (new String(OZStreamUtil.getBytes(in))) + ":";
						log.info(msgText);
						sendErrorMail("Invalid protocol version is received : " + msgErr, msgText);
					}
					catch (IOException ioica) {
						// Only failures while writing this reply are handled here; the method then
						// finishes normally.
						log.error("Error occured during sending a exception message via network", ioica );
					}
				}
			}        
		} catch (IOException ioe) {
			// Covers I/O failures while reading the header bytes or decoding the body, and any
			// that handlers let escape.
			String msgErr = "I/O Error. Fail to read message via network.";
			log.error(msgErr, ioe);
			sendErrorMail(msgErr, StringUtil2.stackTraceToString(ioe));
		} catch (Throwable e) {
			// Catches everything else, including the local-IP RuntimeException. Nothing is written
			// to the client from here.
			String msgErr = "Runtime error " + e.getMessage();
			log.error(msgErr, e);
			sendErrorMail(msgErr, StringUtil2.stackTraceToString(e));
		} finally {
			// Logged on every exit path except the license failure thrown before the try block.
			log.info("End Message Handing");
		}
	} // end fetchMessage()

	
	
	
	
	/**
	 * protocolVer 10001 : 보안기능 적용 X인 경우 처리
	 *
	 * @param protocolVer
	 * @param inMsg
	 * @param outStream1
	 * @param clientIp
	 * @param server
	 * @param session
	 * @param request
	 * @param isUSLRequest
	 * @param keepSession
	 * @param cacheItemIds
	 */
	public final void messageHandleOLAPCP( int protocolVer
																				, DataInputStream inMsg
																				, DataOutputStream outStream1
																				, String clientIp
																				, OZHttpServer server
																				, OZHttpSession session
																				, OZHttpServletRequest request
																				, boolean isUSLRequest
																				, boolean keepSession
																				, Vector[] cacheItemIds )
	{
		// Records whether the version header is already on the wire. The OZCPException handler
		// needs this to write the header exactly once.
		boolean headerDumped = false;
		// Stays null if the factory or the class-name read fails. Every later use of it in the
		// handlers checks for null first.
		OZCPRequestAbstract ozcpRequestAbstract = null;
		
		try 
		{
			// Both wrappers share the buffered streams handed in by fetchMessage.
			OZDataInputStream inRequest = new OZDataInputStream(inMsg);
			OZDataOutputStream outStream = new OZDataOutputStream(outStream1);

			// The first string in the body names the request class that will handle this message.
			String className = inRequest.readString();
			log.debug( "[version:" + protocolVer + "]" + "[className:" + className + "]" );

			try
			{
				// 내부 클래스 형식으로 메시지를 처리 할 수 있는 객체를 생성한다.
				ozcpRequestAbstract = OZFrameworkFactory.getClass( className );
				
				// Client IP, server and request must be set before recordStart and readMe, so
				// monitoring and parameter reading can see them.
				ozcpRequestAbstract.setClientIP( clientIp );
				ozcpRequestAbstract.setHttpServlet( server );
				ozcpRequestAbstract.setHttpRequest( request );
				// Paired with recordEnd in the finally block below, which runs only when the
				// request object exists.
				MonitorLogManager.getInstance().recordStart( ozcpRequestAbstract );

				log.debug( "Request Message starts fetching for Response" );
				// On this path, the value comes from fetchMessage's isEXT argument.
				ozcpRequestAbstract.setIsUSLRequest( isUSLRequest );

				// 입력 스트림을 읽어서 내부 클래스로 입력 파라미터를 셋팅
				ozcpRequestAbstract.readMe( inRequest );
				// Cache item IDs are attached after readMe, so they are present before the checks
				// and fetchMessage run.
				ozcpRequestAbstract.setCacheItemIDs( cacheItemIds );
				
				// Special-license and session checks run before any header is written. If either
				// throws, the OZCPException handler below writes the header itself.
				checkSpecialLicense( request, clientIp, ozcpRequestAbstract );

				// 관련 채크를 한다.
				createSession( server, request, ozcpRequestAbstract, keepSession );
				
				// Written only after every check has passed, then flagged so the error path does
				// not write it a second time.
				outStream.writeInt(OZFrameworkConst.OZOLAP_CP_VERSION); // 바이너리 헤더
				
				headerDumped = true;
			
				// 요청 내용 자체를 실행 한다.
				try
				{
					// The request object writes its response body after the header. Errors are
					// rethrown as OZCPException, so the client always gets an exception message.
					ozcpRequestAbstract.fetchMessage(outStream, server, request);
				} catch (OutOfMemoryError e) {
					// Out-of-memory becomes code 18000000. If the error has no message, the
					// error's class string is used instead, e.g. "class
					// java.lang.OutOfMemoryError".
					error(ozcpRequestAbstract, "Out of memory error occured" );
					String _errMsg = e.getMessage();
					if (null == _errMsg) {
						_errMsg = e.getClass().toString(); 
					}
					throw new OZCPException(18000000, _errMsg);
				} catch (Error err) {
					// Any other Error is sent with its full stack trace as the message text,
					// captured through a StringWriter.
					error(ozcpRequestAbstract, "Runtime error ocurred" );

					String _errMsg = null;
					StringWriter  stringWriter = null;
					PrintWriter   printWriter = null;
					try {
						stringWriter = new StringWriter();
						err.printStackTrace(new PrintWriter(stringWriter));
						StringBuffer sb = stringWriter.getBuffer();
						_errMsg = sb.toString();
					}
					finally
					{
						if (stringWriter != null) {
							try {
								stringWriter.close();
							}
							catch (Exception unused) {}
						}
						if (printWriter != null) {
							try {
								printWriter.close();
							}
							catch (Exception unused) {}
						}
						stringWriter = null;
						printWriter = null;
					}
	
					throw new OZCPException(18000000, _errMsg);
				} catch (RuntimeException err) {
					// RuntimeExceptions are logged with their cause and then wrapped by
					// CPExceptionFactory with code 18000000 instead of being sent as a raw trace.
					error(ozcpRequestAbstract, "Runtime error ocurred :" + err.getMessage(), err);
					
					String _errMsg = null;
					StringWriter  stringWriter = null;
					PrintWriter   printWriter = null;
					try {
						stringWriter = new StringWriter();
						err.printStackTrace(new PrintWriter(stringWriter));
						StringBuffer sb = stringWriter.getBuffer();
						_errMsg = sb.toString();
					}
					finally
					{
						if (stringWriter != null) {
							try {
								stringWriter.close();
							}
							catch (Exception unused) {}
						}
						if (printWriter != null) {
							try {
								printWriter.close();
							}
							catch (Exception unused) {}
						}
						stringWriter = null;
						printWriter = null;
					}
	
					throw CPExceptionFactory.create(18000000, err.getMessage(), err);
				}
				
				// Reached only when fetchMessage returns without throwing.
				ozcpRequestAbstract.setServiceOK();
			// 예외 처리부 : 예외가 발생되면 예외 메시지를 전송한다.
			} catch( OZCPException occe ) {
				// Writes the exception reply on the same stream. Anything fetchMessage already
				// wrote stays ahead of it.
				try {
					if (!headerDumped) {
						outStream.writeInt(OZFrameworkConst.OZOLAP_CP_VERSION); // 바이너리 헤더
					}

					error(ozcpRequestAbstract, "Exception Occured in Message Fetching. Send ExceptionMessage", occe );

					// 여기서 Exception Message Throw
					String msgErrMesg = "oz.framework.cp.message.OZCPExceptionMessage";
					outStream.writeString(msgErrMesg);

					// The client sees the exception's own message and error code; msgErrMesg is
					// reused here after holding the class name.
					msgErrMesg = occe.getMessage(); 
					OZCPExceptionMessage ozcpem = new OZCPExceptionMessage( occe.getErrorCode(), msgErrMesg );
					ozcpem.write(outStream); // 바이너리를 입력한다.

					outStream.flush();
					log.info("OZExceptionMessage sending complete");
					// Failure is recorded on the request object when it exists. Otherwise, for
					// example when the factory itself threw, the error is mailed instead.
					if( null != ozcpRequestAbstract )
						ozcpRequestAbstract.setServiceFail( occe.getErrorCode(), occe.getMessage(), StringUtil2.stackTraceToString( occe ) );
					else
						sendErrorMail(msgErrMesg, StringUtil2.stackTraceToString(occe));
				} catch (Exception err) {
					// Handles a failure while writing the exception reply; the original error code
					// is kept in the recorded failure.
					error(ozcpRequestAbstract, "Exception Occured in Message Fetching[2]. ", err );
					sendErrorMail("Exception Occured in Message Fetching[2]=" + err.getMessage(), StringUtil2.stackTraceToString(err));
					if( null != ozcpRequestAbstract )
						ozcpRequestAbstract.setServiceFail( occe.getErrorCode(), err.getMessage(), StringUtil2.stackTraceToString( err ) );
				}
			} catch (Throwable err) {
				// Other Throwables, such as I/O errors from readMe, are logged and recorded with
				// code 18000000, but no reply is written to the client.
				error(ozcpRequestAbstract, err.getMessage(), err);
				if( null != ozcpRequestAbstract ) {
					OZCPException repackedException = CPExceptionFactory.create(18000000, err.getMessage(), err);
					ozcpRequestAbstract.setServiceFail( repackedException.getErrorCode()
																						, repackedException.getMessage()
																						, StringUtil2.stackTraceToString( err ) );
				}
			} finally {
				// Closes the monitor record opened by recordStart, whatever the outcome.
				if( null != ozcpRequestAbstract )MonitorLogManager.getInstance().recordEnd( ozcpRequestAbstract );
			}
		} catch (IOException ioe) {
			// Only the class-name read sits outside the inner try, so this mainly covers a stream
			// that ends or fails before the class name.
			String msgErr = "I/O Error. Fail to read or write message via network.";
			error(ozcpRequestAbstract, Helper.msg(10160004, msgErr), ioe );
			sendErrorMail(msgErr + ioe.getMessage(), StringUtil2.stackTraceToString(ioe) );
		}
	} // end messageHandleOLAPCP()

	/**
	 * protocolVer 10003 : 보안기능(USL30) 적용
	 *
	 * @param protocolVer
	 * @param inMsg
	 * @param outStream
	 * @param clientIp
	 * @param server
	 * @param session
	 * @param request
	 * @param response
	 */
	private final void handleSecureRequest(int protocolVer
																						, DataInputStream inMsg
																						, DataOutputStream outStream
																						, String clientIp
																						, OZHttpServer server
																						, OZHttpSession session
																						, OZHttpServletRequest request
																						, OZHttpServletResponse response)
	{
		// Message를 처리한다.
		// 특정 class를 생성해서 실제 처리를 그 class에게 위임한다.
		String className = "";

		// Loads the client-named USL implementation and secures the input with it. It then builds
		// the request and runs its checks, and only then secures the output and lets the request
		// write through it.
		IOZUSLServer uslServer = null;        
		DataInputStream in = null;
		OZDataOutputStream out = null;
		OZCPRequestAbstract ozcpRequestAbstract = null;
		
		try
		{
			// we check if we can use security communication
			boolean isUseUSL =  resourceManager.getUSLManager().isUseUSL();

			// With USL disabled, the else branch at the end sends a plain exception reply and no
			// further input is read.
			if (isUseUSL) {
				//loading user security logic
				try {
					// The first string names the USL server class. It is loaded with this class's
					// loader without initialisation and must be an IOZUSLServer; otherwise
					// asSubclass throws ClassCastException, which the handler below catches.
					className = (new OZDataInputStream(inMsg)).readString();

					// for test User Custom Security Logic
					log.debug("Loading Server USL : " + className);

					// security logic 자체를 넣는다.(server, 즉 자신의 usl을 넣는것임)
					uslServer = Class.forName(className, false, MessageHandler.class.getClassLoader()).asSubclass(IOZUSLServer.class).newInstance();

					// User USL 내부에서 전달 받아야 하는 값을 여기서 전달 한다.
					ReflectionHelper.invoke(uslServer, 
																										new Object[]{(request == null ? null : request.getHttpServletRequest())}, 
																										"setHttpRequest");
					// ReflectionHelper calls the USL's setHttpRequest and setHttpResponse by name,
					// passing the underlying servlet objects, or null when the wrappers are
					// absent.
					ReflectionHelper.invoke(uslServer, 
																										new Object[]{(response == null ? null : response.getHttpServletResponse())}, 
																										"setHttpResponse");

					// grant user incoming/outgoing security channel
					// usl config file이 없는 경우는 넘어오는 stream을 받아들이도록 한다.
					uslServer.setClientIP(clientIp);

					// A null secure stream means the input is read unchanged.
					InputStream securedInTemp = uslServer.createSecureInputStream(inMsg);
					if (securedInTemp != null) {
						in = new DataInputStream(securedInTemp);
					}
					else {
						in = inMsg;
					}
				} catch (Exception uslException) {
					// A failure to load or set up the USL is answered in the clear with code
					// 11101000 and a version header, and the method returns; the finally block
					// still runs.
					try {
						String errorMessage = "Fatal Error: plugging user security logic[" + 
																									className + "]failed!: ";
						log.error(errorMessage, uslException);
						OZCPException ozce = new OZCPException(11101000, errorMessage + uslException.toString());

						OZDataOutputStream _out = new OZDataOutputStream(outStream);
						int protocolVer1 = OZFrameworkConst.OZOLAP_CP_VERSION; 
						_out.writeInt(protocolVer1);
						_out.writeString("oz.framework.cp.message.OZCPExceptionMessage");
						OZCPExceptionMessage ozcpem = new OZCPExceptionMessage(ozce.getErrorCode(), ozce.getMessage());
						ozcpem.write(_out);
						_out.flush();
						log.info("OZExceptionMessage sending complete");
						if (null != ozcpRequestAbstract) {
							ozcpRequestAbstract.setServiceFail(ozce.getErrorCode(), ozce.getMessage(), StringUtil2.stackTraceToString(uslException));
						}
						sendErrorMail(errorMessage + uslException.getMessage(), StringUtil2.stackTraceToString(uslException));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					return;
				}

				// 내부 클래스 실행 부분.
				OZDataInputStream ozin = new OZDataInputStream(in);
				// out is assigned only after the secure output stream exists; the finally block
				// that closes it belongs to that later stage.
				out = null;
				String className1 = ""; // class dump를 남기기 위한..
				String msgErrMesg = "";
				try
				{
					// The second string, read through the secured input, names the request class.
					className1 = ozin.readString();
					log.debug( "[version:" + protocolVer + "][className:" + className1 + "]" );

					ozcpRequestAbstract = OZFrameworkFactory.getClass( className1 );
					
					ozcpRequestAbstract.setClientIP( clientIp );
					ozcpRequestAbstract.setHttpServlet( server );
					ozcpRequestAbstract.setHttpRequest( request );
					MonitorLogManager.getInstance().recordStart( ozcpRequestAbstract );

					log.debug( "Request Message starts fetching for Response" );
					// Requests on this path are always flagged as USL requests, whatever the
					// caller passed.
					ozcpRequestAbstract.setIsUSLRequest( true );

					// for api user security logic
					ozcpRequestAbstract.setUSLClientParameters(uslServer.getClientParameter());
					// Gives the request object the USL instance and the client parameters it
					// exposes, before readMe runs.
					ozcpRequestAbstract.setUSL( uslServer );

					// 입력 스트림을 읽어서 내부 클래스로 입력 파라미터를 셋팅
					ozcpRequestAbstract.readMe( ozin );
					// Same check order as the unsecured path: special license first, then session
					// creation with keepSession false.
					checkSpecialLicense( request, clientIp, ozcpRequestAbstract );
					// 관련 채크를 한다.
					createSession( server, request, ozcpRequestAbstract, false );

					// Tells the USL which request class and type it is serving, before the secure
					// output stream is created in the next step.
					uslServer.setRequestClassName(ozcpRequestAbstract.getClassName());
					uslServer.setRequestFunctionType(ozcpRequestAbstract.getType());
				}
				catch( OZCPException occe )
				{
					try
					{
						// Failures during request setup are answered in the clear on outStream
						// with a plain version header, because no secured output exists yet; then
						// the method returns.
						msgErrMesg = "Exception Occured in Message Fetching. Send ExceptionMessage";
						error(ozcpRequestAbstract, msgErrMesg, occe);
						OZDataOutputStream outResponse = new OZDataOutputStream(outStream);
						// 여기서 Exception Message Throw
						int protocolVer1 = OZFrameworkConst.OZOLAP_CP_VERSION; 
						outResponse.writeInt(protocolVer1);
						outResponse.writeString("oz.framework.cp.message.OZCPExceptionMessage");

						OZCPExceptionMessage ozcpem = new OZCPExceptionMessage(occe.getErrorCode(), occe.getMessage());
						ozcpem.write(outResponse); // 바이너리를 입력한다.

						outResponse.flush();
						log.info("OZExceptionMessage sending complete");
						if (ozcpRequestAbstract != null) {
							ozcpRequestAbstract.setServiceFail(occe.getErrorCode(), occe.getMessage(), StringUtil2.stackTraceToString(occe));
						}
						else {
							sendErrorMail(msgErrMesg + occe.getMessage(), StringUtil2.stackTraceToString(occe));
						}
					} catch (Exception ex) {
						msgErrMesg = "Exception Occured in Message Fetching[2].";
						error(ozcpRequestAbstract, msgErrMesg, ex);
						sendErrorMail(msgErrMesg + ex.getMessage(), StringUtil2.stackTraceToString(ex));

						if (ozcpRequestAbstract != null) {
							OZCPException ozce = new OZCPException(18000000, ex.getMessage());
							ozcpRequestAbstract.setServiceFail(ozce.getErrorCode(), ozce.getMessage(), StringUtil2.stackTraceToString(ex));
						}
					}
					return;
				} catch (Throwable unexpectedError) {
					// Other setup Throwables are logged and recorded with code 18000000. No reply
					// is written, and the method returns.
					error(ozcpRequestAbstract, unexpectedError.getMessage(), unexpectedError);
					if( null != ozcpRequestAbstract ) {
						OZCPException repackedException = CPExceptionFactory.create(18000000, unexpectedError.getMessage(), unexpectedError);
						ozcpRequestAbstract.setServiceFail( repackedException.getErrorCode()
																											, repackedException.getMessage()
																											, StringUtil2.stackTraceToString( unexpectedError ) );
					}
					return;
				}

				// 보안 출력 스트림 생성 전까지 쓰인 크기 (헤더 기록 여부 판단용)
				int startSize = outStream.size();

				// Before this, the number of bytes already written to outStream is saved, so a
				// failure while building the secured stream can tell whether anything reached
				// outStream.
				DataOutputStream out1 = null;
				try {
					// The USL wraps a ResponseOutputStream around outStream. If it returns null,
					// responses go to outStream directly.
					OutputStream outTmp = uslServer.createSecureOutputStream(new DataOutputStream(new ResponseOutputStream(this, outStream)));
					if (outTmp != null) {
						out1 = new DataOutputStream(outTmp);
					}
					else {
						out1 = outStream;
					}
				} catch (Exception uslException) {
					try {
						String errorMessage = "Fatal Error: plugging user security logic[" + 
																									className + "]failed!: ";
						error(ozcpRequestAbstract, errorMessage, uslException);
						OZCPException ozce = new OZCPException(11101000, errorMessage + uslException.toString());

						OZDataOutputStream _out = new OZDataOutputStream(outStream);
						// The version header is added only if building the secure stream left
						// outStream's byte count unchanged. Otherwise the bytes already written
						// stay, and only the message class and body follow.
						if (outStream.size() <= startSize) {
							_out.writeInt(OZFrameworkConst.OZOLAP_CP_VERSION);
						}
						_out.writeString("oz.framework.cp.message.OZCPExceptionMessage");
						OZCPExceptionMessage ozcpem = new OZCPExceptionMessage(ozce.getErrorCode(), ozce.getMessage());
						ozcpem.write(_out);
						_out.flush();
						log.info("OZExceptionMessage sending complete");
						// The request object is never null here, because every earlier failure
						// path has already returned.
						ozcpRequestAbstract.setServiceFail(ozce.getErrorCode(), ozce.getMessage(), StringUtil2.stackTraceToString(uslException));
					} catch (Exception ex) {
						error(ozcpRequestAbstract, ex.getMessage(), ex);
						if (ozcpRequestAbstract != null) {
							OZCPException ozce = new OZCPException(18000000, ex.getMessage());
							ozcpRequestAbstract.setServiceFail(ozce.getErrorCode(), ozce.getMessage(), StringUtil2.stackTraceToString(ex));
						}
					}
					return;
				}
	            
				try {                
					// From here on the response goes through the secured chain:
					// OZDataOutputStream, then the USL stream, then ResponseOutputStream, then
					// outStream.
					out = new OZDataOutputStream(out1); // 바이너리를 입력한다.
					try {
						// Unlike the unsecured path, only OutOfMemoryError is converted here;
						// other Errors and RuntimeExceptions fall to the Throwable handler.
						ozcpRequestAbstract.fetchMessage(out, server, request);
					} catch (OutOfMemoryError e) {
						error(ozcpRequestAbstract, "Out of memory error occured" );
						String _errMsg = e.getMessage();
						if (null == _errMsg) {
							_errMsg = e.getClass().toString(); 
						}
						throw new OZCPException(18000000, _errMsg);
					} 
				// 예외 처리부 : 예외가 발생되면 예외 메시지를 전송한다.
				} catch( OZCPException occe ) {
					try {                   
						// This exception reply goes through the secured stream out, not outStream,
						// and this branch writes no version int of its own.
						error(ozcpRequestAbstract, "Exception Occured in Message Fetching. Send ExceptionMessage", occe );

						// 여기서 Exception Message Throw
						String msgErr = "oz.framework.cp.message.OZCPExceptionMessage";
						out.writeString(msgErr);
						msgErr = occe.getMessage();
						OZCPExceptionMessage ozcpem = new OZCPExceptionMessage( occe.getErrorCode()
																																											, msgErr );
						ozcpem.write(out); // 바이너리를 입력한다.
						out.flush();
						log.info("OZExceptionMessage sending complete");
						ozcpRequestAbstract.setServiceFail( occe.getErrorCode(), occe.getMessage(), StringUtil2.stackTraceToString( occe ) );
					} catch (Exception err) {
						error(ozcpRequestAbstract, "Exception Occured in Message Fetching[2].", err );
						if( null != ozcpRequestAbstract ) {
							OZCPException repackedException = new OZCPException(18000000, err.getMessage());
							ozcpRequestAbstract.setServiceFail( repackedException.getErrorCode()
																												, repackedException.getMessage()
																												, StringUtil2.stackTraceToString( err ) );
						}
					}
					// The finally block below still closes out before the method returns.
					return;
				} catch (Throwable err) {
					// Other Throwables from fetchMessage are logged and recorded through
					// CPExceptionFactory with code 18000000; no exception reply is written.
					error(ozcpRequestAbstract, err.getMessage(), err);
					if( null != ozcpRequestAbstract ) {
						OZCPException repackedException = CPExceptionFactory.create(18000000, err.getMessage(), err);
						ozcpRequestAbstract.setServiceFail( repackedException.getErrorCode()
																											, repackedException.getMessage()
																											, StringUtil2.stackTraceToString( err ) );
					}
				} finally {
					try {
						// Closing out also closes the streams it wraps, which flushes the secured
						// response chain.
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				ozcpRequestAbstract.setServiceOK();
			}
			else {
				// Reached when the client asked for a secured exchange but USL is disabled. The
				// reply carries only a message text, with no explicit error code.
				String msgErr = "Client wants under security communication"+ ""
																		+ " but Server is not running on security";
				error( ozcpRequestAbstract, msgErr);
				try {
					OZDataOutputStream outResponse = new OZDataOutputStream(outStream);
					int protocolVer1 = OZFrameworkConst.OZOLAP_CP_VERSION; 
					outResponse.writeInt(protocolVer1);
					outResponse.writeString("oz.framework.cp.message.OZCPExceptionMessage");

					OZCPExceptionMessage ozcpem = new OZCPExceptionMessage("Server is not running on USL");
					ozcpem.write(outResponse);
					outResponse.flush();
					log.info("OZExceptionMessage sending complete");
					sendErrorMail("Server is not running on USL", msgErr);
				} catch ( Exception ex ) {
					msgErr = "Exception Occured in Message Fetching on security.";
					error(ozcpRequestAbstract, msgErr, ex);
					sendErrorMail(msgErr + ex.getMessage(), StringUtil2.stackTraceToString(ex) );                
					if( null != ozcpRequestAbstract ) {
						OZCPException repackedException = CPExceptionFactory.create(18000000, ex.getMessage(), ex);
						ozcpRequestAbstract.setServiceFail( repackedException.getErrorCode()
																											, repackedException.getMessage()
																											, StringUtil2.stackTraceToString( ex ) );
					}
				}
			}
		}
		finally
		{
			// recordEnd runs only if a request object was created; early USL-loading failures
			// never open a monitor record.
			if( null != ozcpRequestAbstract )MonitorLogManager.getInstance().recordEnd( ozcpRequestAbstract );
		}
	} // end handleSecureRequest()
	

	/**
	 * protocol 버전 10002번(USL25) 보안 요청 처리용 메소드.
	 *
	 * @param protocolVer
	 * @param inMsg
	 * @param outStream
	 * @param clientIp
	 * @param server
	 * @param session
	 * @param request
	 */
	private final void handleSecureRequestUsl25(int protocolVer
																						, DataInputStream inMsg
																						, DataOutputStream outStream
																						, String clientIp
																						, OZHttpServer server
																						, OZHttpSession session
																						, OZHttpServletRequest request) 
	{
		// Message를 처리한다.
		// 특정 class를 생성해서 실제 처리를 그 class에게 위임한다.
		//
		String className = "";

		// The USL25 path uses the concrete OZUSLServer with getSecureInputStream and
		// getSecureOutputStream. Both streams are secured up front, before any request data is
		// read.
		OZUSLServer uslServer = null;        
		DataInputStream in = null;
		DataOutputStream out = null;

		String msgErr = "";
		
		// we check if we can use security communication
		boolean isUseUSL = resourceManager.getUSLManager().isUseUSL();

		// Same on/off switch as the USL30 path; the else branch at the end answers in the clear.
		if (isUseUSL) {
			//loading user security logic
			try {
				// The first string names the USL25 server class. It must extend OZUSLServer or
				// asSubclass throws.
				className = (new OZDataInputStream(inMsg)).readString();

				// for test User Custom Security Logic
				log.debug("Loading Server USL : " + className);

				// security logic 자체를 넣는다.(server, 즉 자신의 usl을 넣는것임)
				uslServer = Class.forName(className, false, MessageHandler.class.getClassLoader()).asSubclass(OZUSLServer.class).newInstance();
				// Unlike the USL30 path, this USL gets the HTTP session rather than the servlet
				// request and response.
				uslServer.setHttpSession(session);
				uslServer.setClientIP(clientIp);

				InputStream securedInTemp = uslServer.getSecureInputStream(inMsg);
				if (securedInTemp != null) {
					in = new DataInputStream(securedInTemp);
				}
				else {
					in = inMsg;
				}

				// A null secured output stream means replies go to outStream unchanged.
				OutputStream securedOutTemp = uslServer.getSecureOutputStream(outStream);
				if (securedOutTemp != null) {
					out = new DataOutputStream(securedOutTemp);
				}
				else {
					out = outStream;
				}

			} catch (Exception uslException) {
				// Setup failures are answered in the clear with code 11101000, mailed, and end the
				// method.
				try {
					msgErr = "Fatal Error: plugging user security logic["
											+ className + "]failed!: ";
					log.error(msgErr, uslException);
					OZCPException ozce = new OZCPException(11101000, msgErr + uslException.toString());

					OZDataOutputStream _out = new OZDataOutputStream(outStream);
					int protocolVer1 = OZFrameworkConst.OZOLAP_CP_VERSION; 
					_out.writeInt(protocolVer1);
					_out.writeString("oz.framework.cp.message.OZCPExceptionMessage");
					OZCPExceptionMessage ozcpem = new OZCPExceptionMessage(ozce.getErrorCode(), ozce.getMessage());
					ozcpem.write(_out);
					_out.flush();
					log.info("OZExceptionMessage sending complete");
					sendErrorMail(msgErr + uslException.getMessage(), StringUtil2.stackTraceToString(uslException) );
				} catch (Exception ex2) {
					log.error(ex2.getMessage(), ex2);
				}
				return;
			}

			// 내부 클래스 실행 부분.
			//
			OZDataInputStream ozin = new OZDataInputStream(in);
			//
			OZDataOutputStream _out = new OZDataOutputStream(out);

			// USL 버전 확인
			// oz30 server is running on USL30 server
			if (resourceManager.getUSLManager().getUSLVersion() == 30) {
				// A server running USL version 30 refuses USL25 clients with code 11101002. The
				// message class and body go through the secured stream, with no version header.
				try {
					msgErr = "USL25 request is received in USL30 OZServer. Can't service for USL25 client in USL30 OZServer.";
					log.error(msgErr);

					_out.writeString("oz.framework.cp.message.OZCPExceptionMessage");
					OZCPExceptionMessage ozcpem = new OZCPExceptionMessage(11101002, msgErr);
					ozcpem.write(_out);
					_out.flush();

					sendErrorMail(msgErr, msgErr);
				} catch (Exception ex3) {
					msgErr = "Exception Occured in Message Fetching[0]. ";
					log.error(msgErr + ":" + ex3.getMessage(), ex3);
					sendErrorMail(msgErr + ex3.getMessage(), msgErr );
				}
				return;
			}

			// className is reset here and reused for the request class name that is read next.
			className = "";

			OZCPRequestAbstract ozcpRequestAbstract = null;
			try
			{
				// 내부 클래스 형식으로 메시지를 처리 할 수 있는 객체를 생성한다.
				className = ozin.readString();
				log.debug( "[version:" + protocolVer + "]" + "[className:" + className + "]" );

				// Creating the request object opens its monitor record just below; the finally
				// block closes it.
				ozcpRequestAbstract = OZFrameworkFactory.getClass( className );

				ozcpRequestAbstract.setClientIP( clientIp );
				ozcpRequestAbstract.setHttpServlet( server );
				ozcpRequestAbstract.setHttpRequest( request );
				MonitorLogManager.getInstance().recordStart( ozcpRequestAbstract );

				log.debug( "Request Message starts fetching for Response" );
				ozcpRequestAbstract.setIsUSLRequest( true );
				// 입력 스트림을 읽어서 내부 클래스로 입력 파라미터를 셋팅
				ozcpRequestAbstract.readMe( ozin );
				// The same check order as the other paths: special license, then session creation
				// with keepSession false.
				checkSpecialLicense( request, clientIp, ozcpRequestAbstract );

				// 관련 채크를 한다.
				createSession( server, request, ozcpRequestAbstract, false );

				//  Caution!!!
				//  the following lines must be placed in front of fetchMessage().
				outStream.writeInt(OZFrameworkConst.OZOLAP_CP_VERSION_USL25);

				// At this point the USL25 header has already been written straight to outStream,
				// outside the secured stream, so it reaches the client ahead of any secured bytes
				// that fetchMessage produces.
				try {
					// with security communication
					ozcpRequestAbstract.fetchMessage(_out, server, request);
				} catch (OutOfMemoryError e) {
					error(ozcpRequestAbstract, "Out of memory error occured" );
					String _errMsg = e.getMessage();
					if (null == _errMsg) {
						_errMsg = e.getClass().toString(); 
					}
					throw new OZCPException(18000000, _errMsg);
				}

				// Marks success only after fetchMessage has returned normally.
				ozcpRequestAbstract.setServiceOK();
				// 예외 처리부 : 예외가 발생되면 예외 메시지를 전송한다.
			} catch ( OZCPException occe ) {
				try {
					msgErr = "Exception Occured in Message Fetching. Send ExceptionMessage.";
					error(ozcpRequestAbstract, msgErr, occe );
					// 여기서 Exception Message Throw
					String messageClass = "oz.framework.cp.message.OZCPExceptionMessage";
					// The exception reply goes through the secured stream _out.
					_out.writeString(messageClass);

					OZCPExceptionMessage ozcpem = new OZCPExceptionMessage(occe.getErrorCode(), occe.getMessage());
					ozcpem.write(_out); // 바이너리를 입력한다.
					_out.flush();
					log.info("OZExceptionMessage sending complete");
					// The recorded failure message is prefixed with msgErr; the client receives
					// only the exception's own message.
					if( null != ozcpRequestAbstract )
						ozcpRequestAbstract.setServiceFail( occe.getErrorCode(), msgErr + occe.getMessage(), StringUtil2.stackTraceToString( occe ) );
					else
						sendErrorMail(msgErr + occe.getMessage(), StringUtil2.stackTraceToString(occe) );
				} catch ( Exception ex5 ) {
					msgErr = "Exception Occured in Message Fetching[2].";
					error(ozcpRequestAbstract, msgErr, ex5);
					sendErrorMail(msgErr + ex5.getMessage(), StringUtil2.stackTraceToString(ex5));
					if( null != ozcpRequestAbstract ) {
						OZCPException repackedException = new OZCPException(18000000, ex5.getMessage());
						ozcpRequestAbstract.setServiceFail( repackedException.getErrorCode()
																											, repackedException.getMessage()
																											, StringUtil2.stackTraceToString( ex5 ) );
					}
				}
			} catch (Throwable err) {
				// Here a plain OZCPException with code 18000000 is built, instead of going through
				// CPExceptionFactory as the USL30 path does.
				error(ozcpRequestAbstract, err.getMessage(), err);
				if( null != ozcpRequestAbstract ) {
					OZCPException repackedException = new OZCPException(18000000, err.getMessage());
					ozcpRequestAbstract.setServiceFail( repackedException.getErrorCode()
																										, repackedException.getMessage()
																										, StringUtil2.stackTraceToString( err ) );
				}
			} finally {
				if( null != ozcpRequestAbstract )MonitorLogManager.getInstance().recordEnd( ozcpRequestAbstract );
			}
		}
		else {
			// USL is disabled, so the client gets a cleartext reply with a version header and a
			// message text only.
			msgErr = "Client wants under security communication"+ ""
																	+ " but Server is not running on security";
			log.error(msgErr);
			try {
				OZDataOutputStream outResponse = new OZDataOutputStream(outStream);

				int protocolVer1 = OZFrameworkConst.OZOLAP_CP_VERSION; 
				outResponse.writeInt(protocolVer1);
				String messageClass = "oz.framework.cp.message.OZCPExceptionMessage";
				outResponse.writeString(messageClass);

				OZCPExceptionMessage ozcpem = new OZCPExceptionMessage("Server is not running on USL");
				ozcpem.write(outResponse);
				outResponse.flush();
				log.info("OZExceptionMessage sending complete");
				sendErrorMail("Server is not running on USL", msgErr);
			} catch ( Exception ex6 ) {
				msgErr = "Exception Occured in Message Fetching on security. ";
				log.error(msgErr, ex6);
				sendErrorMail(msgErr, StringUtil2.stackTraceToString(ex6));
			}
		}
	} //private final void handleSecureRequestUsl25()



	/**
	 * @param outStream
	 */
	private final void writeServerInfoPage(OutputStream outStream) {

		// PrintWriter encodes with the platform default charset, and its flush at the end pushes
		// the text through the buffered output.
		PrintWriter out=new PrintWriter(outStream);

		// If the security policy lookup throws, the level stays 0 and the page is treated as HIGH.
		int nSecurityLevel = 0;
		try {
			nSecurityLevel = SecurityPolicy.getInstance().getBrowserSecureLevel();
		}
		catch (OZCPException e) {
		}

		// An HTML comment naming the level: 1 is LOW, 2 is MIDDLE, and any other value, including
		// 0, is HIGH.
		out.println("<!--");
		switch(nSecurityLevel)
		{
		case 1:
			out.println("  SECURE_LEVEL [ LOW ]");
			break;
		case 2:
			out.println("  SECURE_LEVEL [ MIDDLE ]");
			break;
		default:
			out.println("  SECURE_LEVEL [ HIGH ]");
			break;
		}

		out.println("  OZ Server FrameWork 3.1");
		out.println();
		out.println("     The all developed by tom, jslee");
		out.println("-->");

		// Visible content shrinks as the level rises: level 1 shows the banner plus system
		// details, level 2 only the banner, and every other level nothing beyond the comment.
		switch(nSecurityLevel)
		{
		case 1:
			out.println("<pre>  </pre>");
			out.println("<pre> *********************************************************** </pre>");
			out.println("<pre><b>   OZ TCP Server " + VERSION + "</b></pre>");
			out.println("<pre>                    copyright. Acme Co., Ltd.</pre>");
			out.println("<pre> *********************************************************** </pre>");
			out.println("<pre>  </pre>");
			out.println("<pre>  ---  <b> OZ Version Info </b>  --------------------------------------------  </pre>");
			out.println("<pre><b>   OZ TCP Server : " + VERSION + "</b></pre>");
			out.println("<pre>  </pre>");
			out.println("<pre>___  <b> System Information </b>   __________________________________________  </pre>");
			out.println("<pre>      OS Name            : " + System.getProperty("os.name") + "</pre>");
			out.println("<pre>         Version         : " + System.getProperty("os.version") + "</pre>");
			out.println("<pre>      Java Vendor        : " + System.getProperty("java.vendor") + "</pre>");
			out.println("<pre>           Version       : " + System.getProperty("java.version") + "</pre>");
			out.println("<pre>           Class Version : " + System.getProperty("java.class.version") + "</pre>");
			out.println("<pre>           Hostname      : " + LicenseChecker.getHostname() + "</pre>");
			// The CPU count line is printed only when at least one processor is reported.
			int nProcessors = LicenseChecker.getAvailableProcessors();
			if( nProcessors >= 1 ) out.println("<pre>      CPU Count          : " + nProcessors + "</pre>");
			try {
				java.io.File fCurDir = null;
				// Resolving "." gives the process working directory.
				String sCurDir = (new java.io.File(".")).getAbsolutePath();
				fCurDir = null;
				out.println("<pre>           Running Path  : " + sCurDir + "</pre>");
			} catch (Exception ignore) {}
			try {
				// The first address is printed on its own line, the rest are numbered from 2. An
				// empty array makes systemIP[0] throw ArrayIndexOutOfBoundsException, which the
				// RuntimeException handler turns into the "Can not detect" line.
				String[] systemIP = LicenseChecker.getSystemIPs();
				int index = 0;
				out.println("<pre>      system.IPs   : [" + (1 + index) + "th] " + systemIP[index] + "</pre>");
				for (int i=1; i<systemIP.length; i++) {
					out.println("<pre>                       [" + (i + 1) + "th]" + systemIP[i] + "</pre>");
				}
			} catch (RuntimeException re) {
				out.println("<pre>      system.IPs   : Can not detect IP Address of this machine");
			}
			break;
		case 2:
			out.println("<pre>  </pre>");
			out.println("<pre> *********************************************************** </pre>");
			out.println("<pre><b>   OZ TCP Server " + VERSION + "</b></pre>");
			out.println("<pre>                    copyright. Acme Co., Ltd.</pre>");
			out.println("<pre> *********************************************************** </pre>");
			break;
		default:
			break;
		}

		// Without this flush the page could stay in the PrintWriter and the buffered stream below
		// it.
		out.flush(); 

	} // End of writeServerInfoPage()

	

	/**
	 * Special License 의 경우 Server기동 후 특정 Parameter를 기반으로 접속서비스를 제한함.
	 *
	 * @param request
	 * @param clientIP
	 * @param handler
	 * @throws OZSpecialLicenseException
	 */
	protected void checkSpecialLicense
															( OZHttpServletRequest request
															, String clientIP
															, OZCPRequestAbstract handler ) throws OZSpecialLicenseException
	{
		// Returns at once unless a special license is enabled, so normal installations skip the
		// map building below.
		if( false == LicenseChecker.isSpecialLicenseEnabled() ) return; // Specail Lisense 사용 Flag 를 확인함.

		// Hashtable rejects null values, which is why the client IP and the request are added only
		// when non-null.
		Hashtable checkInfo = new Hashtable();
		// Every caller has already called recordStart, so the running count taken here includes
		// the current request.
		checkInfo.put( "SERVICE_HANDLER_COUNT", new Integer( MonitorLogManager.getInstance().getRunningCount() ) ); // 서버 Request 상태
		checkInfo.put( "SERVICE_HANDLER", handler ); // 서비스 진행되는 Hander
		if( null != clientIP )          checkInfo.put( "SERVICE_CLIENT_IP", clientIP );
		if( null != request )           checkInfo.put( "SERVICE_REQUEST", request );
		// confirmService decides from these entries; it may throw OZSpecialLicenseException, which
		// the callers' handlers catch.
		LicenseChecker.confirmService( checkInfo );
	} // end checkSpecialLicense()

	/**
	 * 인증 관련하여 OZSessionRepository와 연결하는 부분
	 *
	 * @param server
	 * @param request
	 * @param handler
	 * @param keepSession
	 * @throws OZCPException
	 * @throws OZRepositoryException
	 */
	protected void createSession
													( OZHttpServer server
													, OZHttpServletRequest request
													, OZCPRequestAbstract handler
													, boolean keepSession
													) throws OZCPException, OZRepositoryException
	{
		// Runs the checks in order: repository allow-IP, repository login, session state, the
		// server's own IP ranges, client permission, then session enforcement. The resulting
		// session ID is stored on the handler.
		SecurityPolicy securityPolicy = SecurityPolicy.getInstance();

		OZRepositoryAdapterManager repositoryAdapterManager = OZRepositoryAdapterFactory.getInstance();
		// Built from the request's environment and passed to both the login check and
		// enforceSession.
		OZLoginInfoImpl loginInfo = new OZLoginInfoImpl( handler.getEnvironment() );

		Object sessionID = null;

		try {
			// The repository's allow-IP check is skipped when the server runs bare standalone.
			if (!OZServer.isBareStandAlone) {
				// 사용자 ALLOW IP 채크
				repositoryAdapterManager.getOZRepository().checkRepositoryAllowip(handler.getEnvironment(), handler.getClientIP());
			}

			repositoryAdapterManager.getOZRepository().checkRepositoryLogin(handler.getEnvironment().getUser(), handler.getEnvironment().getPasswd(), loginInfo, request, server);
			// check repository login
			sessionID = repositoryAdapterManager.getOZRepository().checkRepositoryLogin
															( handler.getEnvironment().getUser()
															, handler.getEnvironment().getPasswd()
															, loginInfo
															, request
															, server);
		} catch (OZRepositoryException ore) {
			// Repository errors are rewrapped with the same code and message, so the callers'
			// OZCPException handlers send them to the client.
			throw new OZCPException(ore.getErrorCode(), ore.getMessage());
		}

		// Bare standalone sets session state 1 and skips the IP range check. Otherwise the ranges
		// are checked first and state 0 is set. An OZRepositoryException from here on is not
		// rewrapped and reaches the callers' Throwable handlers.
		if (OZServer.isBareStandAlone) {
			repositoryAdapterManager.getOZRepository().updateSesssionState(sessionID, 1);
		}
		else {
			checkRepositoryAccess( handler.getEnvironment()
													 , handler.getClientIP() );
			repositoryAdapterManager.getOZRepository().updateSesssionState(sessionID, 0);
		}

		// Permission is checked against the session, the request class name, its type and its
		// environment.
		securityPolicy.checkClientPermission( sessionID
																				, handler.getClassName()
																				, handler.getType()
																				, handler.getEnvironment() );

		// keepSession is true only when fetchMessage passed it on the unsecured path; both secure
		// paths pass false.
		securityPolicy.enforceSession( sessionID
																	, loginInfo
																	, handler.getEnvironment()
																	, handler.getType()
																	, request
																	, server
																	, keepSession);

		// The session ID is stored only after every check has passed.
		handler.setSessionID(sessionID);
	}

	/**
	 * repository의 allowip 체크
	 *
	 * @param env
	 * @param clientIp
	 * @throws OZCPException
	 */
	private void checkRepositoryAccess( Environment env
																		, String clientIp ) throws OZCPException
	{
		// Stays false unless the viewer type is on the exempt list, no ranges are configured, or
		// one range matches.
		boolean isRepositoryAllow = false;

		// 아래 뷰어 타입은 allow IP 검사 없이 허용한다.
		switch(env.getViewerType())
		{
		// These viewer types are exempt from the IP range check.
		case 1:
		case 16:
		case 256:
		case 512:
		case 65280:
		case 33554432:
			isRepositoryAllow = true;
			break;
		default:
			// 사용자 ALLOW IP 채크
			long[][] allowIpRanges = ResourceManager.getInstance().getSecurityPolicyManagerEx().getRepositoryAllowIpRanges();
			if( 0 == allowIpRanges.length ) {
				isRepositoryAllow = true;
			}
			else {
				for( int i = 0; i < allowIpRanges.length; i++ ) {
					// The first matching range allows access, and the loop stops there.
					if( isIpInRange( allowIpRanges[i][0], allowIpRanges[i][1], clientIp ) ) {
						isRepositoryAllow = true;
						break;
					}
				}
			}
		}

		// A rejected address becomes code 10605014, which the callers send back as an exception
		// reply.
		if( false == isRepositoryAllow )
			throw new OZCPException(10605014, "The connected IP address is not allowed to access the repository.");
	} // end checkRepositoryAccess()

	/**
	 * IP주소로 해당 IP계산하느부분
	 *
	 * @param ipString
	 * @return
	 */
	private long ipToLong(String ipString) {
		String[] addr = StringUtil2.split(ipString, ".");
		long ipVal = 0;

		for (int i=0; i<addr.length; ++i) {
			// Each part is reduced modulo 256, so "300" counts as 44. A shorter address like
			// "10.1" fills only the high parts, and a non-numeric part throws
			// NumberFormatException.
			ipVal += (Integer.parseInt(addr[i]) % 256) * Math.pow(256, 3 - i);
		}

		return ipVal;
	}

	/**
	 * 특정 IP가 범위내에 있는지 체크하는 부분
	 *
	 * @param p_fromIP
	 * @param p_toIP
	 * @param clientIP
	 * @return
	 */
	private boolean isIpInRange(long p_fromIP, long p_toIP, String clientIP) {
		// The client address is converted the same way the stored range bounds are compared, as an
		// unsigned 32-bit value held in a long.
		long clientIPValue = ipToLong(clientIP);

		// A to-value of 0 marks a single-address entry, which matches only when the client
		// converts to exactly p_fromIP.
		if (p_toIP == 0) {
			if (p_fromIP == clientIPValue) 
				return true;

			return false;
		}

		// Both bounds are inclusive. Example: the range 3232235776 to 3232236031 contains
		// 3232235786.
		if (p_fromIP <= clientIPValue && p_toIP >= clientIPValue) { 
			return true;
		}

		return false;
	}

	/**
	 * 외부 모듈에서 처리하는 external message 처리
	 *
	 * @param protocolVer
	 * @param clientIp
	 * @param socket
	 * @param server
	 * @param session
	 * @param request
	 * @param response
	 */
	private void handleExternalMessage( int protocolVer
																		, String clientIp
																		, Socket socket
																		, OZHttpServer server
																		, OZHttpSession session
																		, OZHttpServletRequest request
																		, OZHttpServletResponse response )
	{
		// Brackets the module call with monitor start and end records built from a
		// RequestContextImpl, because no request object exists on this path.
		log.info("<" + protocolVer + "> Start to handle message. ");

		// factory 생성
		External external = ResourceManager.getInstance().getExternalModuleManager().getModule(protocolVer);

		// 외부 모듈 서비스 code 전달을 위한 객체
		HashMap parameters = new HashMap();

		// 시스템 로그 남김을 위해 요청 정보 생성
		RequestContextImpl reqContext = new RequestContextImpl();
		// The protocol version stands in for the service code in monitoring.
		reqContext.setClientIP(clientIp);
		reqContext.setServiceCode(protocolVer);
		reqContext.setServer(server);
		reqContext.setOzRequest(request);
		MonitorLogManager.getInstance().recordStart(reqContext);

		// implements 가 아닌 reflection으로 호출
		boolean success = false;
		// With a socket, the module's handleMessage is called directly with the socket. Without
		// one, a handleMessage overload taking servlet objects is called by name through
		// reflection.
		if (null != socket) {
			success = external.handleMessage(protocolVer, socket, parameters);
		}
		else {
			String methodName = "handleMessage";
			Object[] parameter = new Object[] {protocolVer, server, session, request, response, parameters};

			Object ret = null;
			ret = ReflectionHelper.invokeWithResult(external, parameter, methodName);
			// The reflected result must be a Boolean; null would throw NullPointerException and
			// any other type ClassCastException.
			success = ((Boolean)ret).booleanValue();
		}

		// A false result is recorded as a failure with a fixed error text.
		reqContext.setServiceSuccess(success);

		if (!success) {
			reqContext.setErrorMsg("Failure is External Module Binding.");
		}

		// Whatever the module put in parameters is flattened as key;value pairs joined by commas,
		// e.g. keys a=1 and b=2 give "a;1,b;2", in HashMap iteration order.
		Iterator keyIter = parameters.entrySet().iterator();
		StringBuffer paramBuf = new StringBuffer();
		for (int cnt = 0; keyIter.hasNext(); cnt++) {
			if (cnt > 0) {
				paramBuf.append(',');
			}

			Map.Entry entry = (Map.Entry)keyIter.next();
			paramBuf.append(entry.getKey()).append(';').append(entry.getValue());
		}

		reqContext.setServiceParameterString(paramBuf.toString());

		MonitorLogManager.getInstance().recordEnd(reqContext);
		log.info("<" + protocolVer + "> Finish to handle message. ");
	} // end handleExternalMessage()

	/**
	 * OZ Framework Version
	 */
	public static final String VERSION = OZSERVERFRAMEWORKVER.getVersion();

	/**
	 * OZ Framwork 자신의 에러정보 mail로 전송하기
	 *
	 * @param msgErr
	 * @param msgText
	 */
	private void sendErrorMail( String msgErr, String msgText ) {
		// Mail is sent only when the log manager's mail switch is on, and on a new thread, so the
		// request path never blocks on delivery.
		boolean isActivated = OZLogManager.getInstance().getMailActive();
		if( isActivated ) {
			(new Thread(
				new OZErrorSendMail( null, msgErr, msgText, false )
			)).start();
		}
	} // end sendErrorMail()

	/*
	 * 지정된 값에 따라 forceDebug Level로 로그를 남긴다.
	 * @param msg
	 */
	public void error(OZCPRequestAbstract request, String msg) {
		// A request whose force-debug value is exactly "forcedebug" logs through forceDebug after
		// setting its priority on that shared logger. A null request, or any other value, uses the
		// default logger.
		if (( request != null
													&& "forcedebug".equals( request.getForceDebug())))
		{
			forceDebug.setPriority( "FORCEDEBUG" );
			forceDebug.error(msg);
		}
		else {
			log.error(msg);
		}
	}

	/*
	 * 지정된 값에 따라 forceDebug Level로 로그를 남긴다.
	 * @param msg
	 */
	public void error(OZCPRequestAbstract request, String msg, Throwable err) {
		// Same routing as the two-argument overload, with the throwable passed on so the stack
		// trace is logged.
		if (( request != null 
													&& "forcedebug".equals( request.getForceDebug())))
		{
			forceDebug.setPriority( "FORCEDEBUG" );
			forceDebug.error(msg, err);
		}
		else {
			log.error(msg, err);
		}
	}
} // end class MessageHandler
