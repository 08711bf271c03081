/*
 * Contract for pluggable handlers that receive a logger, initialize, handle typed socket messages
 * and release resources.
 */
package oz.external;

import com.forcs.log4oz.OZLog;

import java.net.Socket;
import java.util.Map;

public interface External {
	public void setLogger(OZLog logger);
	public void init() throws OZExternalException;
	public boolean handleMessage(int pType, Socket pSocket, Map pVars);
	public void release() throws OZExternalException;
}
