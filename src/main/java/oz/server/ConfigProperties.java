package oz.server;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Properties of a manager's configuration file (db.properties), with the list of its keys.
 */
public class ConfigProperties extends Properties {

	/**
	 * @return the keys of all properties
	 */
	public Vector getKeyList() {
		Vector keys = new Vector();
		for (Enumeration e = propertyNames(); e.hasMoreElements();) {
			keys.addElement(e.nextElement());
		}
		return keys;
	}
}
