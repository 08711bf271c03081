/*
 * Serves repository distribution requests by type code. The adapter manager packages either
 * everything under a distribution root or an explicit set of item IDs. The resulting stream is
 * attached to an OZRepositoryResponseDistribution and written out.
 */
package oz.framework.cp.message.repository;

import java.io.IOException;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.server.ManagerException;
import oz.server.OZHttpServer;
import oz.server.servlet.OZHttpServletRequest;

public class OZRepositoryRequestDistribution extends
		OZRepositoryRequestDistributionCM {

	@Override
	public void fetchMessage(OZDataOutputStream out, OZHttpServer httpServer,
			OZHttpServletRequest req) throws OZCPException {
		try {
			cat.debug("Reading Message is successfully completed");

			OZRepositoryResponseDistribution response = 
				new OZRepositoryResponseDistribution();

			OZRepositoryAdapterManager radm = OZRepositoryAdapterFactory
					.getInstance();
			response.setType(this.getType());
			translateEnv(response.getEnvironment());

			switch (this.getType()) {

			// distribute everything below a root category
			case 407:
				String categoryId = this.getDistributionRoot();
				
				cat.debug("distribute repository from " + categoryId);
				
				// The root path is taken from the request without OZCompatiblizer translation,
				// unlike the ID arguments in the sibling handlers, and is passed with the flag
				// true.
				response.setInputStream(radm.distributeRepository(sID, categoryId, true));
				break;

			// distribute the given items
			case 408:
				response.setInputStream(radm.distributeRepository(sID, this.getItemIDs()));
				break;

			// Unlisted type codes are rejected with error 10903000 before anything is written,
			// whereas the other handlers here write an unchanged response.
			default:
				throw new OZCPException(
						10903000,
						"Requested service is not supported in this version");
			}

			response.write(out);
		} catch (OZRepositoryException e) {
			cat.error("Exception occured during fetching", e);
			throw new OZCPException(e.getErrorCode(), e.getMessage());
		} catch (ManagerException e) {
			cat.error("Exception occured during fetching", e);
			throw new OZCPException(e.getMessage());
		} catch (IOException e) {
			cat.error("Exception occured during fetching", e);
			throw new OZCPException(
					10901000,
					e.getMessage());
		}
	}
}
