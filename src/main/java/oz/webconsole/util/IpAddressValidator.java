package oz.webconsole.util;

import java.util.regex.Pattern;

/**
 * Checks the addresses of a user's allowed-IP setting: dotted IPv4 addresses,
 * the only form the allow-ip check (oz.util.StringUtil2.isInRange) compares.
 */
public class IpAddressValidator {

	private static final Pattern IPV4 = Pattern.compile(
			"((25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])");

	private IpAddressValidator() {
	}

	/** true if ip (surrounding blanks aside) is a dotted IPv4 address */
	public static boolean isValid(String ip) {
		return ip != null && IPV4.matcher(ip.trim()).matches();
	}
}
