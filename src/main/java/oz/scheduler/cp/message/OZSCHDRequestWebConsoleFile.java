/*
 * Carries web console requests for file, category, log and diagnostic operations. read decodes the
 * base fields and an int type, then a payload whose layout depends on the type: a directory, a
 * directory plus item type, a JSON string, a JSON string plus a length-prefixed byte block, or a
 * JSON string plus a gzip flag. fetchMessage passes those fields to the matching handler and
 * writes an OZSCHDResponseWebConsoleFile, filled either as a JSON object or through one of three
 * hash table setters. write emits the same layout for each type, so read and write must change
 * together.
 */
package oz.scheduler.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.IOException;
import java.io.InputStream;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.diagnostics.HeapDumpHandler;
import oz.scheduler.diagnostics.HeapInfoHandler;
import oz.scheduler.diagnostics.ThreadDumpHandler;
import oz.scheduler.diagnostics.ThreadInfoHandler;
import oz.scheduler.api.files.CategoryHandler;
import oz.scheduler.api.files.CategoryTreeHandler;
import oz.scheduler.api.files.DownloadHandler;
import oz.scheduler.api.files.ExportFileHandler;
import oz.scheduler.api.files.ExternalFileHandler;
import oz.scheduler.logs.MonitorLogFileHandler;
import oz.scheduler.logs.ScLogFileHandler;
import oz.scheduler.cp.IMessageConst;
import oz.util.StreamUtil;
import oz.version.OZSCHEDULERVER;
import oz.webconsole.util.GzipUtil;

public class OZSCHDRequestWebConsoleFile extends OZSCHDRequestAbstract
    implements IMessageConst
{
    /** ログファイル出力 */
    private static final OZLog logger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".OZSCHDRequestWebConsoleFile");

    private int type;

    public int getType() { return this.type; }
    public void setType(int type) { this.type = type; }

    private String taskGroupName = "";
    private String serverURL = "";
    private boolean isRecursive = true;
    private String itemType = "";
    private String directory = "";
    private String fileName = "";
    /**
     * Client-side source of the upload content for type 228. It must be set before write for that
     * type, because write reads its length and copies it out.
     */
    private InputStream inputStream = null;
    /**
     * Flag that travels on the wire only for types 252 and 254 and is passed to the log download
     * handlers.
     */
    private boolean gzip = false;
    /**
     * Server-side upload content for type 228, filled by read and handed to uploadExternalFile.
     */
    byte[] bytes = null;

    /**
     * JSON body for most delete, download, create, upload and log types; types 222, 223, 224 and
     * 251 send only directory fields instead.
     */
    private String jsonString;

    public void setJsonString(String jsonString) { this.jsonString = jsonString; }
    public String getJsonString() { return this.jsonString; }

    public void setTaskGroupName(String taskGroupName) { this.taskGroupName = taskGroupName; }
    public String getTaskGroupName() { return this.taskGroupName; }

    public void setServerURL(String serverURL) { this.serverURL = serverURL; }
    public String getServerURL() { return this.serverURL; }

    public void setGzip(boolean gzip) { this.gzip = gzip; }
    public boolean getGzip() { return this.gzip; }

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
    public OZSCHDRequestWebConsoleFile() {
        this.setClassName("oz.scheduler.cp.message.OZSCHDRequestWebConsoleFile");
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

            OZSCHDResponseWebConsoleFile response = new OZSCHDResponseWebConsoleFile();

            response.setVersion(this.getVersion());
            response.setType(this.getType());

            logger.debug("Function Type [" + OZSCHDRequestAbstract.getTypeName(this.getType()) + "]");

            // Listing types use the directory and itemType fields, while mutating and download
            // types use jsonString. Each result kind has its own response setter: downloads use
            // setHashTable, the thread dump uses setHashTable3, the heap dump uses setHashTable2,
            // and all other results use setJSONObject.
            switch(this.type){
            case 222:
                response.setJSONObject(new ExportFileHandler().listPublishedFiles(this.directory));
                break;
            case 223:
                response.setJSONObject(new ExternalFileHandler().listExternalFiles(this.directory));
                break;
            case 224:
                response.setJSONObject(new CategoryHandler().listChildCategories(this.directory ,this.itemType));
                break;
            case 225:
                response.setJSONObject(new ExportFileHandler().deletePublishedFiles(jsonString));
                break;
            case 226:
                response.setHashTable(new DownloadHandler().getFileForDownload(jsonString));
                break;
            case 227:
                response.setJSONObject(new ExternalFileHandler().deleteExternalFiles(jsonString));
                break;
            case 228:
                response.setJSONObject(new ExternalFileHandler().uploadExternalFile(jsonString, bytes));
                break;
            case 229:
                response.setJSONObject(new CategoryHandler().createCategory(jsonString));
                break;
            case 230:
                response.setJSONObject(new CategoryHandler().deleteCategory(jsonString));
                break;
            case 251:
                response.setJSONObject(new CategoryTreeHandler().listCategoryTree(this.directory ,this.itemType));
                break;

            case 252:
                response.setHashTable(new ScLogFileHandler().downloadLogFiles(this.jsonString, gzip));
                break;
            case 253:
                response.setJSONObject(new ScLogFileHandler().listLogFiles());
                break;
            case 254:
                response.setHashTable(new MonitorLogFileHandler().downloadMonitorLogFiles(this.jsonString, gzip));
                break;
            case 255:
                response.setJSONObject(new MonitorLogFileHandler().listMonitorLogFiles());
                break;
            case 256:
                response.setHashTable3(new ThreadDumpHandler().getThreadDump());
                break;
            case 259:
                response.setJSONObject(new ThreadInfoHandler().getThreadInfo());
                break;
            case 260:
                // Types 260 and 261 call the same handler and differ only in the argument: 260
                // passes an empty string and 261 passes "true".
                response.setJSONObject(new HeapInfoHandler().getHeapInfo(""));
                break;
            case 261:
                response.setJSONObject(new HeapInfoHandler().getHeapInfo("true"));
                break;
            case 262:
                response.setHashTable2(new HeapDumpHandler().createHeapDump());
                break;
            }

            // The response is written even when no case matched, in which case it holds only the
            // copied version and type.
            response.write(dataOutputStream);

            dataOutputStream.flush();
        } catch (Exception e) {
            logger.error("Exception occured during fetching", e);
            // Every exception, including IOException from writing the response, becomes
            // SchedulerException 20701000 carrying only the message text.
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
            super.read(dataInputStream);

            // The type must be read immediately after the base fields, because it decides how many
            // fields follow and of which kind.
            this.type = dataInputStream.readInt();

            switch(this.type){
            case 222:
            case 223:
                this.directory = dataInputStream.readString();
                break;

            case 224:
            case 251:
                this.directory = dataInputStream.readString() ;
                this.itemType = dataInputStream.readString();
                break;

            case 225:
            case 226:
            case 227:
            case 229:
            case 230:
            case 256:
            case 257:
            case 258:
            case 259:
            case 260:
            case 261:
            case 262:
                this.jsonString = dataInputStream.readString();
                break;

            case 228:
                this.jsonString = dataInputStream.readString();
                // An int length precedes the raw upload bytes, and exactly that many are then
                // read. For example, if write sent 2048 as the length, read reads 2048 bytes into
                // bytes and the next message starts right after them.
                int length = dataInputStream.readInt();
                this.bytes = GzipUtil.readFully(dataInputStream, length);
                break;

            case 252:
            case 254:
                this.jsonString = dataInputStream.readString();
                // The gzip flag comes after the JSON string, matching the order used in write.
                this.gzip = dataInputStream.readBoolean();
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
        // Base fields, then the type, then the per-type payload, in the same order read expects.
        super.write(dataOutputStream);

        dataOutputStream.writeInt(this.type);

        switch(this.type){
        case 222:
        case 223:
            dataOutputStream.writeString(this.directory);
            break;

        case 224:
        case 251:
            dataOutputStream.writeString(this.directory);
            dataOutputStream.writeString(this.itemType);
            break;

        case 225:
        case 226:
        case 227:
        case 229:
        case 230:
        case 256:
        case 257:
        case 258:
        case 259:
        case 260:
        case 261:
        case 262:
            dataOutputStream.writeString(this.jsonString);
            break;

        case 228:
            dataOutputStream.writeString(this.jsonString);
            // read takes exactly the announced count of bytes after this int, so the bytes copied
            // from inputStream must equal available() at this moment or the two ends fall out of
            // step.
            dataOutputStream.writeInt(inputStream.available());
            StreamUtil.copy(inputStream, dataOutputStream);
            break;

        case 252:
        case 254:
            dataOutputStream.writeString(this.jsonString);
            // The boolean goes after the string; swapping these two would make read misparse types
            // 252 and 254.
            dataOutputStream.writeBoolean(this.gzip);
            break;
        }
    }

}
