/*
 * Handles item-related requests by type code: finding the category that contains an item, moving
 * an item to another category, and refusing several other codes with a repository error. A move is
 * done as create-then-delete through the adapter manager. Afterwards, OZCompatiblizer.updateItemID
 * is given the old and new IDs.
 */
package oz.framework.cp.message.repository;

import java.io.IOException;
import java.io.InputStream;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.info.IOZItemInfo;
import oz.server.ManagerException;
import oz.server.OZHttpServer;
import oz.server.servlet.OZHttpServletRequest;
import oz.util.FilePathUtil;
import oz.util.StringUtil2;

public class OZRepositoryRequestInfoByItem extends
		OZRepositoryRequestInfoByItemCM {
	/**
	 * Passed as the extra text argument to both the create and the delete calls of a move.
	 */
	private String defaultText = "";

	@Override
	public void fetchMessage(OZDataOutputStream out, OZHttpServer httpServer,
			OZHttpServletRequest req) throws OZCPException {
		try {
			cat.debug("Reading Message is successfully completed");

			OZRepositoryResponseInfoByItem response = 
				new OZRepositoryResponseInfoByItem();

			cat.debug("Function Type ["
					+ OZRepositoryRequestUser.getRepositoryTypeName(this
							.getType()) + "]");

			OZRepositoryAdapterManager inrdm = OZRepositoryAdapterFactory
					.getInstance();


			response.setType(this.getType());
			translateEnv(response.getEnvironment());
			switch (this.getType()) {
			// category containing the item
			case 123:
				// The parent path of the translated item ID is registered as a category ID, and
				// that registered value is what the response returns.
				response.setCategoryId(OZCompatiblizer.registerCategoryID(
									FilePathUtil.getParentPath(
											OZCompatiblizer.getItemID(this
													.getItemId()))));
				break;
			case 124:
				throw new OZRepositoryException(10611001, "Not supported.");
			case 126:
				throw new OZRepositoryException(10611001, "Not supported.");
			// move item: copy it into the new category, then delete the original
			case 125:
				// Single-slot arrays act as out parameters. The repository fills slot 0 with the
				// code and message for the one item, and these build the exception when create or
				// delete fails.
				int[] returnCode = new int[1];
				String[] returnMessages = new String[1];
				String tItemID = OZCompatiblizer.getItemID(this
						.getItemId());

				IOZItemInfo i = inrdm.getOZRepositoryItem().getItemInfo(sID,
							tItemID);

					// Content is read in the viewer type from env and streamed into the new item.
					InputStream in = inrdm.getItem(sID, tItemID, env.getViewerType());

					String newId = inrdm.getOZRepositoryCategory()
							.createItemInCategory(sID, new String[] { i
									.getItemName() }, new String[] { i.getDesc() },
									new String[] { OZCompatiblizer
											.getCategoryID(this.getNewCategoryId()) },
									new InputStream[] { in },
									defaultText, returnCode,
									returnMessages)[0];
				// Closed once creation has consumed the stream, before the result is checked.
				in.close();

				if(StringUtil2.isEmpty(newId)== true)
					throw new OZRepositoryException(returnCode[0],
							returnMessages[0]);

				// Delete runs only after a non-empty new ID, so a failed copy leaves the original
				// in place. A failed delete leaves both the copy and the original.
				if ((inrdm.getOZRepositoryItem().deleteItem(sID,
							new String[] { tItemID }, new boolean[] { true },
							defaultText, returnCode, returnMessages)[0]) == false) {
						throw new OZRepositoryException(returnCode[0],
								returnMessages[0]);
					}

				OZCompatiblizer.updateItemID(tItemID, newId);
				break;
			case 201:
				throw new OZRepositoryException(10611001, "Not supported.");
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
