package oz.udd;

import com.forcs.log4oz.OZLog;

/**
 * Implemented by a user DAC delegate that wants the server's logger.
 */
public interface ILoggerRef {

	public void setLogger(OZLog logger);
}
