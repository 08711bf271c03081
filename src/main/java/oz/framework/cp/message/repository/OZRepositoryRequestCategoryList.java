/*
 * Answers a repository category-list request by branching on the request's type code and querying
 * the repository adapter manager from OZRepositoryAdapterFactory. It stores either a category list
 * or a single category info in an OZRepositoryResponseCategoryList, which is then written to the
 * output stream. Request IDs pass through OZCompatiblizer on the way in, and results are converted
 * by it on the way out. Repository, IO and manager failures are logged and rethrown as
 * OZCPException.
 */
package oz.framework.cp.message.repository;

import java.io.IOException;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.impl.OZCategoryInfoListImpl;
import oz.framework.repositoryex.info.IOZCategoryInfoList;
import oz.server.ManagerException;
import oz.server.OZHttpServer;
import oz.server.servlet.OZHttpServletRequest;

public class OZRepositoryRequestCategoryList extends OZRepositoryRequestCategoryListCM {

	@Override
	public void fetchMessage(OZDataOutputStream out, OZHttpServer httpServer,
			OZHttpServletRequest req) throws OZCPException {
		try {
			cat.debug("Reading Message is successfully completed");

			OZRepositoryResponseCategoryList response = 
				new OZRepositoryResponseCategoryList();

			cat.debug("Function Type ["
					+ OZRepositoryRequestUser.getRepositoryTypeName(this
							.getType()) + "]");
			OZRepositoryAdapterManager radm = OZRepositoryAdapterFactory
					.getInstance();
			response.setType(this.getType());
			// Runs before the switch, so the response carries its environment for every type code.
			// A type code with no branch falls through and writes a response holding only the type
			// and environment.
			translateEnv(response.getEnvironment());

			// Accumulator for branches that combine several lookups into one list, as 192 and 195
			// do.
			OZCategoryInfoListImpl rtnCL = new OZCategoryInfoListImpl();

			switch (this.getType()) {

			// categories a user is authorized for
			case 152:
				response.setCategoryInfoList(OZCompatiblizer.convert(radm.getOZRepositoryAuthUserCategory().getCategoryListAuthToUserInCategory(
						sID,
						OZCompatiblizer.getUserID(this.getUserId()),
						OZCompatiblizer.getCategoryID(this.getCategoryId()),
						this.getPermission())));
				break;

			// categories a group is authorized for
			case 153:
				response.setCategoryInfoList(OZCompatiblizer.convert(radm.getOZRepositoryAuthGroupCategory().getCategoryListAuthToGroupInCategory(
						sID,
						OZCompatiblizer.getGroupID(this.getGroupId()),
						OZCompatiblizer.getCategoryID(this.getCategoryId()),
						this.getPermission())));
				break;

			// the category itself followed by the user's authorized sub categories
			case 192:
				String categoryId = OZCompatiblizer.getCategoryID(this.getCategoryId());

				// Root is left out of the head position. For "/" the result is just the authorized
				// sub categories, while for "/a" it is the info of "/a" followed by them.
				if (!categoryId.equals("/")) {
					rtnCL.addCategoryInfo(radm.getOZRepositoryCategory().getCategoryInfo(
							sID,
							categoryId));
				}

				IOZCategoryInfoList temp =
					radm.getOZRepositoryAuthUserCategory().getCategoryListAuthToUserInCategory(
							sID,
							OZCompatiblizer.getUserID(this.getUserId()),
							categoryId,
							this.getPermission());
				// Copies entry by entry, so the category itself stays first and the authorized
				// ones follow in the order the repository returned them.
				for (int i = 0; i < temp.getSize(); i++) {
					rtnCL.addCategoryInfo(temp.getCategoryInfo(i));
				}

				response.setCategoryInfoList(OZCompatiblizer.convert(rtnCL));
				break;

			// root category only
			case 195:
				rtnCL.addCategoryInfo(radm.getOZRepositoryCategory().getCategoryInfo(
						sID,
						"/"));

				response.setCategoryInfoList(OZCompatiblizer.convert(rtnCL));
				break;

			// sub categories of a category
			case 132:
				String categoryId2 = OZCompatiblizer.getCategoryID(this.getCategoryId());
				rtnCL.addCategoryInfo(radm.getOZRepositoryCategory().getCategoryInfo(
						sID,
						categoryId2));
				response.setCategoryInfoList(OZCompatiblizer.convert(new OZCategoryInfoListImpl(
						radm.getOZRepositoryCategory().getCategoryListInCategory(
								sID,
								categoryId2,
								true))));
				break;

			// a single category's info
			case 171:
				// This lookup fills setCategoryInfo rather than the list, so the client reads a
				// different response field for this type.
				response.setCategoryInfo(OZCompatiblizer.convert(
						radm.getOZRepositoryCategory().getCategoryInfo(
								sID,
								OZCompatiblizer.getCategoryID(this.getCategoryId()))));
				break;

			// categories a group is authorized for below a category
			case 194:
				response.setCategoryInfoList(OZCompatiblizer.convert(
					radm.getOZRepositoryAuthGroupCategory().getCategoryListAuthToGroupInCategory(
							sID,
							OZCompatiblizer.getGroupID(this.getGroupId()),
							OZCompatiblizer.getCategoryID(this.getCategoryId()),
							this.getPermission())));
				break;
			}

			response.write(out);
		} catch (OZRepositoryException e) {
			cat.error("Exception occured during fetching", e);
			// Repository errors keep their own error code, IO errors get code 10901000, and
			// manager errors carry only the message.
			throw new OZCPException(e.getErrorCode(), e.getMessage());
		} catch (IOException e) {
			cat.error("Exception occured during fetching", e);
			throw new OZCPException(
					10901000,
					e.getMessage());
		} catch (ManagerException e) {
			cat.error("Exception occured during fetching", e);
			throw new OZCPException(e.getMessage());
		}
	}
}
