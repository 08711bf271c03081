package oz.webconsole.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import oz.server.servlet.OZHttpServletRequest;

/**
 * Network facts for the web console: the server's base URL as a client sees it
 * (checked against the licence REQUEST-URI and used as the JWT issuer), and the
 * local host name and addresses.
 */
public class NetworkUtil {

	private NetworkUtil() {
	}

	/**
	 * scheme://host[:port] followed by the context and servlet path, e.g.
	 * http://myhost:8080/oz/server (the port is left out when it is 80 or 443)
	 */
	public static String getBaseUrl(OZHttpServletRequest request) {
		StringBuilder sb = new StringBuilder();
		sb.append(request.getScheme()).append("://").append(request.getServerName());
		int port = request.getServerPort();
		if (port != 80 && port != 443) {
			sb.append(':').append(port);
		}
		if (request.getContextPath() != null) {
			sb.append(request.getContextPath());
		}
		if (request.getServletPath() != null) {
			sb.append(request.getServletPath());
		}
		return sb.toString();
	}

	/** the host name of this machine, or "unknown" */
	public static String getHostName2() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "unknown";
		}
	}

	/** the addresses of this machine's network interfaces that are up, loopback excluded */
	public static String[] getLocalIpAddresses() {
		List<String> ips = new ArrayList<String>();
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				Enumeration<InetAddress> addrs = ni.getInetAddresses();
				while (addrs.hasMoreElements()) {
					String ip = addrs.nextElement().getHostAddress();
					int scope = ip.indexOf('%');
					ips.add(scope < 0 ? ip : ip.substring(0, scope));
				}
			}
		} catch (Exception ignore) {
		}
		return ips.toArray(new String[0]);
	}
}
