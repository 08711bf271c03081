/*
 * Answers a GET with the server's licence attributes as flat JSON fields. Every LicenseManager
 * entry is serialized into an in-memory buffer. The buffer is read back as an entry count
 * followed, per entry, by an attribute count and key/value string pairs, and each entry goes into
 * an insertion-ordered map. All maps are then merged into one reply with status 200; an exception
 * during the merge gives status 500 and code 1090001.
 */
package oz.webconsole.v1.repository.server;

import com.forcs.log4oz.OZLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.license.LicenseManager;
import oz.framework.log.OZLogManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.system2.LicenseEntry;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

public class Licenseinfo extends BaseRestService {
	private static final OZLog logger = OZLogManager
 	   .getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Licensesummary");

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse resp){
		if (req.getMethod().equals("GET")) {
			sendAsJson(resp , getLicenseInfo(req));
		}
	}
	
	public String getLicenseInfo(OZHttpServletRequest req){
		JsonObject result = new JsonObject();
		try{

			OZDataOutputStream out = null;
			ByteArrayOutputStream baos = null;
			OZDataInputStream in2 = null;
			
			ArrayList<LinkedHashMap<String, String>> entryList = new ArrayList<LinkedHashMap<String, String>>();
			// Any failure inside this block is swallowed by the empty catch, so entries parsed
			// before it are still reported and the reply can be 200 with fewer or no fields.
			try{
				baos = new ByteArrayOutputStream();
				out = new OZDataOutputStream(baos);
				LicenseEntry[] entires =  LicenseManager.getEntries();
				// The count goes first so the read loop knows how many entries to expect. The
				// reads line up only if writeTo emits each entry as an attribute count followed by
				// key and value strings.
				out.writeInt(entires.length);
				for(int i=0; i<entires.length;i++){
					entires[i].writeTo(out, entires.length,i);
				}
				
				in2 = new OZDataInputStream(new ByteArrayInputStream(baos.toByteArray()));
				int entryCnt = in2.readInt();
				System.out.println(entryCnt);
				for(int i = 0; i < entryCnt; i++) {
					LinkedHashMap<String, String> entry = new LinkedHashMap<String, String>();
					int attCnt = in2.readInt();
					System.out.println("attCnt="+attCnt);
					String key = null;
					String value = null;
					for(int j = 0; j < attCnt; j++) {
						key = in2.readString();
						value = in2.readString();
						entry.put(key, value);
					}
					entryList.add(entry);
					
				}
			} catch (Exception e){
			}finally {
				if(baos != null){
					try {
						baos.close();
					} catch(Exception ignore) {}
				}
				if(out != null){
					try {
						out.close();
					} catch(Exception ignore) {}
				}
				if(in2 != null){
					try {
						in2.close();
					} catch(Exception ignore) {}
				}
			}

			for(LinkedHashMap<String, String> licenseInfo :entryList) {
				Set<String> keys = licenseInfo.keySet();
				Iterator<String> iter = keys.iterator();
				while (iter.hasNext()) {
					String key =iter.next();
					// This key is left out of the reply, matched regardless of case.
					if(key.equalsIgnoreCase("OZPAPER-OZRCOUNT")) continue;
					
					Object value = licenseInfo.get(key);
					// All entries share one object, so a key present in two entries keeps the
					// later entry's value.
					result.put(key,value);
				}				
			}

			result.putInt("status", 200);
			result.put("message", "");
			result.putInt("errorCode", 0);
		} catch(Exception e) {
			logger.error(e);

			try{
				result.putInt("status", 500);
				result.put("message", e.getMessage());
				result.putInt("errorCode", 1090001);
			} catch(JsonException te){
			}
		}

		return result.toString();
	}

}
