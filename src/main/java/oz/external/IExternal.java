/*
 * Adds a servlet-based message handler alongside the inherited socket one.
 */
package oz.external;

import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public interface IExternal extends External {
	/**
	 * An overload, not a replacement: implementers must still provide the socket variant as well.
	 */
	public boolean handleMessage(int pType, HttpServlet pServlet,
			HttpSession pSession, HttpServletRequest pRequest,
			HttpServletResponse pResponse, Map pAttrs);
}
