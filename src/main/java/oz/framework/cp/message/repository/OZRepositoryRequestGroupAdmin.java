/*
 * Handles group administrator requests: checking whether a user administers a group, and adding or
 * removing a user as a group admin through the adapter manager's group repository. IDs are
 * translated through OZCompatiblizer first. Only the check branch stores a result in the response;
 * the add and remove branches perform the change and then write the response with its type and
 * environment.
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

public class OZRepositoryRequestGroupAdmin extends
		OZRepositoryRequestGroupAdminCM {

	@Override
	public void fetchMessage(OZDataOutputStream out, OZHttpServer httpServer,
			OZHttpServletRequest req) throws OZCPException {
		try {
			cat.debug("Reading Message is successfully completed");

			OZRepositoryResponseGroupAdmin response = 
				new OZRepositoryResponseGroupAdmin();

			cat.debug("Function Type ["
					+ OZRepositoryRequestUser.getRepositoryTypeName(this
							.getType()) + "]");
			OZRepositoryAdapterManager inrdm = OZRepositoryAdapterFactory
					.getInstance();

			response.setType(this.getType());
			translateEnv(response.getEnvironment());
			switch (this.getType()) {
			// check whether the user administers the group
			case 116:
				// Kept in a local so the catch below can compare it with the root ID.
				String groupID = OZCompatiblizer
						.getGroupID(this.getGroupId());
				// The inner catch turns one failure into an answer: error code 10611001 for group
				// "/" yields false. The same code for any other group, or any other code, is
				// rethrown to the outer handler.
				try {
					response.setCheckAdmin(inrdm.getOZRepositoryGroup()
							.isUserGroupAdmin(
									sID,
									OZCompatiblizer.getUserID(this.getUserId()),
									groupID));
				} catch (OZRepositoryException e) {
					// the root group is reported as not administered
					if (e.getErrorCode() == 10611001) {
						if ("/".equals(groupID) == true) {
							response.setCheckAdmin(false);
						} else {
							throw e;
						}
					} else {
						throw e;
					}
				}
				break;
			// add group admin
			case 115:
			case 305:
				inrdm.getOZRepositoryGroup().addGroupAdmin(sID, OZCompatiblizer.getUserID(this.getUserId()),
						OZCompatiblizer.getGroupID(this.getGroupId()));
				break;
			// remove group admin
			case 306:
				inrdm.getOZRepositoryGroup().removeGroupAdmin(sID,OZCompatiblizer.getUserID(this.getUserId()),
						OZCompatiblizer.getGroupID(this.getGroupId()));
				break;
			}

			// Types without a branch perform nothing and still write the response.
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
