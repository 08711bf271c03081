/*
 * Holds the context of one request in plain mutable fields: code that handles the request fills
 * them through the setters, and the getters return them through the RequestContext interface. The
 * Servlet 5 accessors return the OZHttpServer and OZHttpServletRequest stored by setServer and
 * setOzRequest, typed as Object. The fields use no locking and are not volatile.
 */
package oz.framework.context;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.log.RecentLogData;
import oz.server.OZHttpServer;
import oz.server.servlet.OZHttpServletRequest;

public final class RequestContextImpl implements RequestContext {

   private long            startTime;
   private String          clientIP;
   private String          serviceParameterString;
   private String          user;
   private int             serviceCode;
   private int             serviceStatus;
   private HttpServlet     httpServlet;
   private HttpServletRequest      httpRequest;
   private OZHttpServer        server;
   private OZHttpServletRequest     ozRequest;
   private RecentLogData   recentLogData;
   private String          errorMsg;
   private int             errorCode = -1905;
   private String          errorStackTrace;
   private String          dbConns = "";

   public RequestContextImpl(){}

   public HttpServlet    getHttpServlet(){ return this.httpServlet; }

   public HttpServletRequest getHttpRequest(){ return this.httpRequest; }

   /**
    * The server stored here is also returned, as an untyped Object, by getHttpServlet_Servlet5.
    */
   public void setServer(OZHttpServer server) {
      this.server = server;
   }

   public OZHttpServer getServer() {
      return server;
   }

   public void setOzRequest(OZHttpServletRequest ozRequest) {
      this.ozRequest = ozRequest;
   }

   public OZHttpServletRequest getOzRequest() {
      return ozRequest;
   }

   public String         getUser(){ return this.user; }


   /**
    * Stored as given. It stays 0, the long default, until this is called.
    */
   public void           setStartTime(long startTime){ this.startTime = startTime; }

   public long           getStartTime(){ return this.startTime; }

   public void           setClientIP(String clientIP){ this.clientIP = clientIP; }

   public String         getClientIP(){ return this.clientIP; }

   public void           setServiceCode(int i){ this.serviceCode = i; }

   public int            getServiceCode(){ return this.serviceCode; }

   public void           setServiceParameterString(String strTemp){ this.serviceParameterString = strTemp;  }

   public String         getServiceParameterString(){ return this.serviceParameterString; }

   /**
    * Success is stored as status 9001 and failure as 9002. Before this is called, getServiceStatus
    * returns 0, the int default.
    */
   public void           setServiceSuccess(boolean b){ this.serviceStatus = b ? 9001 : 9002; }

   public int            getServiceStatus(){ return this.serviceStatus; }

   public String         getDBSessionIDList(){ return null; }

   public void           setRecentLogData(RecentLogData d){ this.recentLogData = d; }

   public RecentLogData  getRecentLogData(){ return this.recentLogData; }

   public void           setErrorMsg(String msg){ this.errorMsg = msg; }

   public String         getErrorMsg(){ return this.errorMsg; }

   public int            getErrorCode(){ return this.errorCode; }

   public String         getErrorStackTrace(){ return this.errorStackTrace; }

   /**
    * Reads the name of whichever thread calls this getter, not one captured when the context was
    * built, so calls from different threads can return different names.
    */
   public String         getThreadName(){ return Thread.currentThread().getName(); }

   public String         getDBConns(){ return this.dbConns; }

   /**
    * Returns the object passed to setOzRequest, or null if it was never set. Callers must cast it
    * to OZHttpServletRequest.
    */
   public Object         getHttpRequest_Servlet5(){ return getOzRequest(); }

   /**
    * Returns the object passed to setServer, or null if it was never set.
    */
   public Object         getHttpServlet_Servlet5(){ return getServer(); }
}
