/*
 * Answers a GET with JSON describing one viewer debug log, found by turning the processorID
 * parameter into a .log file name inside the viewer debug directory. The file is line-based: the
 * first line is the processor id, followed by report parameter blocks and ODI blocks, and each ODI
 * block holds set sub-blocks. readDebugFile, parseDebugBlock and parseSetBlock share one reader,
 * so each consumes exactly the lines it handles and the outer loop resumes after them. The parsed
 * DebugInfo is rendered as a result object, and any exception instead yields an object with status
 * 500, the message and an error code.
 */
package oz.webconsole.v1.monitoring;

import com.forcs.log4oz.OZLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.CloseUtil;
import oz.webconsole.v1.monitoring.viewerdebug.DebugDetail;
import oz.webconsole.v1.monitoring.viewerdebug.DebugInfo;

/**
 * ProcessorID로 ViewerDebug 디버그 내역과 ODI자료 목록 정보를 구하는 웹 서비스
 *  
 *  <strong>파라메터</strong><br>
 *  * processorID : processorID
 */
public class ViewerDebugInfo extends BaseRestService{

	/** Constant <code>logger</code> */
	private final static OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".TaskResult");
	private final static String[] requiredParameters = { "processorID" };
	SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	SimpleDateFormat minuteDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private static OZLogManager logManager = OZLogManager.getInstance();
	/**
	 * Read once in the constructor from OZLogManager; every request resolves its file inside this
	 * directory.
	 */
	private String viewerDebugDir = null;
	
	public ViewerDebugInfo(){
		viewerDebugDir = logManager.getViewerDebugLOC();	
	}
	
	@Override
	public void call(  OZHttpServletRequest request,  OZHttpServletResponse response ){
		if ( request.getMethod().equals( "GET" ) ) { 
			this.sendAsJson( response, this.getViewerDebugInfo( request ));
		} 		
	}
	
	public String getViewerDebugInfo( OZHttpServletRequest request ){
		JsonObject ret = new JsonObject();
		
		try {
			//parameter 유효성 체크
			validParameter( request, requiredParameters );

			
			String sProcessorID = getParameter( request, "processorID" );
			// For example, processorID a:b becomes a_b.log in the debug directory.
			File f = new File(viewerDebugDir, toSafeFileName(sProcessorID));
			if(!f.exists()){
				// A missing file is raised so the catch below returns the error JSON rather than
				// an empty result.
				throw new FileNotFoundException("No such file or directory:"+f.getName());
			}
			String lastModifyDate = isoDateFormat.format(new Date(f.lastModified()));
			DebugInfo debugInfo = new DebugInfo(lastModifyDate);
			readDebugFile(f, debugInfo);
			
			//JSON 만들기
			JsonObject r_row, detailObj, dataInfoObj;
			r_row = new JsonObject();
			r_row.put("processorID", debugInfo.getProcessorID());
			r_row.put("lastModify", debugInfo.getLastModifyTime());
			JsonArray r_detail = new JsonArray();
			
			for(DebugDetail dd : debugInfo.getDetail()){
				detailObj = new JsonObject();
				detailObj.putInt("type", dd.getType());
				detailObj.put("requestTime", dd.getRequestTime());
				
				// type 1 : 리포트 파라메터 정보, 그 외 : ODI 정보
				if(dd.getType() == 1){
					detailObj.put("reportName", dd.getReportName());
					detailObj.put("parameter", dd.getParamInfo());
				}else{
					detailObj.put("odiName", dd.getODIName());					
					JsonArray datainfo = new JsonArray();
					String[] setNames = dd.getSetNames();
					String[] states = dd.getStates();
					String[] parameters = dd.getParameterValues();
					String[] errors = dd.getErrors();
					String[] inquirys = dd.getInquirys();
					// The five arrays are parallel, filled together in parseSetBlock, so index i
					// always describes the same set.
					for(int i = 0; i < setNames.length; i++){
						dataInfoObj = new JsonObject();
						dataInfoObj.put("setName", setNames[i]);
						dataInfoObj.put("state", states[i]);
						dataInfoObj.put("parameter", parameters[i]);
						dataInfoObj.put("error", errors[i]);
						dataInfoObj.put("inquiry", inquirys[i]);
						datainfo.add(dataInfoObj);
					}
					
					detailObj.put("datainfo", datainfo);
				}				
				r_detail.add(detailObj);
			}
			
			r_row.put("detail", r_detail);
			
			ret.put("result", r_row);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			//별도의 오류 테이블 조회
			Hashtable<Double, String> errors = new Hashtable<Double, String>();
			int errorCode = this.getErrorCode( e, errors,  1041701); //default 오류 코드
			try {
				ret = new JsonObject();
				ret.putInt( "status", 500 );
				ret.put( "message", e.getMessage());
				ret.putInt( "errorCode", errorCode );
			} catch (JsonException je) {
			}
		}
		return ret.toString();
	}
	
	private void readDebugFile(File f, DebugInfo result){
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
			String line = br.readLine();
			// An empty file makes readLine return null, which becomes the processor id, and no
			// blocks follow.
			result.setProcessorID(line);
			// Lines outside recognised blocks are ignored.
			while( (line = br.readLine()) != null){
				this.parseDebugBlock(br, result, line);
			}
		}catch(FileNotFoundException e){
			// Reached if the file vanishes after the existence check; the result then keeps only
			// its modify time.
			logger.warn("[File Name : "+f.getName()+"] Viewer Debug file is not found...");
		}catch(IOException e){
			logger.warn(e);
		} finally {
			CloseUtil.closeQuietly(br);
		}
	}
	
	private void parseDebugBlock(BufferedReader br, DebugInfo result, String line)  throws IOException{
		DebugDetail detail = null;	
		StringBuilder sb = new StringBuilder();
		
		if (line.startsWith("###parameter_start###")){
			String reqTime, reportName, tmp;
			// The two lines after the start marker are the request time and report name; later
			// lines up to the end marker form the parameter text, each ending in a newline. If the
			// file ends first, the block is still added.
			reqTime = br.readLine();
			reportName = br.readLine();
				
			while( (tmp = br.readLine()) != null){			
				if(tmp.startsWith("###parameter_end###")){
					break;
				}else{
					sb.append(tmp).append("\n");
				}
			}
			
			detail = new DebugDetail(1);
			detail.setReportName(reportName);
			detail.setRequestTime(reqTime);
			detail.setParamInfo(sb.toString());
			result.addDetail(detail);
		}else if(line.startsWith("###odi_start###")){
			String requestTime, odiName, tmp;
			requestTime = br.readLine();
			odiName = br.readLine();
					
			detail = new DebugDetail(2);
			detail.setRequestTime(requestTime);
			detail.setODIName(odiName);
			
			// Lines inside the ODI block that do not start a set are passed on and ignored by
			// parseSetBlock.
			while( (tmp = br.readLine()) != null){
				if(tmp.startsWith("###odi_end###")){
					break;
				}else{
					parseSetBlock(br, detail, tmp);
				}
			}
			result.addDetail(detail);
		}
	}
	
	private void parseSetBlock(BufferedReader br, DebugDetail detail, String line) throws IOException{
		String setName = null, state = null, parameter = null, error = null;
		StringBuilder sb = new StringBuilder();
		String tmp;
		if(line.startsWith("###set_start###")){	
			setName = br.readLine();
			state = br.readLine();
			parameter = br.readLine();
			error = br.readLine();
			
			while((tmp = br.readLine()) != null){					
				if(tmp.startsWith("###set_end###")){
					break;					
				}else{
					sb.append(tmp).append("\n");
				}
			}
			detail.addSetName(setName);
			// The first 6 characters of the state and error lines and the first 15 of the
			// parameter line are dropped, as are the first 8 of the inquiry text. A shorter line
			// or a missing line throws a runtime exception. readDebugFile catches only
			// IOException, so this reaches getViewerDebugInfo and produces the error JSON.
			detail.addState(state.substring(6));
			detail.addParameterValue(parameter.substring(15));
			detail.addError(error.substring(6));
			detail.addInquiry(sb.toString().substring(8));
		}
	}
	
	
	// 파일명 최대 바이트 수 (확장자 제외)
	private static int maxFileNameBytes = 250;
	
	/**
	 * processorID를 파일명으로 사용할 수 있게 바꾸고 확장자를 붙인다.
	 * <p>toSafeFileName.</p>
	 *
	 * @param fileName a {@link java.lang.String} object.
	 * @return a {@link java.lang.String} object.
	 */
	private String toSafeFileName(String fileName){
		StringBuilder sb = new StringBuilder();
		
		String tStr = fileName.replace("^\\.+", "");
		
		// 파일명에 사용할 수 없는 문자를 대체한다.
		// \ / : * ? " < > |
		tStr = tStr.replaceAll("[\\\\/:*?\"<>|]", "_");
		
		// Only allow the maxFileNameBytes limit
		try {
			// chunkLength is the running UTF-8 byte count. The first character that takes it past
			// 250 ends the loop. For example, with 84 three-byte Hangul characters the total
			// reaches 252, so 83 are kept, 249 bytes.
			int chunkLength = 0;
			for (int i = 0; i < tStr.length(); i++) {
				String chunk = tStr.substring(i,(i+1));
				chunkLength += chunk.getBytes("UTF-8").length;
				
	            if (chunkLength > maxFileNameBytes)
	                break;
	            
	            sb.append(chunk);
			}
		} catch (UnsupportedEncodingException e) {
			
		}
        
        // Return a safe file name
        return sb.toString()+logExtension;
	}
	/**
	 * The extension is appended after truncation, so the byte limit covers the name without it.
	 * Being static, it is set at class load, before any call.
	 */
	private static String logExtension = ".log";

}
