/*
 * Carries a web console configuration request between client and server. read decodes the base
 * fields, an int function type and, only for types 203, 217, 219 and 221, a JSON string.
 * fetchMessage then picks a handler by that type and writes an OZSCHDResponseWebConsoleConfig
 * holding the handler's JSON result back on the given stream. write encodes the same fields in the
 * same order, so both ends must agree on which types carry a payload. Any failure while fetching
 * is logged and rethrown as SchedulerException code 20701000.
 */
package oz.scheduler.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.IOException;
import java.io.InputStream;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.api.ConfigHandler;
import oz.scheduler.api.Html5ViewerHandler;
import oz.scheduler.api.LicenseHandler2;
import oz.scheduler.api.LogConfigHandler;
import oz.scheduler.api.MonitorConfig;
import oz.scheduler.api.SchedulerInfoHandler;
import oz.scheduler.ude.UdeClassList;
import oz.scheduler.cp.IMessageConst;
import oz.version.OZSCHEDULERVER;

public class OZSCHDRequestWebConsoleConfig extends OZSCHDRequestAbstract
    implements IMessageConst
{
    /** ログファイル出力 */
    private static final OZLog logger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".OZSCHDRequestWebConsoleConfig");

    /**
     * Function code that decides both the optional payload read and written and the handler that
     * fetchMessage calls.
     */
    private int type;

    public int getType() { return this.type; }
    public void setType(int type) { this.type = type; }

    private String taskGroupName = "";
    private String newTaskGroupName = "";
    private String serverURL = "";
    private boolean isRecursive = true;
    private String itemType = "";
    private String directory = "";
    private String fileName = "";
    private InputStream inputStream = null;
    byte[] bytes = null;

    /**
     * JSON body that is sent only for types 203, 217, 219 and 221; for other types read leaves it
     * unassigned.
     */
    private String jsonString;

    public void setJsonString(String jsonString) { this.jsonString = jsonString; }
    public String getJsonString() { return this.jsonString; }

    public void setTaskGroupName(String taskGroupName) { this.taskGroupName = taskGroupName; }
    public String getTaskGroupName() { return this.taskGroupName; }

    public void setNewTaskGroupName(String newTaskGroupName) { this.newTaskGroupName = newTaskGroupName; }

    public void setServerURL(String serverURL) { this.serverURL = serverURL; }
    public String getServerURL() { return this.serverURL; }

    public void setIsRecursive(boolean isRecursive) { this.isRecursive = isRecursive; }
    public boolean getIsRecursive() { return this.isRecursive; }

    public void setItemType(String itemType) { this.itemType = itemType; }
    public String getItemType() { return this.itemType; }

    public void setDirectory(String directory) { this.directory = directory; }
    public String getDirectory() { return this.directory; }

    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getFileName() { return this.fileName; }

    public void setInputStream(InputStream inputStream) { this.inputStream = inputStream; }
    public InputStream getInputStream() { return inputStream; }

    /**
     * constructor
     */
    public OZSCHDRequestWebConsoleConfig() {
        // Records this class's fully qualified name through the base class, so the string must be
        // changed if the package or class is renamed.
        this.setClassName("oz.scheduler.cp.message.OZSCHDRequestWebConsoleConfig");
    }

    /**
     * Message processing at the server side
     * 
     * @param dataOutputStream Stream to send processing result to a client
     * @throws IOException           Exception occurred at the server side
     * @throws SchedulerException    Exception occurred at the server side
     */
    public void fetchMessage(OZDataOutputStream dataOutputStream) throws SchedulerException, IOException {
        try {
            logger.debug("Reading Message is successfully completed");

            OZSCHDResponseWebConsoleConfig response = new OZSCHDResponseWebConsoleConfig();

            // Copies the request's version and function type into the response before any handler
            // runs, so they are set even when the type matches no case.
            response.setVersion(this.getVersion());
            response.setType(this.getType());

            logger.debug("Function Type [" + OZSCHDRequestAbstract.getTypeName(this.getType()) + "]");

            // Even codes 200, 202, 216, 218 and 220 and code 215 only fetch data, while 203, 217,
            // 219 and 221 pass jsonString to a save or post call. For example, type 217 calls
            // ConfigHandler.post with the string that read took from the stream. A type with no
            // case leaves the response without a JSON object but still writes it.
            switch(this.type){
            case 200:
                response.setJSONObject(new SchedulerInfoHandler().get());
                break;
            case 201:
                response.setJSONObject(new LicenseHandler2().get());
                break;
            case 202:
                response.setJSONObject(new Html5ViewerHandler().get());
                break;
            case 203:
                response.setJSONObject(new Html5ViewerHandler().post(jsonString));
                break;
            case 215:
                response.setJSONObject(new UdeClassList().listUdeClasses());
                break;
            case 216:
                response.setJSONObject(new ConfigHandler().get());
                break;
            case 217:
                response.setJSONObject(new ConfigHandler().post(jsonString));
                break;
            case 218:
                response.setJSONObject(new MonitorConfig().getMonitorConfig());
                break;
            case 219:
                response.setJSONObject(new MonitorConfig().saveMonitorConfig(jsonString));
                break;
            case 220:
                response.setJSONObject(new LogConfigHandler().get());
                break;
            case 221:
                response.setJSONObject(new LogConfigHandler().post(jsonString));
                break;
            }

            response.write(dataOutputStream);

            // Flushes so the encoded response is pushed out before fetchMessage returns.
            dataOutputStream.flush();
        } catch (Exception e) {
            logger.error("Exception occured during fetching", e);
            // Every exception is wrapped here, including IOException from response.write, and only
            // its message is kept. The full stack trace is available only in the log line above.
            throw new SchedulerException(20701000, e.getMessage());
        }
    }

    /**
     * Data reading from a stream
     * 
     * @param dataInputStream Data available to the input stream
     * @throws IOException Exception occurred at the server side during reading
     */
    public void read(OZDataInputStream dataInputStream) throws IOException {
        try {
            // The base class fields come first, in the same order write sends them, so the int
            // type is read at the right offset.
            super.read(dataInputStream);

            this.type = dataInputStream.readInt();

            // The payload cases must match the ones in write; adding a type that needs jsonString
            // means adding it in both places.
            switch(this.type){
            case 203:
            case 217:
            case 219:
            case 221:
                this.jsonString = dataInputStream.readString();
                break;
            }
        }catch (IOException ioe) {
            logger.error("Error occured during reading Message via network", ioe);
            throw ioe;
        }
    }

    /**
     * Data writing to the stream
     * 
     * @param dataOutputStream Data available to the output stream
     * @throws IOException Exception occurred at the server side during writing
     */
    public void write(OZDataOutputStream dataOutputStream) throws IOException {
        super.write(dataOutputStream);

        dataOutputStream.writeInt(this.type);

        // Mirror of the switch in read: the JSON string follows the type only for these four
        // codes.
        switch(this.type){
            case 203:
            case 217:
            case 219:
            case 221:
                dataOutputStream.writeString(jsonString);
                break;
        }
    }
}
