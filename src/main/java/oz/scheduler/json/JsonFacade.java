/*
 * Forwards viewer, export, print and scheduler requests to one SvgViewerProcApi held by each
 * facade, and returns its JSON objects, Hashtables or properties unchanged. Every method passes
 * its arguments through in the same order and lets the delegate's SchedulerException propagate.
 * The facade keeps no other state. A few methods rename the call: createViewerJson becomes
 * newFrame, createRequestJson becomes checkStatus, and fetchImage becomes getImage.
 */
package oz.scheduler.json;

import java.util.Hashtable;

import org.json.simple.JSONObject;

import oz.scheduler.SchedulerException;
import oz.util.SortProperties;

public class JsonFacade {

     /**
      * Nothing in this class assigns instance, so it stays null and getInstance returns a fresh
      * facade, each with its own delegate, on every call.
      */
     private static JsonFacade instance = null;
     public static JsonFacade getInstance() {
          if (instance == null) {
              return new JsonFacade();
          } else {
              return instance;
          }
      }

     /**
      * Created with the facade; calls made through the same facade all reach this one object.
      */
     private SvgViewerProcApi delegate = new SvgViewerProcApi();

     public JSONObject createViewerJson(SortProperties params1, SortProperties params2, String docBase64Data, String format, int transactionId)
          throws SchedulerException {
        // Forwarded to newFrame; transactionId stays an int and the document stays Base64 text.
        return delegate.newFrame(params1,params2,docBase64Data,format,transactionId);
     }

    /**
     * Declares no SchedulerException, which compiles only because checkStatus throws no checked
     * exception; the same holds for checkExport and fetchExportFile.
     */
    public JSONObject createRequestJson(String ozr,String type ,String param){
            return delegate.checkStatus(ozr,type,param);
    }

    public Hashtable getPage(String ozr, String docIndex ,String format)  throws SchedulerException {
        return delegate.getPage(ozr,docIndex,format);
    }

    public Hashtable getMhtPage(String ozr, String docIndex , String mhtImage,String format)  throws SchedulerException {
        return delegate.getMhtPage(ozr,docIndex,mhtImage,format);
    }

    public Hashtable getPdfPage(String exportID,String index ,String format)  throws SchedulerException {
        return delegate.getPdfPage(exportID,index,format);
    }

    public JSONObject startExport(String docKey ,String exportType ,String format)  throws SchedulerException {
        return delegate.startExport(docKey,exportType,format);
    }

    public JSONObject checkExport(String exportID ,String format) {
        return delegate.checkExport(exportID,format);
    }

    public Hashtable fetchExportFile(String exportID,String dir ,String filenme,String param) {
        return delegate.fetchExportFile(exportID,dir,filenme,param);
    }

    public JSONObject startPrint(String docKey ,String param ,String format) throws SchedulerException{
        return delegate.startPrint(docKey,param,format);
    }

    public JSONObject checkPrint(String printID ,String format) throws SchedulerException{
        return delegate.checkPrint(printID,format);
    }

    public Hashtable fetchPrintFile(String printID ,String format ,String param) throws SchedulerException {
        return delegate.fetchPrintFile(printID,format,param);
    }

    /**
     * Goes to getImage with action, imageFile, width, height and format in that order; width and
     * height stay strings.
     */
    public Hashtable fetchImage(String action ,String imageFile ,String width,String height,String format) throws SchedulerException {
        return delegate.getImage(action ,imageFile ,width, height,format);
    }

    /**
     * getProperties and setProperties go straight to the delegate's HTML5 SVG viewer property
     * methods, and the facade keeps no copy.
     */
    public SortProperties getProperties() throws SchedulerException{
        return delegate.getHtml5SVGViewerProperties();
    }

    public void setProperties(SortProperties newProperties) throws SchedulerException{
        delegate.setHtml5SVGViewerProperties(newProperties);
    }


    /**
     * startSchedulerPrint and startSchedulerExport take the same argument list as createViewerJson
     * and forward it unchanged.
     */
    public JSONObject startSchedulerPrint(SortProperties params1, SortProperties params2, String docBase64Data, String format, int transactionId)
            throws SchedulerException {
        return delegate.startSchedulerPrint(params1,params2,docBase64Data,format,transactionId);
    }

    public JSONObject checkSchedulerPrint(String printId,String format) throws SchedulerException {
        return delegate.checkSchedulerPrint(printId, format);
    }

    public Hashtable getPdfFile(String printId) throws SchedulerException {
        return delegate.getPdfFile(printId);
    }

    public JSONObject startSchedulerExport(SortProperties params1, SortProperties params2, String docBase64Data, String format, int transactionId)
            throws SchedulerException {
        return delegate.startSchedulerExport(params1,params2,docBase64Data,format,transactionId);
    }

    public JSONObject checkSchedulerExport(String exportId,String format) throws SchedulerException {
        return delegate.checkSchedulerExport(exportId, format);
    }

    public Hashtable getExportFile(String exportId,String exportType) throws SchedulerException {
        return delegate.getExportFile(exportId,exportType);
    }

    /**
     * Takes its two parameter sets as strings, unlike the SortProperties of the other scheduler
     * starts; multiTransactionCount passes through as an int.
     */
    public JSONObject saveSchedulerReflect(String docKey,String index,int multiTransactionCount,String params1,String params2)
            throws SchedulerException {
        return delegate.saveSchedulerReflect(docKey,index,multiTransactionCount,params1,params2);
    }

    public JSONObject checkSchedulerReflect(String ozr,String type) throws SchedulerException {
        return delegate.checkSchedulerReflect(ozr,type);
    }

    public Hashtable getFirstExportFile(String key) throws SchedulerException {
        return delegate.getFirstExportFile(key);
    }

}
