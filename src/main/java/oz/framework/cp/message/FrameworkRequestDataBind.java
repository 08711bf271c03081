/*
 * Serves a data-bind request on the server by building a FrameworkResponseDataBind that carries
 * this request's type and a translated environment, then acting on the type. Type 385 copies the
 * current data-bind properties into the response, and type 386 applies this request's properties
 * to the configuration and saves them. Any other type throws code 10903000. A DataBindException is
 * rethrown with its own error code, and an IOException is rethrown with code 10901000.
 */
package oz.framework.cp.message;

import java.io.IOException;

import oz.framework.databind.DataBindException;
import oz.framework.databind.DataBindInfo;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.policy.CPExceptionFactory;
import oz.server.OZHttpServer;
import oz.server.ResourceManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.util.SortProperties;

public class FrameworkRequestDataBind extends FrameworkRequestDataBindCM {
	@Override
	public void fetchMessage(OZDataOutputStream out, OZHttpServer server, OZHttpServletRequest req)
	throws OZCPException {
		try {
			cat.debug("Reading Message is successfully completed");

			DataBindInfo dataBindInfo = ResourceManager.getInstance().getDataBindInfoManager();
			FrameworkResponseDataBind res = new FrameworkResponseDataBind();

			cat.debug("Function Type [" + OZCPMessageAbstract.getTypeName(getType()) + "]");
			res.setType(getType());
			translateEnv(res.getEnvironment());

			switch(getType()) {
			case 385:
				SortProperties props = dataBindInfo.getProperties();
				res.setProperty(props);

				break;
			case 386:
				props = getProperty();
				// Update comes before save, so the saved file holds the properties just received.
				dataBindInfo.updateConfig(props);
				dataBindInfo.saveProperties();
				break;
			default:
				throw new OZCPException(10903000, "Requested service is not supported in this version");
			}

			// Reached only when the switch succeeds, so an unsupported type throws before any
			// response bytes are written.
			res.write(out);
		} catch (DataBindException e) {
			cat.error("Exception occured during fetching", e);
			throw new OZCPException(e.getErrorCode(), e.getMessage());
		} catch (IOException e) {
			cat.error("Exception occured during fetching", e);
			throw CPExceptionFactory.create(10901000, e
					.getMessage(), e);
		}
	}
}
