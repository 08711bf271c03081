/*
 * Fetches task results from a scheduler server through ClientManager for a date range and task ID,
 * and returns them either as JSON rows or as a UTF-8 file in a new timestamped temp directory.
 * queryTaskResults builds the JSON reply. exportTaskResults parses a JSON request body and hands
 * it, by its "type", to exportCsv or exportText. Those two read the same request keys, share the
 * header arrays, the completed-time split and the error-code mapping, and differ only in
 * delimiter, extension and quoting. Failures are reported inside the returned object instead of
 * being thrown.
 */
package oz.scheduler.task.console;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.scheduler.ServerInfo;
import oz.scheduler.TaskResult;
import oz.scheduler.api.BaseHandler;
import oz.scheduler.cp.ClientManager;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.CloseUtil;

/**
 * 태스크 결과 조회 및 CSV/텍스트 파일 내보내기
 */
public class TaskResultExport extends BaseHandler {

    /**
     * Logger named from the framework log version plus ".TaskResult"; only queryTaskResults writes
     * to it.
     */
    private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".TaskResult");
    /**
     * Key names for the JSON rows built by queryTaskResults; "taskGroupName" and "taskID" are
     * written as literals instead.
     */
    private String taskNameKey = "taskName";
    private String finishedTimeKey = "finishedTime";
    private String elapsedTimeKey = "elapsedTime";
    private String isSuccessfulKey = "isSuccessful";
    private String formCategoryNameKey = "formCategoryName";
    private String formFileNameKey = "formFileName";
    private String paramInfoKey = "paramInfo";
    private String schedulingTypeKey = "schedulingType";
    private String exportFileListKey = "exportFileList";
    private String errorMsgKey = "errorMsg";
    /**
     * The row id is taskID + "@@" + completion date, so separate runs of one task get different
     * ids when their completion dates differ.
     */
    private String idKey = "id";

    /**
     * 태스크 결과 정보 데이터 조회
     * @param scehdInfo 스케줄 서버 URL
     * @param sDate 조회 시작일
     * @param eDate 조회 종료일
     * @param tID 태스크 ID
     */
    public JsonObject queryTaskResults(String scehdInfo, String sDate, String eDate, String tID) {
        // On success this holds result, status, message and errorCode; on failure it holds status,
        // message and errorCode but no result.
        JsonObject result = new JsonObject();

        try {
            // getServerInfo is inherited from BaseHandler; any exception here or below goes to the
            // single catch, so the query either succeeds whole or fails whole.
            ServerInfo serverInfo = getServerInfo(scehdInfo);

            JsonArray resultArray = new JsonArray();
            ClientManager cpManager = ClientManager.getInstance();
            TaskResult[] taskResults = cpManager.getTaskResultList(serverInfo, sDate, eDate, tID);

            String completedTime = "";
            String completedDate = "";
            String elapsedTime = "";

            for (TaskResult taskResult : taskResults) {
                // completedTime is expected as "<date> (<elapsed>)" and is split at the last " (".
                // For "A (5s)", idx is 1, the date is "A" and the elapsed part is substring(3, 5)
                // = "5s". Without " (", idx is -1 and substring throws, which fails the whole
                // query.
                int idx = taskResult.completedTime.lastIndexOf(" (");
                completedDate = taskResult.completedTime.substring(0, idx);
                elapsedTime = taskResult.completedTime.substring(idx + 2, taskResult.completedTime.length() - 1);

                JsonObject res = new JsonObject();
                res.put(idKey, taskResult.taskID + "@@" + completedDate);
                res.put("taskGroupName", taskResult.taskGroupName);
                res.put(taskNameKey, taskResult.taskName);
                res.put("taskID", taskResult.taskID);
                res.put(finishedTimeKey, completedDate);
                res.put(elapsedTimeKey, elapsedTime);
                res.put(isSuccessfulKey, taskResult.isSuccessful);
                res.put(formCategoryNameKey, taskResult.formCategoryName);
                res.put(formFileNameKey, taskResult.formFileName);
                res.put(paramInfoKey, taskResult.paramInfo);
                res.put(schedulingTypeKey, taskResult.schedulingType);
                res.put(exportFileListKey, taskResult.exportFileList);
                res.put(errorMsgKey, taskResult.errorMsg);

                resultArray.add(res);
            }

            // resultArray is attached only here, so no partial rows are returned when a later row
            // fails.
            result.put("result", resultArray);
            result.put("status", 200);
            result.put("message", "");
            result.put("errorCode", 0);
        } catch (Exception e) {
            log.error(e.getMessage(), e);

            // A JsonException while filling the error reply is swallowed, so the method still
            // returns, possibly with fewer keys.
            try {
                result.put("status", 500);
                result.put("message", e.getMessage());

                // Message-to-code table passed with the exception to the inherited getErrorCode;
                // 1041001 is the query's fallback code.
                JsonObject map = new JsonObject();
                map.put("Invalid date format", 1041004);
                map.put("I/O error occured", 3000001);
                result.put("errorCode", getErrorCode(map, e, 1041001));
            } catch (JsonException e1) {
            }
        }

        return result;
    }

    /**
     * Both header arrays hold twelve entries, in the same order as the twelve columns written per
     * row. The English array is chosen when "language" equals "EN" ignoring case; any other value
     * gets this one.
     */
    String defaultHeaders[] = new String[] { "태스크 그룹", "태스크 이름", "태스크 아이디", "완료시간", "소요시간", "성공여부",
            "아이템 카테고리", "아이템 이름", "패러미터", "타입", "익스포트 리스트", "에러메세지" };
    String headersEn[] = new String[] { "Task Group", "Task Name", "Task ID", "Finished Time", "Elapsed Time",
            "Success or Failure", "Item Categroy", "Item Name", "Parameter", "Type", "Export List",
            "Error Message" };

    /**
     * 태스크 결과 정보 파일 생성
     * type이 CSV이면 CSV 파일, 그 외에는 text 파일을 생성한다.
     */
    public Hashtable exportTaskResults(String rBody) {
        // "type" is compared ignoring case: "csv" or "CSV" gives a CSV file, and any other value
        // gives a text file.
        JsonObject jsonObj = new JsonObject(rBody);
        if (jsonObj.getString("type").equalsIgnoreCase("CSV")) {
            return exportCsv(jsonObj);
        }
        return exportText(jsonObj);
    }

    /**
     * 태스크 결과 정보 CSV 생성
     */
    public Hashtable exportCsv(JsonObject jsonObj) {
        // Every value put here is a String: result "true"/"false", errMsg, fileName and errorCode.
        Hashtable result = new Hashtable();
        FileOutputStream file = null;
        OutputStreamWriter writer = null;
        String fullFileName = null;
        try {
            ServerInfo serverInfo = getServerInfo(jsonObj.getString("serverURL"));
            String sDate = jsonObj.getString("sDate");
            String eDate = jsonObj.getString("eDate");
            String tID = jsonObj.getString("taskID");
            String language = jsonObj.getString("language");

            String tmpDir = System.getProperty("java.io.tmpdir");
            if (!tmpDir.endsWith(File.separator))
                tmpDir = tmpDir + File.separator;
            // The current milliseconds become a subdirectory, so exports made in different
            // milliseconds never share a directory even with the same file name.
            tmpDir = tmpDir + System.currentTimeMillis();
            tmpDir = tmpDir + File.separator;
            // 디렉토리 경로는 제외하고 파일 이름만 사용
            fullFileName = tmpDir + new File(String.valueOf(jsonObj.getString("fileName"))).getName();

            // The extension test ignores case: "a.CSV" is kept, "a" becomes "a.csv", and "a.txt"
            // becomes "a.txt.csv".
            if (!fullFileName.toLowerCase().endsWith(".csv"))
                fullFileName += ".csv";

            File f = new File(fullFileName);
            // mkdirs creates the timestamped directory. Its return value is not checked; a failure
            // shows up as an exception from FileOutputStream.
            if (!f.getParentFile().exists())
            	f.getParentFile().mkdirs();

            file = new FileOutputStream(f);
            writer = new OutputStreamWriter(file, "UTF-8");
            String headers[] = null;
            if(language.equalsIgnoreCase("EN")) headers = headersEn;
            else headers = defaultHeaders;
            // A comma follows every header, including the last, so the header line has one more
            // empty field than the data rows.
            for(String header : headers) {
                writer.write(header);
                writer.write(",");
            }
            writer.write("\n");

            ClientManager cpManager = ClientManager.getInstance();
            // Results are fetched after the header is written, so a failure here leaves a
            // header-only file whose path is still returned in fileName.
            TaskResult[] taskResults = cpManager.getTaskResultList(serverInfo, sDate, eDate, tID);

            String completedTime = "";
            String completedDate = "";
            String elapsedTime = "";

            for (TaskResult taskResult : taskResults) {
                int idx = taskResult.completedTime.lastIndexOf(" (");
                completedDate = taskResult.completedTime.substring(0, idx);
                elapsedTime = taskResult.completedTime.substring(idx + 2, taskResult.completedTime.length() - 1);
                // Free-text columns go through csvField; taskID, the split times, isSuccessful and
                // schedulingType are written as they are.
                writer.write(csvField(taskResult.taskGroupName));
                writer.write(",");
                writer.write(csvField(taskResult.taskName));
                writer.write(",");
                writer.write(taskResult.taskID);
                writer.write(",");
                writer.write(completedDate);
                writer.write(",");
                writer.write(elapsedTime);
                writer.write(",");
                writer.write(taskResult.isSuccessful);
                writer.write(",");
                writer.write(csvField(taskResult.formCategoryName));
                writer.write(",");
                writer.write(csvField(taskResult.formFileName));
                writer.write(",");
                // paramInfo is always quoted with inner quotes doubled, so a"b is written as
                // "a""b".
                writer.write("\"");
				writer.write(taskResult.paramInfo.replace("\"", "\"\""));
				writer.write("\"");
                writer.write(",");
                writer.write(taskResult.schedulingType);
                writer.write(",");
                writer.write(csvField(taskResult.exportFileList));
                writer.write(",");
                // Line feeds in errorMsg become two spaces before quoting, keeping each record on
                // one line. Carriage returns stay and make csvField quote the field.
                writer.write(csvField(taskResult.errorMsg.replaceAll("\n", "  ")));
                writer.write("\n");
                // Flushing after each row puts completed rows on disk before a later row can
                // throw.
                writer.flush();
            }

            writer.flush();
            result.put("result", "true");
            result.put("errMsg", "");
            result.put("fileName", f.getAbsolutePath());
            result.put("errorCode", "0");
        } catch (Exception e) {
            // fileName is the path built so far, or "" if the failure came before the path was
            // set.
            result.put("result", "false");
            result.put("errMsg", e.getMessage() == null ? "" : e.getMessage());
            result.put("fileName", fullFileName == null ? "" : fullFileName);

            JsonObject map = new JsonObject();
            map.put("Invalid date format", 1041004);
            map.put("I/O error occured", 3000001);
            // 1041003 is the fallback code for exports, stored as a String like the other values.
            result.put("errorCode", getErrorCode(map, e, 1041003) + "");

        } finally {
            // Closing the writer also closes the FileOutputStream it wraps; errors on close are
            // ignored.
            CloseUtil.closeQuietly(writer);
        }

        return result;
    }

    /**
     * Returns the value unchanged unless it contains a comma, quote, LF or CR. Otherwise it wraps
     * the value in quotes and doubles inner quotes, so x,y becomes "x,y". A null value throws,
     * which the calling export reports as a failure.
     */
    private static String csvField(String value) {
        if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0)
            return value;
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    /**
     * 태스크 결과 정보 text 생성
     */
    public Hashtable exportText(JsonObject jsonObj) {

        // Same flow, keys and error codes as exportCsv, but with tab delimiters, a ".txt"
        // extension and every value written without quoting.
        Hashtable result = new Hashtable();
        FileOutputStream file = null;
        OutputStreamWriter writer = null;
        String fullFileName = null;
        try {
            ServerInfo serverInfo = getServerInfo(jsonObj.getString("serverURL"));
            String sDate = jsonObj.getString("sDate");
            String eDate = jsonObj.getString("eDate");
            String tID = jsonObj.getString("taskID");
            String language = jsonObj.getString("language");

            String tmpDir = System.getProperty("java.io.tmpdir");
            if (!tmpDir.endsWith(File.separator))
                tmpDir = tmpDir + File.separator;
            tmpDir = tmpDir + System.currentTimeMillis();
            tmpDir = tmpDir + File.separator;
            // 디렉토리 경로는 제외하고 파일 이름만 사용
            fullFileName = tmpDir + new File(String.valueOf(jsonObj.getString("fileName"))).getName();

            // As in exportCsv, the test ignores case, so "r.TXT" is kept and "r" becomes "r.txt".
            if (!fullFileName.toLowerCase().endsWith(".txt"))
                fullFileName += ".txt";

            File f = new File(fullFileName);
            if (!f.getParentFile().exists())
                f.getParentFile().mkdirs();

            file = new FileOutputStream(f);
            writer = new OutputStreamWriter(file, "UTF-8");
            String headers[] = null;
            if(language.equalsIgnoreCase("EN")) headers = headersEn;
            else headers = defaultHeaders;
            // A tab follows every header, including the last.
            for(String header : headers) {
                writer.write(header);
                writer.write("\t");
            }
            writer.write("\n");

            ClientManager cpManager = ClientManager.getInstance();
            TaskResult[] taskResults = cpManager.getTaskResultList(serverInfo, sDate, eDate, tID);

            String completedTime = "";
            String completedDate = "";
            String elapsedTime = "";

            // Rows are split the same way as in queryTaskResults, so a completedTime without " ("
            // fails the export after the header has been written.
            for (TaskResult taskResult : taskResults) {
                int idx = taskResult.completedTime.lastIndexOf(" (");
                completedDate = taskResult.completedTime.substring(0, idx);
                elapsedTime = taskResult.completedTime.substring(idx + 2, taskResult.completedTime.length() - 1);
                writer.write(taskResult.taskGroupName);
                writer.write("\t");
                writer.write(taskResult.taskName);
                writer.write("\t");
                writer.write(taskResult.taskID);
                writer.write("\t");
                writer.write(completedDate);
                writer.write("\t");
                writer.write(elapsedTime);
                writer.write("\t");
                writer.write(taskResult.isSuccessful);
                writer.write("\t");
                writer.write(taskResult.formCategoryName);
                writer.write("\t");
                writer.write(taskResult.formFileName);
                writer.write("\t");
                writer.write(taskResult.paramInfo);
                writer.write("\t");
                writer.write(taskResult.schedulingType);
                writer.write("\t");
                writer.write(taskResult.exportFileList);
                writer.write("\t");
                // Line feeds in errorMsg become two spaces so each result stays on one line.
                writer.write(taskResult.errorMsg.replaceAll("\n", "  "));
                writer.write("\n");
                writer.flush();
            }

            writer.flush();
            result.put("result", "true");
            result.put("errMsg", "");
            result.put("fileName", f.getAbsolutePath());
            result.put("errorCode", "0");
        } catch (Exception e) {
            result.put("result", "false");
            result.put("errMsg", e.getMessage() == null ? "" : e.getMessage());
            result.put("fileName", fullFileName == null ? "" : fullFileName);

            JsonObject map = new JsonObject();
            map.put("Invalid date format", 1041004);
            map.put("I/O error occured", 3000001);
            // Uses the same message-to-code table and fallback 1041003 as the CSV export.
            result.put("errorCode", getErrorCode(map, e, 1041003) + "");

        } finally {
            CloseUtil.closeQuietly(writer);
        }

        return result;
    }
}
