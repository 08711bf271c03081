/*
 * Handles repository group messages: fetchMessage picks an action from the request type code,
 * carries it out on the group repository obtained from OZRepositoryAdapterFactory, and writes an
 * OZRepositoryResponseGroup holding the type, the translated environment and, for create or
 * register, the resulting group ID. Group IDs pass through OZCompatiblizer in both directions.
 * Moving a group relies on collectGroupTree to gather the subtree's groups and users before
 * anything is created or deleted. Repository, manager and I/O failures are all rethrown as
 * OZCPException.
 */
package oz.framework.cp.message.repository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.info.IOZGroupInfo;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.framework.repositoryex.info.IOZUserInfo;
import oz.framework.repositoryex.info.IOZUserInfoList;
import oz.server.ManagerException;
import oz.server.OZHttpServer;
import oz.server.servlet.OZHttpServletRequest;
import oz.util.FilePathUtil;

public class OZRepositoryRequestGroup extends OZRepositoryRequestGroupCM {

	@Override
	public void fetchMessage(OZDataOutputStream out, OZHttpServer httpServer,
			OZHttpServletRequest req) throws OZCPException {
		try {
			cat.debug("Reading Message is successfully completed");

			OZRepositoryResponseGroup response = new OZRepositoryResponseGroup();

			cat.debug("Function Type ["
					+ OZRepositoryRequestUser.getRepositoryTypeName(this
							.getType()) + "]");
			OZRepositoryAdapterManager inrdm = OZRepositoryAdapterFactory
					.getInstance();

			// The response carries the request type and environment for every code; a type
			// matching no case still gets a response with only these set.
			response.setType(this.getType());
			translateEnv(response.getEnvironment());

			switch (this.getType()) {
			// create group
			case 113:
			case 304:
				// The repository's new ID is registered with OZCompatiblizer before it is returned
				// to the client.
				response.setGroupId(OZCompatiblizer
						.registerGroupID(inrdm.getOZRepositoryGroup()
								.createGroup(
										sID,
										this.getGroupName(),
										OZCompatiblizer
												.getGroupID(this
														.getUpperGroupId()),
										this.getDescription())));
				break;

			// delete group
			case 114:
				inrdm.getOZRepositoryGroup().deleteGroup(sID,
						OZCompatiblizer.getGroupID(this.getGroupId()));
				break;

			// move group: recreate the tree under the new parent, move users, drop the old tree
			case 117:
				String upperGroupID = null, groupID = null;
				groupID = OZCompatiblizer.getGroupID(this.getGroupId());
				upperGroupID = OZCompatiblizer.getGroupID(this
						.getUpperGroupId());

				// tempP is the moved group's parent path; cutting it off each parent ID leaves the
				// path relative to the old parent, which is then joined under the new parent.
				String tempP = FilePathUtil.getParentPath(groupID);

				ArrayList res = new ArrayList();
				ArrayList resU = new ArrayList();

				// The moved group goes in first and its descendants follow in depth-first order,
				// so every parent is recreated before its children. For group /a/b moved under /x,
				// tempP is /a; the child /a/b/c has parent /a/b, whose suffix /b is joined under
				// /x.
				res.add(inrdm.getOZRepositoryGroup().getGroupInfo(sID, groupID));
				// get sub group info
				collectGroupTree(inrdm, sID, groupID, res, resU);

				Hashtable lst = new Hashtable();
				for (int i = 0; i < res.size(); i++) {
					IOZGroupInfo info = (IOZGroupInfo) res.get(i);
					String tGroupID = inrdm.getOZRepositoryGroup().createGroup(
							sID,
							info.getGroupName(),
							FilePathUtil.joinPath(upperGroupID, info.getParentGroupID()
									.substring(tempP.length())),
							info.getDesc());
					// lst maps each old group ID to its recreated ID, so the next loop can place
					// each user in the matching new group.
					lst.put(info.getGroupID(), tGroupID);
					OZCompatiblizer.registerGroupID(tGroupID);
				}

				for (int i = 0; i < resU.size(); i++) {
					IOZUserInfo info = (IOZUserInfo) resU.get(i);
					inrdm.getOZRepositoryGroup().transferUser(sID,
							info.getUserID(), (String) lst.get(info.getGroupID()));
				}

				// delete group
				for (int i = 0; i < res.size(); i++) {
					IOZGroupInfo info = (IOZGroupInfo) res.get(i);
					inrdm.getOZRepositoryGroup()
							.deleteGroup(sID, info.getGroupID());
				}
				break;

			// rename group
			case 144:
				upperGroupID = OZCompatiblizer.getGroupID(this.getGroupId());
				// Replaces the old ID's mapping with the ID returned for the renamed group.
				OZCompatiblizer.updateGroupID(
						upperGroupID,
						inrdm.getOZRepositoryGroup().modifyGroupName(sID,
								upperGroupID, this.getGroupName()));
				break;
			// register a group id locally
			case 406:
				response
						.setGroupId(OZCompatiblizer.registerGroupID(this.getGroupName()));
				break;
			}

			response.write(out);
		} catch (OZRepositoryException e) {
			cat.error("Exception occured during fetching", e);
			// Repository errors keep their own error code; I/O errors below get the fixed code
			// 10901000.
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

	/**
	 * Walks the subtree below upperGroupID, adding each group's users to resU before its
	 * subgroups, and each subgroup to res just before recursing into it, which gives pre-order.
	 */
	private void collectGroupTree(
			OZRepositoryAdapterManager inrdm, Object sID,
			String upperGroupID, ArrayList res, ArrayList resU)
			throws OZRepositoryException {
		IOZUserInfoList uinL = inrdm.getOZRepositoryGroup().getUserInfoListInGroup(
				sID, upperGroupID);
		for (int i = 0; i < uinL.getSize(); i++)
			resU.add(uinL.getUserInfo(i));

		IOZGroupInfoList ginfo = 
			inrdm.getOZRepositoryGroup().getSubGroupInfoList(sID, upperGroupID);
		for (int i = 0; i < ginfo.getSize(); i++) {
			res.add(ginfo.getGroupInfo(i));
			collectGroupTree(inrdm, sID, ginfo.getGroupInfo(i).getGroupID(),
					res, resU);
		}
	}
}
