/*
 * Answers GET requests with a JSON list of viewer debug log files that match optional processor
 * ID, report name and time range filters. The viewer debug directory comes from the log manager
 * when the object is constructed. Each .log file found there gets a DebugInfo built from its
 * modification time, and matchesFilter reads the file to fill in its processor line and decide
 * whether it qualifies. Matching entries become rows of processorID and lastModify under a result
 * key, while any exception yields an object with status 500, the message and an error code.
 */
package oz.webconsole.v1.monitoring;

import com.forcs.log4oz.OZLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import oz.framework.log.OZLogManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.CloseUtil;
import oz.webconsole.v1.monitoring.viewerdebug.DebugInfo;

/**
 * 검색조건에 해당하는 ViewerDebug 디버그 내역과 ODI자료 목록 파일 리스트를 구하는 웹 서비스
 *  
 *  <strong>파라메터</strong><br>
 *  * sDate : 조회시작날짜
 *  * eDate : 조회종료날짜
 *  * processorID : processorID
 *  * reportName : 리포트 이름
 */
public class ViewerDebugList extends BaseRestService{

	/** Constant <code>logger</code> */
	private final static OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".TaskResult");
	/**
	 * These names are passed to validParameter, but a blank value for any of them still only
	 * switches off its filter below.
	 */
	private final static String[] requiredParameters = { "sDate", "eDate", "processorID", "reportName" };
	/**
	 * Per-instance formats: the first renders file modification times for output, the minute
	 * format parses request times read from the files.
	 */
	SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	SimpleDateFormat minuteDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	SimpleDateFormat dayDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static OZLogManager logManager = OZLogManager.getInstance();
	private String viewerDebugDir = null;
	
	public ViewerDebugList(){
		viewerDebugDir = logManager.getViewerDebugLOC();	
	}
	
	@Override
	public void call(  OZHttpServletRequest request,  OZHttpServletResponse response ){
		// Only GET builds and sends JSON; for any other method this handler writes nothing.
		if ( request.getMethod().equals( "GET" ) ) { 
			this.sendAsJson( response, this.getProcessorIDs( request ));
		} 		
	}
	
	public String getProcessorIDs( OZHttpServletRequest request ){
		JsonObject ret = new JsonObject();
		JsonArray r_rs = new JsonArray();
		try {
			//parameter 유효성 체크
			validParameter( request, requiredParameters );
			
			// With no configured debug directory the reply is an empty result array rather than an
			// error.
			if(StringUtil2.isEmpty(viewerDebugDir)){
				ret.put("result", r_rs);
				return ret.toString();
			}
			
			String sDate = this.getParameter( request, "sDate" );
			String eDate = this.getParameter( request, "eDate" );
			String processorID = this.getParameter( request, "processorID" );
			String reportName = this.getParameter( request, "reportName" );
			
			// Each chk flag records whether a filter is active; a null or whitespace-only value
			// turns its filter off.
			boolean chk_processorID = true, chk_date = true, chk_reportName = true;
			long startTime = 00000000, endTime = 99999999;
												
			if(processorID == null){
				chk_processorID = false;
			}else{
				processorID = processorID.trim();
				if(processorID.equals("")){
					chk_processorID = false;
				}
			}
			
			if(reportName == null){
				chk_reportName = false;
			}else{
				reportName = reportName.trim();
				if(reportName.equals("")){
					chk_reportName = false;
				}
			}

			// 파일 수정시간 필터의 하한 (모든 파일 대상)
			long lastModifiedFrom = 0;
			// sDate and eDate are epoch milliseconds; if either is empty or not a number, the date
			// filter is dropped instead of failing the request.
			try{
				if(StringUtil2.isEmpty(sDate) || StringUtil2.isEmpty(eDate)){
					chk_date = false;
				}
				
				if(chk_date){
					startTime = (new Date(Long.parseLong(sDate))).getTime();
					endTime = (new Date(Long.parseLong(eDate))).getTime();
				}
			}catch(NumberFormatException e){
				chk_date = false;
			}											
						
			// A lower bound of zero lets every file through the time check, so only existence and
			// the .log suffix decide which files are opened.
			FileFilter filter = new MyFileFilter(".log", lastModifiedFrom); 
			
			File[] files = (new File(viewerDebugDir)).listFiles(filter);
			Vector<DebugInfo> results = new Vector<DebugInfo>();
			for(File f : files){
				String lastModifyTime = logDateFormat.format(new Date(f.lastModified()));
				// DebugInfo is created before matching because matchesFilter stores the processor
				// line in it as a side effect.
				DebugInfo debugInfo = new DebugInfo(lastModifyTime);
				if(this.matchesFilter(f, debugInfo, processorID, reportName, 
										chk_processorID, chk_date, chk_reportName, startTime, endTime)){
					results.add(debugInfo);
				}				
			}
			logger.info("[startDate : "+sDate+", endDate : "+eDate+", processorID : "+processorID+" ] "+results.size()+" viewerDebug log(s) are returned.");
			
			DebugInfo[] fileList = results.toArray(new DebugInfo[results.size()]);
			for(DebugInfo info : fileList){
				JsonObject r_row = new JsonObject();
				r_row.put("processorID", info.getProcessorID());
				r_row.put("lastModify", info.getLastModifyTime());
							
				r_rs.add(r_row);
			}
			ret.put("result", r_rs);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			//별도의 오류 테이블 조회
			Hashtable<Double, String> errors = new Hashtable<Double, String>();
			// 1041701 is the default code handed to getErrorCode together with an empty lookup
			// table.
			int errorCode = this.getErrorCode( e, errors,  1041701); //default 오류 코드
			// A JsonException while building the error object is ignored, so the reply holds only
			// the fields set before it.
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
	
	private final class MyFileFilter implements FileFilter{
		private String suffix;
		private long from = 0;
		
		public MyFileFilter(String s, long from){
			this.suffix = s;
			this.from = from;
		}
		
		public boolean accept(File f){
			return (f.exists() && f.getName().endsWith(suffix) && f.lastModified() >= from);
		}
	}
	
	/**
	 * The first line is the processor line; each later line starting with the parameter or odi
	 * marker is followed by a request time line and a report name line. Returns true at the first
	 * block passing every active check, and false when no block passes or the file cannot be read.
	 */
	private boolean matchesFilter(File f, DebugInfo result, String processorID, String reportName, 
			boolean chk_processorID, boolean chk_date, boolean chk_reportName, long startTime, long endTime){
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
			String line, reqTimeStr = null, reportNameInFile = null;
			boolean r_date = true, r_reportName = true;
			line = br.readLine();
			
			// The ID only has to occur somewhere in the first line, so ID 12 also matches a line
			// containing 412.
			if(chk_processorID && line.indexOf(processorID) <= -1){
				return false;
			}
			// The whole first line, not just the ID, is what the client receives as processorID.
			result.setProcessorID(line);
			
			while( (line = br.readLine()) != null){
				if(!line.startsWith("###parameter_start###") && !line.startsWith("###odi_start###")){
					continue;
				}
				reqTimeStr = br.readLine();
				reportNameInFile = br.readLine();
				long reqTime = parseDateMillis(reqTimeStr);
				
				// Disabled checks leave r_reportName and r_date at true, so they never reject a
				// block.
				if(chk_reportName){
					r_reportName = reportNameInFile.indexOf(reportName) > -1;
				}
				
				if(chk_date){
					// Request times are cut to the minute, so with eDate at 10:05:30 a block
					// stamped 10:05 still matches.
					r_date = startTime <= reqTime && reqTime <= endTime;
				}
				
				if(r_date && r_reportName){
					return true;
				}
			}
		}catch(FileNotFoundException e){
			logger.warn("[File Name : "+f.getName()+"] Viewer Debug file is not found...");
		}catch(IOException e){
			logger.warn(e);
		} finally {
			CloseUtil.closeQuietly(br);
		}
		
		return false;
		
	}
		
	/**
	 * Parses yyyy-MM-dd HH:mm text in the default time zone to epoch milliseconds, returning 0
	 * when the text does not fit that pattern.
	 */
	private long parseDateMillis(String dateStr){
		long r_date = 0;
		
		try {
			// yyyy-MM-dd HH:mm 포맷으로 변환
			r_date = minuteDateFormat.parse(dateStr).getTime();
		} catch (ParseException e) {
			r_date = 0;
		}
		
		return r_date;
	}
}
