/*
 * Answers group-list requests by type code: sub groups of a given group or of root, groups
 * authorized for an item or a category, or a single group's info. Each branch calls the adapter
 * manager's group or authorization repository and converts the result with OZCompatiblizer. The
 * result is stored in an OZRepositoryResponseGroupList, which is written to the output stream once
 * the switch finishes.
 */
package oz.framework.cp.message.repository;

import java.io.IOException;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.impl.OZGroupInfoImpl;
import oz.server.ManagerException;
import oz.server.OZHttpServer;
import oz.server.servlet.OZHttpServletRequest;

public class OZRepositoryRequestGroupList extends OZRepositoryRequestGroupListCM {

	@Override
	public void fetchMessage(OZDataOutputStream out, OZHttpServer httpServer,
			OZHttpServletRequest req) throws OZCPException {
		try {
			cat.debug("Reading Message is successfully completed");

			OZRepositoryResponseGroupList response = 
				new OZRepositoryResponseGroupList();

			cat.debug("Function Type ["
					+ OZRepositoryRequestUser.getRepositoryTypeName(this
							.getType()) + "]");
			OZRepositoryAdapterManager inrdm = OZRepositoryAdapterFactory
					.getInstance();

			response.setType(this.getType());
			translateEnv(response.getEnvironment());

			switch (this.getType()) {
			// sub groups of a group
			case 119:
			case 409:
				response.setGroupInfoList(
					OZCompatiblizer.convert(inrdm.getOZRepositoryGroup().getSubGroupInfoList(sID,
						OZCompatiblizer.getGroupID(this.getGroupId()))));
				break;
			// sub groups of the root group
			case 311:
				// Root is passed as the literal "/" without going through OZCompatiblizer, whereas
				// case 119 translates the requested ID.
				response.setGroupInfoList(
						OZCompatiblizer.convert(inrdm.getOZRepositoryGroup().getSubGroupInfoList(sID, "/")));
				break;
			// groups authorized for an item
			case 140:
				response.setGroupInfoList(
					OZCompatiblizer.convert(
						inrdm.getOZRepositoryAuthGroupItem().getGroupListAuthToItem(
							sID,
							OZCompatiblizer.getItemID(this.getItemId()),
							this.getPermission())));
				break;
			// groups authorized for a category
			case 155:
				response.setGroupInfoList(
					OZCompatiblizer.convert(
						inrdm.getOZRepositoryAuthGroupCategory().getGroupListAuthToCategory(
							sID,
							OZCompatiblizer.getCategoryID(this.getCategoryId()),
							this.getPermission())));
				break;

			// a single group's info
			case 184:
				String upperGroupID = OZCompatiblizer.getGroupID(this.getGroupId());
				// Follows the same recovery rule as the admin check in
				// OZRepositoryRequestGroupAdmin: only error 10611001 on group "/" is absorbed, and
				// any other failure propagates.
				try {
					response.setGroupInfo(
						OZCompatiblizer.convert(
							inrdm.getOZRepositoryGroup().getGroupInfo(sID, upperGroupID)));
				} catch (OZRepositoryException e) {
					// the root group gets a placeholder info
					if (e.getErrorCode() == 10611001) {
						if ("/".equals(upperGroupID) == true) {
							// Built by hand so a client asking for root still receives an info
							// object, with ID "/", empty name and parent fields, and update time
							// 0.
							OZGroupInfoImpl imp = new OZGroupInfoImpl();
							imp.setGroupID("/");
							imp.setGroupName("");
							imp.setParentGroupID("");
							imp.setParentGroupName("");
							imp.setUpdateTime(0L);
							response.setGroupInfo(OZCompatiblizer.convert(imp));
						} else {
							throw e;
						}
					} else {
						throw e;
					}
				}
				break;

			}

			// A type code with no branch leaves the group fields unset in the written response.
			response.write(out);
		} catch (OZRepositoryException e) {
			cat.error("Exception occured during fetching", e);
			// Error codes from the repository pass through unchanged, while IO failures are mapped
			// to 10901000.
			throw new OZCPException(e.getErrorCode(), e.getMessage());
		} catch (ManagerException e) {
			cat.error("Exception occured during fetching", e);
			throw new OZCPException(e.getMessage());
		} catch (IOException e) {
			cat.error("Exception occured during fetching", e);
			throw new OZCPException(10901000, e.getMessage());
		}
	}
}
