/*
 * Handles a POST by taking a HotSpot heap dump of the running JVM, zipping it and streaming the
 * zip to the client as a download. getDump writes the dump to an .hprof file in the temporary
 * directory, compresses it into a .zip beside it, deletes the dump, then sets download headers and
 * writes the zip through DownloadUtil. On any failure it logs the error and tries to send a
 * download response under a fallback name. The finally block then deletes whichever of the two
 * files still exists.
 */
package oz.webconsole.v1.monitoring;

import com.forcs.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.log.OZLogManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.util.CloseUtil;
import oz.webconsole.util.DownloadUtil;
import net.bull.javamelody.internal.common.InputOutput;
import com.sun.management.HotSpotDiagnosticMXBean;

/**
 * Java heap dump를 생성하고 zip파일로 압축하여 다운로드한다.
 * 생성된 heap dump 파일과 zip파일은 전송 후 삭제한다.
 */
public class Serverheapdump extends BaseRestService{

	/** Constant <code>logger</code> */
	private final static OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".ServerHeapdump");
	static final String javaVendor = System.getProperty("java.vendor");
	
	@Override
	public void call( OZHttpServletRequest request, OZHttpServletResponse response){
		
		// Only POST starts a dump; any other method returns without writing to the response.
		if ( request.getMethod().equals( "POST" ) ){
			this.getDump( request, response );
		} 
	}
	
	/**
	 * <p>getDump.</p>
	 *
	 * @param request a {@link oz.server.servlet.OZHttpServletRequest} object.
	 * @param response a {@link oz.server.servlet.OZHttpServletResponse} object.
	 */
	public void getDump(OZHttpServletRequest request
			,OZHttpServletResponse response
			){
		File fZip = null;
		File fHeap = null;
		String fName = "";
		try{
			// The name joins the process id and the current milliseconds, so dumps requested in
			// different milliseconds get different files.
			fHeap = new File(net.bull.javamelody.internal.common.Parameters.TEMPORARY_DIRECTORY, "heapdump-" + net.bull.javamelody.internal.model.PID.getPID() + "-" + System.currentTimeMillis() + ".hprof");
			// Passing true limits the dump to objects still reachable.
			java.lang.management.ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(fHeap.getPath(), true);
			// The zip is created in the same directory as the dump, so the finally block can find
			// both files.
			fZip = new File(fHeap.getParentFile(), fHeap.getName()+".zip");
			InputOutput.zipFile(fHeap, fZip);
			// Deleting the dump right after zipping leaves only the compressed copy on disk while
			// it is sent.
			InputOutput.deleteFile(fHeap);
			// A one-element array is used because writeItemStreams takes parallel arrays of
			// streams and names.
			InputStream[] inputStream = new InputStream[1];
			inputStream[0] = new BufferedInputStream(new FileInputStream(fZip));
			
			fName = fZip.getName();
			
			OutputStream output = response.getOutputStream();
			// Headers are set before any body bytes are written.
			DownloadUtil.setDownloadHeaders(request, response, fName);
			DownloadUtil.writeItemStreams(output, inputStream, response, new String[]{ fName });
			DownloadUtil.copyStream( output, inputStream[0], response );
		}catch(Throwable e){
			logger.error(e);
			OutputStream output = null;
			
			try{
				// 다운로드 될 파일명 : java heap dump.phd
				if(StringUtil2.isEmpty( fName )){
					fName = "java heap dump.phd";
				}
				DownloadUtil.setDownloadHeaders(request, response, fName);
				output = response.getOutputStream();
				// A null stream stands in for the data, so the client still gets a download
				// response under fName.
				DownloadUtil.writeItemStreams( output , new OZDataInputStream[]{ null }, response, new String[]{ fName });
			}catch ( Exception e1 ){
				// Nothing to do
			} finally {
				CloseUtil.closeQuietly( output );
			}
		}finally{
			// Normally the dump is already gone after the zip step; this covers a failure between
			// writing and deleting it.
			if(fHeap != null && fHeap.exists()) {
				fHeap.delete();
			}
			
			if(fZip != null && fZip.exists()) {
				fZip.delete();
			}
		}
	}
}
