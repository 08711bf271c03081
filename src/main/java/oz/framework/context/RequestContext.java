/*
 * Describes the server-side state of one HTTP request: the servlet and request objects, the user
 * and client IP, the service code, parameters and status, the start time, error details, the
 * thread name and recent log data. The Servlet 5 accessors are typed as Object, so callers must
 * cast the result to the concrete type they expect.
 */
package oz.framework.context;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.log.RecentLogData;

/**
   RequestContext interface, 서버쪽 문맥을 의미함
*/
public interface RequestContext
{
   HttpServlet    getHttpServlet();
   HttpServletRequest getHttpRequest();
   Object         getHttpServlet_Servlet5(); /* Servlet version5 종속적인 method */
   Object         getHttpRequest_Servlet5(); /* Servlet version5 종속적인 method */
   String         getUser();
   /**
    * The start time and the recent log data are the only values that callers can set through this
    * interface; everything else is read-only here.
    */
   void           setStartTime(long startTime);
   long           getStartTime();
   String         getClientIP();
   int            getServiceCode();
   String         getServiceParameterString();
   int            getServiceStatus();
   String         getDBSessionIDList();
   void           setRecentLogData(RecentLogData d);
   RecentLogData  getRecentLogData();
   String         getErrorMsg();
   int            getErrorCode();
   String         getErrorStackTrace();
   String         getThreadName();
   String         getDBConns();
}
