/*
 * Handles a POST whose JSON "req" array names repository items and folders (entries ending in
 * "/"), fetches the items' streams from the repository and sends them as one download. A single
 * item with no folders is sent as itself, named by its last path segment. Any other mix is first
 * zipped into a timestamped temporary file, which the finally block deletes. Zip entry names use
 * UTF-8 when the accept-language header contains "utf-8", and EUC-KR otherwise. On failure an
 * empty item response is written through DownloadUtil instead of JSON.
 */
package oz.webconsole.v1.repository.item;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonArray;
import oz.webconsole.json.JsonObject;
import webconsole.BaseRestService;
import oz.webconsole.util.CloseUtil;
import oz.webconsole.util.DownloadUtil;
import oz.webconsole.util.ZipUtil;
import oz.webconsole.util.StringUtil2;

public class Download extends BaseRestService{
	private static final OZLog log=OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION+".Download");
	/**
	 * Viewer type passed to getItems for every download.
	 */
	public static final int VIEWER_TYPE_ETC=65280;

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse resp) {
		if(req.getMethod().equals("POST")){
			itemDownload(req, resp);
		}
	}

	public void itemDownload(OZHttpServletRequest req, OZHttpServletResponse resp){
		String body=getBody(req);

		String tmpFileName=null;
		String[] iIDs=null;

		try {
			JsonObject json = new JsonObject(body);
			String charsetName="";
			// A missing header counts as empty, so EUC-KR is chosen.
			if(((req.getHeader("accept-language")==null)?"":req.getHeader("accept-language")).toLowerCase().indexOf("utf-8") >=0){
				charsetName="UTF-8";
			}else{
				charsetName="EUC-KR";
			}
			JsonArray arr=json.getJsonArray("req");
			// entries ending with "/" are folders, the rest are item IDs
			Vector<String> v=new Vector<>();
			Vector<String> e=new Vector<>();
			for(int i=0; i<arr.length();i++){
				String tmp=arr.getString(i);
				if(tmp.endsWith("/")){
					e.add(tmp);
				}else{
					v.add(tmp);
					// A blank ID aborts the whole request before anything is fetched.
					if (StringUtil2.isBlank(tmp)) {
						throw new ApiException(1020223, "empty value not allowed as an variable: iID");
					}
				}
			}

			iIDs=new String[v.size()];
			long[] revisions=new long[v.size()];
			boolean[] isCheckOuts=new boolean[v.size()];
			boolean[] isDeletes=new boolean[v.size()];
			int[] copyChecks=new int[v.size()];
			String[] localPaths=new String[v.size()];
			String[] names=new String[v.size()];


			// Each item is requested at revision 0 with the check-out and delete flags false;
			// copyChecks and localPaths are passed as allocated, all 0 and null.
			for(int i=0;i<iIDs.length;i++){
				iIDs[i]=v.get(i);
				names[i]=iIDs[i];
				revisions[i]=0L;
				isCheckOuts[i]=false;
				isDeletes[i]=false;
			}

			// Folder entries are not passed here; they only join the names handed to the zip step.
			InputStream[] is=OZRepositoryAdapterFactory.getInstance().getItems(this.sID, iIDs, isCheckOuts, isDeletes, revisions, copyChecks, localPaths, 0L, VIEWER_TYPE_ETC);
			String outFileName="";
			InputStream realOut=null;
			String attachmentOutFileName="repository_files.zip";
			// For example, req ["a/b.ozr"] is streamed directly as b.ozr, while ["a/b.ozr","a/"]
			// or two items go through the zip.
			if(iIDs.length==1 && e.size()==0){
				realOut=is[0];
				attachmentOutFileName=StringUtil2.getLastPathSegment(iIDs[0]);

			}else{
				// several entries are packed into a temporary zip file
				outFileName=System.currentTimeMillis()+"_"+"repository_files.zip";
				String tmpdirPath=System.getProperty("java.io.tmpdir");
				if(!tmpdirPath.endsWith(File.separator)){
					tmpdirPath=tmpdirPath+File.separator;
				}
				tmpFileName=tmpdirPath+outFileName;

				FileOutputStream tmpFileOS=null;

				tmpFileOS=new FileOutputStream(tmpFileName);

				// Item IDs come first and folder entries after them, so totalIIDs[i] lines up with
				// is[i] for the items; k starts at the last item index, so ++k fills the first
				// free slot.
				String[] totalIIDs = new String[iIDs.length+e.size()];
				for(int i=0;i<iIDs.length;i++){
					totalIIDs[i]=iIDs[i];
				}
				int k=iIDs.length-1;

				for(int i=0;i<e.size();i++){
					totalIIDs[++k]=e.get(i);
				}

				// realOut is set only when zipping reports success.
				if(ZipUtil.zipStreams(is, tmpFileOS, totalIIDs, charsetName)){
					realOut=new FileInputStream(tmpFileName);

				}
			}
			DownloadUtil.setDownloadHeaders(req, resp, attachmentOutFileName);
			// The item streams and their IDs go to writeItemStreams before realOut is copied, both
			// on the same output stream.
			DownloadUtil.writeItemStreams(resp.getOutputStream(), is, resp, iIDs);
			DownloadUtil.copyStream(resp.getOutputStream(), realOut, resp);
			resp.getOutputStream().flush();
		}catch (Exception e) {
			log.error(e.getMessage(),e);

			OutputStream os=null;
			try {
				// On error, the header file name is the first item ID, or empty when parsing
				// failed before iIDs was built.
				DownloadUtil.setDownloadHeaders(req, resp, (iIDs==null)?"":iIDs[0]);
				os=resp.getOutputStream();
				// A single null stream stands for the failed item.
				DownloadUtil.writeItemStreams(os, new OZDataInputStream[]{null}, resp, (iIDs==null)?new String[]{""}:iIDs);
			}catch(Exception ex){
			}finally{
				CloseUtil.closeQuietly(os);
			}
		} finally{
			// The temporary zip exists only on the multi-entry path; it is removed whether the
			// download succeeded or failed.
			if (tmpFileName!=null) {
				File f= new File(tmpFileName);
				if (f.exists()) {
					f.delete();
				}
			}
		}
	}

}
