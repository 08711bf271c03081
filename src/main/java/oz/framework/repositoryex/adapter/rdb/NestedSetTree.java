package oz.framework.repositoryex.adapter.rdb;

import com.forcs.log4oz.OZLog;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.info.IOZCategoryInfo;
import oz.framework.repositoryex.info.IOZGroupInfo;

/**
 * Nested-set (lft/rgt) tree operations on repository tables.
 *  
 */
public class NestedSetTree {
    public OZRDBUtil util = null;

    // log gentle note: This variable is static, instantiated only once, yet log is
    // modifiable by multiple instantiation of this class.
    // Also, it is not closed/flushed when new log is instantiated. 
    private static OZLog log = null;

    /**
     * @param _log
     *            The log for logging messages
     * @param _util
     *            The database utility
     */
    public NestedSetTree(OZLog _log, OZRDBUtil _util) {
        log = _log;
        util = _util;
    }

    /**
     * @param tblName
     *            The table name for getting parent items
     * @param ids
     *            The ids of the current node
     * @param addColumns
     *            New items to be added in middle of query
     * @param addTables
     *            New tables to be added to the query after the tblName
     * @param addConditions
     *            New conditions to be added at the end of the query
     * @return Query String
     * @throws OZRepositoryException
     */
    protected String makeQueryToGetParentNodesWithSelf( //
            String tblName, //
            Vector ids, //
            String addColumns, String addTables, String addConditions //
    ) throws OZRepositoryException {
        return //
        "SELECT distinct P2.* " + addColumns + "  FROM " + tblName + "  P1, " + tblName + "  P2 " + addTables //
                + " WHERE (" + util.makeParamString(ids, "P1.id") + ") " + //
                "   AND P1.lft BETWEEN P2.lft AND P2.rgt " + addConditions + " ORDER BY P2.lft, P2.update_time ";
    }

    /**
     * @param st
     *            The Statement for accessing database to get parent ids for the
     *            ids specified
     * @param tblName
     *            The table name for getting parent items
     * @param ids
     *            The ids of the nodes
     * @return parent ids
     */
    public Vector getAncestorIds(Statement st, String tblName, Vector ids) throws OZRepositoryException {
        if (ids.size() == 0)
            return new Vector();

        String sql = makeQueryToGetParentNodesWithSelf(tblName, ids, "", "", "");

        return util.executeQueryIntArray(st, sql);
    }

    /**
     * @param st
     *            The Statement for accessing database to get parent items for the
     *            the specified ids
     * @param tblName
     *            The table name to get parent items
     * @param ids
     *            The ids of the nodes
     * @return parent items
     */
    public ResultSet selectAncestors( //
            Statement st, String tblName, Vector ids, //
            String addColumns, String addTables, String addConditions //
    ) throws OZRepositoryException {
        if (ids.size() == 0)
            return new EmptyResultSet(this);

        String sql = //
        makeQueryToGetParentNodesWithSelf(tblName, ids, addColumns, addTables, addConditions);

        return util.executeQuery(st, sql);
    }

    /**
     * @param tblName
     *            The table name for getting child items
     * @param ids
     *            The ids of the current node
     * @param addColumns
     *            New items to be added in middle of query
     * @param addTables
     *            New tables to be added to the query after the tblName
     * @param addConditions
     *            New conditions to be added at the end of the query
     * @return Query String
     */
    protected String makeQueryToGetChildNodesWithSelf(String tblName, //
            Vector ids, //
            String addColumns, String addTables, String addConditions //
    ) {
        return "SELECT distinct P1.* " + //
                addColumns //
                + "  FROM " + tblName + "  P1, " + tblName + "  P2 " + //
                addTables + //
                " WHERE P1.lft BETWEEN P2.lft AND P2.rgt " + //
                "   AND  " + util.makeParamString(ids, "P2.id") + //
                addConditions + //
                " ORDER BY P1.lft " //
        ;
    }

    /**
     * @param st
     *            The Statement for accessing database to get child ids for the ids
     *            specified
     * @param tblName
     *            The table name for getting child items
     * @param ids
     *            The ids of parents
     * @return child ids
     */
    public Vector getDescendantIds(Statement st, String tblName, Vector ids) throws OZRepositoryException {
        if (ids.size() == 0)
            return new Vector();

        String sql = makeQueryToGetChildNodesWithSelf(tblName, ids, "", "", "");

        return util.executeQueryIntArray(st, sql);
    }

    /**
     * @param st
     *            The Statement for accessing database to get child items for the ids
     *            specified
     * @param tblName
     *            The table name to get child items
     * @param ids
     *            The ids of parents
     * @return child items
     */
    public ResultSet selectDescendants( //
            Statement st, String tblName, Vector ids, //
            String addColumns, String addTables, String addConditions //
    ) throws OZRepositoryException {
        if (ids.size() == 0)
            return new EmptyResultSet(this);

        String sql = makeQueryToGetChildNodesWithSelf(tblName, ids, addColumns, addTables, addConditions);

        return util.executeQuery(st, sql);
    }

    /**
     * @param st
     *            The Statement for updating the full paths of the users
     * @param ids
     *            The ids of the parent groups
     * @param attributes
     *            Attributes holding the new group paths
     * @return The number of items updated in Database
     * @throws OZRepositoryException
     *             The Generic Repository Exception
     */
    public int updateFullPaths(Statement st, Vector ids, IOZGroupInfo[] attributes) throws OZRepositoryException,
            SQLException {
        Statement childSt = null;
        ResultSet childRS = null;
        Vector paths = new Vector();
        for (int j = 0; j < attributes.length; j++) {
            int id = ((Integer) (ids.elementAt(j))).intValue();
            String parentPath = attributes[j].getGroupID();

            if (!parentPath.endsWith("/"))
                parentPath += "/";

            String sql = "SELECT full_path, id FROM oz_user WHERE p_id = " + id;
            childRS = util.executeQuery(st, sql);
            while (childRS.next()) {
                String oldpath = childRS.getString(1);
                int lastSlash = oldpath.lastIndexOf("/") + 1;
                int pid = childRS.getInt(2);
                paths.add(new Object[] { new Integer(pid), parentPath + oldpath.substring(lastSlash) });
            }
            childRS.close();
        }
        int cnt = 0;
        Iterator it = paths.iterator();
        String date = util.toDateType(new Date());
        while (it.hasNext()) {
            Object[] el = (Object[]) it.next();
            String sql = "UPDATE oz_user SET full_path = '" + util.makeQueryString((String) el[1])
                    + "', update_time = " + date + " WHERE id = '" + el[0] + "'";
            cnt += util.executeQueryUpdate(st, sql);
        }
        return cnt;
    }

    /**
     * @param st
     *            The Statement for updating the full paths of the items
     * @param ids
     *            The ids of the parent categories
     * @param attributes
     *            Attributes holding the new category paths
     * @return The number of items updated in Database
     * @throws OZRepositoryException
     *             The Generic Repository Exception
     */
    public int updateFullPaths(Statement st, Vector ids, IOZCategoryInfo[] attributes) throws OZRepositoryException,
            SQLException {
        Statement childSt = null;
        ResultSet childRS = null;
        Vector paths = new Vector();
        for (int j = 0; j < attributes.length; j++) {
            int id = ((Integer) (ids.elementAt(j))).intValue();
            String parentPath = attributes[j].getCategoryID();

            if (!parentPath.endsWith("/"))
                parentPath += "/";

            String sql;
            String chkSql;
            sql = "SELECT is_chked_out, full_path, id FROM oz_item WHERE p_id = " + id;
            childRS = util.executeQuery(st, sql);
            while (childRS.next()) {
                String oldpath = childRS.getString(2);
                if (0 != childRS.getInt(1)) {
                    String errmsg = "Item must be checked in to move category. " + oldpath;
                    throw new OZRepositoryException(errmsg);
                }
                int lastSlash = oldpath.lastIndexOf("/") + 1;
                int pid = childRS.getInt(3);
                paths.add(new Object[] { new Integer(pid), parentPath + oldpath.substring(lastSlash) });
            }
        }
        int cnt = 0;
        Iterator it = paths.iterator();
        String date = util.toDateType(new Date());
        while (it.hasNext()) {
            Object[] el = (Object[]) it.next();
            String sql = "UPDATE oz_item SET full_path = '" + util.makeQueryString((String) el[1])
                    + "', update_time = " + date + " WHERE id = '" + el[0] + "'";
            cnt += util.executeQueryUpdate(st, sql);
        }
        return cnt;
    }

    /**
     * Recalculates the full_path of the node and of its subtree.
     * 
     * @param st
     *            The statement for updating subtree full-paths
     * @param tblName
     *            The table holding the nodes
     * @param pnode_id
     *            The id of the subtree root node
     * @param lft
     *            The lft value of pnode_id
     * @param rgt
     *            The rgt value of pnode_id
     * @return The number of rows updated
     * @throws SQLException
     *             An exception occurred
     */
    public int updateSubtreeFullPaths(Statement st, String tblName, int pnode_id, int lft, int rgt)
            throws OZRepositoryException, SQLException {
        int cnt = 0;
        String folName = "name";
        String sel_path = ("(SELECT p.full_path FROM " + tblName + " p " + "WHERE p.id = " + tblName
                + ".p_id AND p.org = 1)");
        String[] set_path_a = { sel_path, "'/'", folName };
        String sqlNode;
        sqlNode = "SELECT p_id FROM " + tblName + " WHERE id = " + pnode_id;
        int numParent = ((Integer) util.executeQueryIntArray(st, sqlNode).elementAt(0)).intValue();
        String sqlItem;
        if (numParent == 0) {
            String[] root_path_a = new String[] { "'/'", tblName + "." + folName };
            sqlItem = ("UPDATE " + tblName + "   SET full_path = " + util.makeConcatStmt(root_path_a) + " WHERE "
                    + tblName + ".id = " + pnode_id);
        } else {
            sqlItem = ("UPDATE " + tblName + "   SET full_path = " + util.makeConcatStmt(set_path_a) + " WHERE "
                    + tblName + ".id = " + pnode_id);
        }
        cnt += util.executeUpdate(st, sqlItem);

        for (int i = lft + 1; i < rgt; i++) {
            sqlItem = ( //
            "UPDATE " + tblName + "   SET full_path = " + util.makeConcatStmt(set_path_a) //
                    + " WHERE lft = " + i + " AND rgt <= " + rgt //
            );
            cnt += util.executeUpdate(st, sqlItem);
        }

        return cnt;
    }

    /**
     * @param st
     *            The Statement for getting lft and rgt of the nodeId
     * @param tblName
     *            The table to get lft and rgt
     * @param nodeKey
     *            The name of nodeId
     * @param nodeId
     *            The nodeId to get lft and rgt
     * @return An int array: int[0] is lft and int[1] is rgt
     * @throws OZRepositoryException
     *             The generic repository exception
     */
    public int[] getLeftRight(Statement st, String tblName, String nodeKey, int nodeId) throws OZRepositoryException,
            SQLException {
        // get "lft" and "rgt" value of this node
        int[] ret = new int[2];
        String sql = "SELECT lft, rgt FROM " + tblName + " WHERE id = " + nodeId;
        ResultSet parentRSet = util.executeQuery(st, sql);
        if (parentRSet.next()) {
            ret[0] = parentRSet.getInt(1);
            ret[1] = parentRSet.getInt(2);
        } else {
            throw new OZRepositoryException("fail to update parent " + nodeKey + ": " + nodeKey + " has id " + "'"
                    + nodeId + "'" + " not found: ");
        }
        parentRSet.close();
        return ret;
    }

    /**
     * Moves the node with its subtree under a new parent node.
     * 
     * @param st
     *            The statement for getting lft and rgt
     * @param tblName
     *            The table name to update lft/rgt and full_path and p_id
     * @param nodeKey
     *            The node key for error message
     * @param nodeId
     *            The original node id
     * @param pnode_id
     *            The parent node id
     * @return The number of items affected
     * @throws SQLException
     *             Database exception
     */
    public int moveNode(Statement st,
            //
            String tblName, String nodeKey, int nodeId, int pnode_id //
    ) throws OZRepositoryException, SQLException {
        // get "lft" and "rgt" value of the node to move
        int[] lftRight = getLeftRight(st, tblName, nodeKey, nodeId);
        int lft = lftRight[0];
        int rgt = lftRight[1];

        // detach subtree
        String sqlACat;
        sqlACat = ("UPDATE " + tblName + "   SET rgt = rgt - " + rgt + ", " + "       lft = lft - " + rgt
                + " WHERE rgt <= " + rgt + "   AND lft >= " + lft);
        int cnt = util.executeUpdate(st, sqlACat);

        // adjust rgt of nodes other than detached subtree
        sqlACat = ("UPDATE " + tblName + "   SET rgt = rgt - " + (rgt - lft + 1) + " WHERE rgt > " + rgt);
        cnt += util.executeUpdate(st, sqlACat);
        sqlACat = ("UPDATE " + tblName + "   SET lft = lft - " + (rgt - lft + 1) + " WHERE lft > " + rgt);
        cnt += util.executeUpdate(st, sqlACat);

        // adjust lft & rgt of nodes to make room for inserting subtree

        // get "rgt" value of the destination parent
        String sql = "SELECT rgt FROM " + tblName + " WHERE id = " + pnode_id;

        ResultSet parentRSet = util.executeQuery(st, sql);
        int parent_rgt = 0;
        if (parentRSet.next()) {
            parent_rgt = parentRSet.getInt(1);
        } else {
            throw new OZRepositoryException("fail to update parent " + nodeKey + ": parent " + nodeKey + " has id "
                    + "'" + pnode_id + "'" + " not found: ");
        }
        parentRSet.close();
        sqlACat = ("UPDATE " + tblName + "   SET lft = lft + " + (rgt - lft + 1) + " WHERE lft > " + parent_rgt
                + "   AND rgt >= " + parent_rgt);
        cnt += util.executeUpdate(st, sqlACat);
        sqlACat = ("UPDATE " + tblName + "   SET rgt = rgt + " + (rgt - lft + 1) + " WHERE rgt >= " + parent_rgt);
        cnt += util.executeUpdate(st, sqlACat);

        // re-attach subtree
        sqlACat = ("UPDATE " + tblName + "   SET rgt = rgt + " + (parent_rgt + rgt - lft) + ", " + "       lft = lft + "
                + (parent_rgt + rgt - lft) + " WHERE rgt <= 0");
        cnt += util.executeUpdate(st, sqlACat);

        // set p_id to the subtree root
        String sqlPSet = ("UPDATE " + tblName + "   SET p_id =  " + pnode_id + ", " + "update_time =  "
                + util.toDateType(new Date()) + " WHERE id = " + nodeId);

        cnt += util.executeUpdate(st, sqlPSet);

        // recalculate full_path of the item
        int[] lftRight2 = getLeftRight(st, tblName, nodeKey, nodeId);
        int lft2 = lftRight2[0];
        int rgt2 = lftRight2[1];
        cnt += updateSubtreeFullPaths(st, tblName, nodeId, lft2, rgt2);

        return cnt;

    }

    /**
     * Inserts a new node as the last child of the parent node.
     * 
     * @param st
     *            The statement for adding the new node to database
     * @param tblName
     *            The table name to update lft/rgt and full_path and p_id
     * @param nodeKey
     *            The node key for error message
     * @param pnode_id
     *            The parent node id
     * @param name
     *            The name of the new node
     * @param description
     *            The description of the new node
     * @return New node ID
     * @throws OZRepositoryException
     *             The generic repository exception
     * @throws SQLException
     *             The SQL exception
     */
    public int insertNode( //
            Statement st, //
            String tblName, String nodeKey, //
            int pnode_id, String name, String description //
    ) throws OZRepositoryException, SQLException {

        ResultSet refSet = null;

        // get "lft", "rgt" and "full_path" value of the parent node
        int parent_lft = 0;
        int parent_rgt = 0;
        String parent_path = "";
        parent_path = "full_path";
        String sql = "SELECT distinct lft, rgt, " + parent_path + " FROM " + tblName + " WHERE id = " + pnode_id;
        refSet = util.executeQuery(st, sql);
        if (refSet.next()) {
            parent_lft = refSet.getInt(1);
            parent_rgt = refSet.getInt(2);
            parent_path = refSet.getString(3);
        } else {
            throw new OZRepositoryException("Parent " + nodeKey + " id '" + pnode_id + "' " + "is not found. "
                    + "Can not add new " + nodeKey + ".");
        }
        refSet.close();

        // adjust lft & rgt of nodes to make room for inserting subtree
        String sqlACat;
        sqlACat = ("UPDATE " + tblName + "   SET lft = lft + 2 " + " WHERE lft > " + parent_rgt + "   AND rgt >= "
                + parent_rgt);
        util.executeUpdate(st, sqlACat);
        sqlACat = ("UPDATE " + tblName + "   SET rgt = rgt + 2 " + " WHERE rgt >= " + parent_rgt);
        util.executeUpdate(st, sqlACat);

        //	get new ID for the new node
        if (parent_path.equals("/")) {
            parent_path = "";
        }
        String name_full = tblName + parent_path + "/" + name;
        int[] last_4_id = util.getIDs(util.makeQueryString(name_full));
        int insertedID = util.getUniqueID(st, tblName, last_4_id);

        //Prepare items
        int org = 1;
        int checked_out_user = -1;
        String baseTime = util.toDateType(new Date());

        // add node
        sqlACat = ("INSERT INTO " + tblName + " VALUES(" + insertedID + ", " + pnode_id + ", " + "'"
                + util.makeQueryString(name) + "', " + "'" + util.makeQueryString(parent_path + "/" + name) + "',"
                + "'" + util.makeQueryString(description) + "', " + baseTime + ", " + org + ", " + checked_out_user
                + ", " + parent_rgt + "," + (parent_rgt + 1) + ")");

        int cnt = util.executeUpdate(st, sqlACat);

        return insertedID;
    }

    /**
     * Deletes the node with its subtree.
     * 
     * @param st
     *            The statement for deleting the node from database
     * @param tblName
     *            The table name to delete from
     * @param nodeKey
     *            The node key for error message
     * @param nodeId
     *            The original node id
     * @return The number of deleted nodes
     * @throws OZRepositoryException
     *             The generic repository exception
     * @throws SQLException
     *             The SQL exception
     */
    public int deleteNode(Statement st, String tblName, String nodeKey, int nodeId) //
            throws OZRepositoryException, SQLException {

        ResultSet refSet = null;

        // get "lft" and "rgt" value of the original node
        int lft = 0, rgt = 0;
        String sql = "SELECT distinct lft, rgt, " //
                + "full_path FROM " + tblName + " WHERE id = " + nodeId;
        refSet = util.executeQuery(st, sql);
        if (refSet.next()) {
            lft = refSet.getInt(1);
            rgt = refSet.getInt(2);
        } else {
            throw new OZRepositoryException(nodeKey + " id '" + nodeId + "' " //
                    + "is not found. Can not delete " + nodeKey + ".");
        }
        refSet.close();

        // delete the subtree
        String sqlACat;
        if (nodeId == 0) // node 0 itself is kept, only its descendants are deleted
        {
            sqlACat = ("DELETE   FROM " + tblName + " WHERE rgt < " + rgt + "   AND lft > " + lft);
        } else {
            sqlACat = ("DELETE   FROM " + tblName + " WHERE rgt <= " + rgt + "   AND lft >= " + lft);

        }
        int cnt = util.executeUpdate(st, sqlACat);

        // adjust rgt of nodes other than detached subtree
        sqlACat = ("UPDATE " + tblName + "   SET rgt = rgt - " + (rgt - lft + 1) + " WHERE rgt > " + rgt);
        cnt += util.executeUpdate(st, sqlACat);
        sqlACat = ("UPDATE " + tblName + "   SET lft = lft - " + (rgt - lft + 1) + " WHERE lft > " + rgt);
        cnt += util.executeUpdate(st, sqlACat);

        return cnt;
    }
}
