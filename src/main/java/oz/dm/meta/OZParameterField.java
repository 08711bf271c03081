package oz.dm.meta;

import org.xml.sax.AttributeList;

import oz.dm.OZBindException;
import oz.server.servlet.OZHttpSession;
import oz.util.StringUtil2;

/**
 * A parameter of the data module (PARAMFIELD in the parameter set): NAME, TYPE, VALUE (default value),
 * SESSION_KEY (with a session, the value is the session attribute of that name).
 */
public class OZParameterField extends DataField {

	private String defaultValue;
	private String sessionKey;
	private boolean useSession = false;
	private OZHttpSession session;

	public void setAttr(AttributeList atts) {
		super.setAttr(atts);
		defaultValue = atts.getValue("VALUE");
		sessionKey = atts.getValue("SESSION_KEY");
		value = defaultValue;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setUseSession(boolean useSession) {
		this.useSession = useSession;
	}

	public void setSession(OZHttpSession session) {
		this.session = session;
	}

	public String getStringFromSession() throws OZBindException {
		if (useSession && session != null && !StringUtil2.isEmpty(sessionKey)) {
			Object attribute = session.getAttribute(sessionKey);
			if (attribute != null) return attribute.toString();
		}
		return super.getStringFromSession();
	}
}
