/*
 * Copies a repository kept in an embedded HSQLDB database under a directory into another JDBC
 * database. main fills the static connection settings from the command-line arguments, and
 * constructing the class runs convert at once, so the statics must be set first. convert opens
 * both connections and checks that none of the ten target table names exists. It then creates the
 * tables with their indexes, copies every row table by table in the same order, and commits the
 * target only when all of this has succeeded. Table layouts come from TableDefinitions arrays,
 * whose first entry is the table name followed by column name and type pairs.
 */
package oz.framework.repositoryex.adapter;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;

import oz.util.StringUtil2;

public class BuiltinToRDBConvert {

    /**
     * Runs the whole conversion from the constructor, so creating an instance is the only step
     * main needs; the static settings are read at that moment.
     */
    public BuiltinToRDBConvert() {
        convert();
    }

    /**
     * Directory holding the embedded database; convert strips one trailing slash and then one
     * trailing backslash from it in place.
     */
    public static String ROOT_PATH = "";
    public static String DRIVER = "";
    public static String URL = "";
    public static String ID = "";
    public static String PWD = "";
    /**
     * Column type written in place of any column declared as DATE in a table definition; main sets
     * it to DATE when no sixth argument is given.
     */
    public static String DATE_FIELD = "";

    /**
     * File name appended to ROOT_PATH to form the HSQLDB connection URL.
     */
    public static final String BUILTIN_DBNAME = "db_file";
    /**
     * Used as a set of table names created on the target in this run; values are empty strings and
     * only the keys are read, by dropTables.
     */
    private Hashtable createdTables = new Hashtable();

    public void convert() {
        Connection c1 = null;
        Connection c2 = null;

        try {
            // Example: a ROOT_PATH of C:\repo\ loses its trailing backslash in the second check
            // and gives the URL jdbc:hsqldb:C:\repo/db_file.
            if (ROOT_PATH.endsWith("/")) {
                ROOT_PATH = ROOT_PATH.substring(0, ROOT_PATH.length() - 1);
            }
            if (ROOT_PATH.endsWith("\\")) {
                ROOT_PATH = ROOT_PATH.substring(0, ROOT_PATH.length() - 1);
            }

            String url1 = "jdbc:hsqldb:" + ROOT_PATH + "/" + BUILTIN_DBNAME;
            Class.forName("org.hsqldb.jdbcDriver");
            c1 = DriverManager.getConnection(url1, "sa", "");

            Class.forName(DRIVER);
            c2 = DriverManager.getConnection(URL, ID, PWD);
            // With auto-commit off, the inserts from every table form one transaction that the
            // commit below ends.
            c2.setAutoCommit(false);

            // The name check and every create run before any row is read, so a clash with an
            // existing table stops the run before data is written.
            createTables(c2);

            System.out.println("");

            this.copyTables(c1, c2);

            System.out.println("");

            c2.commit();

            System.out.println("Builtin repository to RDB repository convert ok.");

        } catch (Exception e) {
            if (c1 != null) {
                try { c1.rollback(); } catch (Exception e1) {}
            }
            if (c2 != null) {
                try { c2.rollback(); } catch (Exception e1) {}
            }

            // For drivers whose class name contains oracle, every table recorded by createTable is
            // dropped as well. If the failure came before createTables ran, createdTables is empty
            // and nothing is dropped.
            if (DRIVER.toLowerCase().indexOf("oracle") >= 0) dropTables(c2);

            e.printStackTrace();
        } finally {
            if (c1 != null) {
                try { c1.close(); } catch (Exception e2) {}
            }
            if (c2 != null) {
                try { c2.close(); } catch (Exception e2) {}
            }
        }
    }


    /**
     * Walks the keys of createdTables; dropTable prints its own errors instead of throwing, so one
     * failed drop does not stop the rest.
     */
    private void dropTables(Connection c) {
        Enumeration en = createdTables.keys();
        while(en.hasMoreElements()) {
            dropTable(c, (String)en.nextElement());
        }
    }


    private void dropTable(Connection c, String tname) {
        Statement stmt = null;
        try {
            stmt = c.createStatement();
            String sql = "drop table " + tname + " cascade constraints";
            System.out.println(sql);
            stmt.executeUpdate(sql);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stmt != null) {
                try { stmt.close(); } catch (Exception e) {}
            }
        }
    }

    /**
     * Copies tables in the same order createTables made them; each name is the first entry of its
     * definition, and the four permission tables are named directly because they share one
     * definition.
     */
    private void copyTables(Connection c1, Connection c2) throws Exception {
        copyTable(c1,
                  c2,
                  oz.framework.repositoryex.adapter.rdb.TableDefinitions.systemTableDef[0]);
        copyTable(c1, c2, oz.framework.repositoryex.adapter.rdb.TableDefinitions.itemTableDef[0]);
        copyTable(c1, c2, oz.framework.repositoryex.adapter.rdb.TableDefinitions.itemHistoryExTableDef[0]);
        copyTable(c1, c2, oz.framework.repositoryex.adapter.rdb.TableDefinitions.categoryTableDef[0]);
        copyTable(c1, c2, oz.framework.repositoryex.adapter.rdb.TableDefinitions.groupTableDef[0]);
        copyTable(c1, c2, oz.framework.repositoryex.adapter.rdb.TableDefinitions.userTableDef[0]);
        copyTable(c1, c2, "oz_perm_item");
        copyTable(c1, c2, "oz_perm_category");
        copyTable(c1, c2, "oz_perm_user");
        copyTable(c1, c2, "oz_perm_group");
    }


    private void copyTable(Connection c1, Connection c2, String tname) throws Exception {
        PreparedStatement pstmt = null;
        Statement stmt = null;
        try {
            stmt = c1.createStatement();
            // Reads the whole source table; the result set is closed together with stmt in the
            // finally block.
            ResultSet rs = stmt.executeQuery("select * from " + tname);
            ResultSetMetaData rsMeta = rs.getMetaData();
            int columnCount = rsMeta.getColumnCount();
            String[] columnNames = new String[columnCount];
            int[] columnTypes = new int[columnCount];
            for (int i = 0; i < columnCount; i++) {
                // Labels are collected, but only the types are used later, since the insert binds
                // by position.
                columnNames[i] = rsMeta.getColumnLabel(i + 1);
                columnTypes[i] = rsMeta.getColumnType(i + 1);
            }

            StringBuffer sb = new StringBuffer();
            // The insert lists no columns, so the source column order must match the target order
            // given by the table definition. Example: with three columns the text is insert into t
            // values ( ?, ? , ? ).
            sb.append("insert into ").append(tname).append(" values ( ?");
            for (int i = 0; i < columnCount - 1; i++) {
                sb.append(", ? ");
            }
            sb.append(")");
            pstmt = c2.prepareStatement(sb.toString());


            while(rs.next()) {
                for (int i = 0; i < columnCount; i++) {
                    copyValue(rs, columnTypes[i], i + 1, pstmt);
                }
                // One insert per source row; nothing is batched, and nothing is committed here.
                pstmt.executeUpdate();
            }
            System.out.println("table=" + tname + " data transer ok.");

        } catch (Exception e) {
            e.printStackTrace();
            // Rethrown after printing so convert rolls back the target.
            throw e;
        } finally {
            if (stmt != null) {
                try { stmt.close(); } catch (Exception e) {}
            }
            if (pstmt != null) {
                try { pstmt.close(); } catch (Exception e) {}
            }
        }
    }


    /**
     * Binds one source value to the same position in the insert. INTEGER checks wasNull because
     * getInt returns 0 for SQL NULL; the date and time getters return null for NULL, which is
     * passed on as is. All other types are read and bound as strings.
     */
    private void copyValue(ResultSet rs, int ctype, int cidx, PreparedStatement pstmt) throws Exception {
        switch (ctype) {
            case Types.INTEGER:
                int ival = rs.getInt(cidx);
                if (rs.wasNull()) pstmt.setNull(cidx, Types.INTEGER);
                else pstmt.setInt(cidx, ival);
            break;
            case Types.TIMESTAMP:
                pstmt.setTimestamp(cidx, rs.getTimestamp(cidx));
            break;
            case Types.DATE:
                pstmt.setDate(cidx, rs.getDate(cidx));
            break;
            case Types.TIME:
                pstmt.setTime(cidx, rs.getTime(cidx));
            break;
            default:
                pstmt.setString(cidx, rs.getString(cidx));
            break;
        }
    }


    private void createTables(Connection c) throws Exception {
        // Runs before any create, so existing tables are left untouched when a name clashes.
        checkTableNamesNotExist(c);
        createTable(c,
                                oz.framework.repositoryex.adapter.rdb.TableDefinitions.systemTableDef);
        createTable(c,
                oz.framework.repositoryex.adapter.rdb.TableDefinitions.itemTableDef);
        createTable(c,
                oz.framework.repositoryex.adapter.rdb.TableDefinitions.itemHistoryExTableDef);
        createTable(c,
                oz.framework.repositoryex.adapter.rdb.TableDefinitions.categoryTableDef);
        createTable(c,
                oz.framework.repositoryex.adapter.rdb.TableDefinitions.groupTableDef);
        createTable(c,
                 oz.framework.repositoryex.adapter.rdb.TableDefinitions.userTableDef);
        // the permission table definition is shared; only its table name changes
        oz.framework.repositoryex.adapter.rdb.TableDefinitions.permTableDef[0] =
         "oz_perm_item";
        createTable(c,
                            oz.framework.repositoryex.adapter.rdb.TableDefinitions.permTableDef);
        oz.framework.repositoryex.adapter.rdb.TableDefinitions.permTableDef[0] =
         "oz_perm_category";
        createTable(c,
         oz.framework.repositoryex.adapter.rdb.TableDefinitions.permTableDef);
        oz.framework.repositoryex.adapter.rdb.TableDefinitions.permTableDef[0] =
         "oz_perm_user";
        createTable(c,
                oz.framework.repositoryex.adapter.rdb.TableDefinitions.permTableDef);
        oz.framework.repositoryex.adapter.rdb.TableDefinitions.permTableDef[0] =
         "oz_perm_group";
        // After this call permTableDef[0] stays oz_perm_group for the rest of the program's run.
        createTable(c,
                      oz.framework.repositoryex.adapter.rdb.TableDefinitions.permTableDef);


    }


    /**
     * Builds create table name(col type, ...) from tdef[0] and the name and type pairs after it,
     * so tdef must have an odd length. Example: {t, a, INTEGER, b, DATE} with DATE_FIELD set to
     * TIMESTAMP gives create table t(a INTEGER, b TIMESTAMP).
     */
    private void createTable(Connection c, String[] tdef) throws Exception {
        Statement stmt = null;
        try {
            stmt = c.createStatement();
            StringBuffer sb = new StringBuffer();
            sb.append("create table ").append(tdef[0]).append("(");
            for (int i = 1; i < tdef.length; i += 2) {
                String cname = tdef[i];
                String ctype = tdef[i + 1];
                if ("DATE".equalsIgnoreCase(ctype)) {
                    sb.append(cname).append(" ").append(DATE_FIELD);
                } else {
                    sb.append(cname).append(" ").append(ctype);
                }

                // A separator is added only when another pair follows, so no trailing comma is
                // left.
                if ((i + 2) < tdef.length) sb.append(", ");
            }
            sb.append(")");
            String sql = sb.toString();
            System.out.println(sql);
            stmt.executeUpdate(sql);
            // Recorded right after the create succeeds and before the indexes, so a table whose
            // index creation fails can still be dropped by dropTables.
            createdTables.put(tdef[0], "");

            if (tdef[0].equals("oz_item") || tdef[0].equals("oz_category") ||
                tdef[0].equals("oz_user") || tdef[0].equals("oz_group")) {
                // Index names use the first seven characters: oz_item and oz_user stay whole,
                // oz_category becomes oz_cate and oz_group becomes oz_grou, giving names such as
                // oz_cate_idx_id.
                String idxName = tdef[0].substring(0, 7);
                stmt.executeUpdate("CREATE INDEX " + idxName + "_idx_id ON " +
                                   tdef[0] + "  (id)");
                stmt.executeUpdate("CREATE INDEX " + idxName +
                                   "_idx_p_id ON " + tdef[0] +
                                   "  (p_id)");
                stmt.executeUpdate("CREATE INDEX " + idxName +
                                   "_idx_fpath ON " + tdef[0] +
                                   "  (full_path)");
            }

            // oz_user is the one table of the four without a u_id index.
            if (tdef[0].equals("oz_item") || tdef[0].equals("oz_category") ||
                tdef[0].equals("oz_group")) {
                String idxName = tdef[0].substring(0, 7);
                stmt.executeUpdate("CREATE INDEX " + idxName +
                                   "_u_id ON " + tdef[0] + "  (u_id)");
            }

            if (tdef[0].startsWith("oz_perm")) {
                // Twelve characters: oz_perm_item and oz_perm_user stay whole, while
                // oz_perm_category becomes oz_perm_cate and oz_perm_group becomes oz_perm_grou.
                // Any oz_perm name shorter than twelve characters would make substring throw.
                String idxName = tdef[0].substring(0, 12);
                stmt.executeUpdate("CREATE INDEX " + idxName +
                                   "_eid ON " + tdef[0] + "  (executer_id)");
                stmt.executeUpdate("CREATE INDEX " + idxName +
                                   "_oid ON " + tdef[0] + "  (object_id)");
            }
            // Only the category and group tables get indexes on lft and rgt.
            if (tdef[0].equals("oz_category") || tdef[0].equals("oz_group")) {
                String idxName = tdef[0].substring(0, 7);
                stmt.executeUpdate("CREATE INDEX " + idxName +
                                   "_lft ON " + tdef[0] + "  (lft)");
                stmt.executeUpdate("CREATE INDEX " + idxName +
                                   "_rgt ON " + tdef[0] + "  (rgt)");
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (stmt != null) {
                try { stmt.close(); } catch (Exception e) {}
            }
        }
    }


    private void checkTableNamesNotExist(Connection c) throws Exception {
        DatabaseMetaData dbMeta = null;
        ResultSet rs = null;
        try {
            dbMeta = c.getMetaData();
            // Null catalog, schema and name pattern list every table and view the connection can
            // see; column 3 of each row is the table name.
            rs = dbMeta.getTables(null, null, null,
                                  new String[] {"TABLE", "VIEW"});
            while (rs.next()) {
                String tname = rs.getString(3);
                // Compared ignoring case, since the database may report names in a different case
                // than the definitions use.
                if (oz.framework.repositoryex.adapter.rdb.TableDefinitions.systemTableDef[0].
                    equalsIgnoreCase(tname)
                    ||
                    oz.framework.repositoryex.adapter.rdb.TableDefinitions.itemTableDef[0].
                    equalsIgnoreCase(tname)
                    ||
                    oz.framework.repositoryex.adapter.rdb.TableDefinitions.itemHistoryExTableDef[0].
                    equalsIgnoreCase(tname)
                    ||
                    oz.framework.repositoryex.adapter.rdb.TableDefinitions.categoryTableDef[0].
                    equalsIgnoreCase(tname)
                    ||
                    oz.framework.repositoryex.adapter.rdb.TableDefinitions.groupTableDef[0].
                    equalsIgnoreCase(tname)
                    ||
                    oz.framework.repositoryex.adapter.rdb.TableDefinitions.userTableDef[0].
                    equalsIgnoreCase(tname)
                    ||
                    "oz_perm_item".equalsIgnoreCase(tname)
                    ||
                    "oz_perm_category".equalsIgnoreCase(tname)
                    ||
                    "oz_perm_user".equalsIgnoreCase(tname)
                    ||
                    "oz_perm_group".equalsIgnoreCase(tname)) {
                    throw new Exception("already " + tname +
                                        "table name is exist.");
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                // Closed here without its own try, so a failure in close propagates from this
                // method.
                rs.close();
            }
        }
    }



    public static void main(String[] args) {
        try {
            if (args == null) {
                throw new NullPointerException("arguments is null.");
            }
            // Arguments 0 to 4 are required; with fewer than five, the index access throws, and
            // the outer catch prints it just like the explicit checks.
            if (StringUtil2.isEmpty(args[0])) {
                throw new NullPointerException("path arguments is null or empty.");
            }
            if (StringUtil2.isEmpty(args[1])) {
                throw new NullPointerException("driver arguments is null or empty.");
            }
            if (StringUtil2.isEmpty(args[2])) {
                throw new NullPointerException("url arguments is null or empty.");
            }
            if (StringUtil2.isEmpty(args[3])) {
                throw new NullPointerException("userid arguments is null or empty.");
            }
            if (StringUtil2.isEmpty(args[4])) {
                throw new NullPointerException("password arguments is null or empty.");
            }

            ROOT_PATH = args[0];
            DRIVER = args[1];
            URL = args[2];
            ID = args[3];
            PWD = args[4];

            try {

                // The sixth argument is optional; when it is absent the index access throws and
                // the catch below also falls back to DATE.
                if (StringUtil2.isEmpty(args[5])) {
                    DATE_FIELD = "DATE";
                } else {
                    DATE_FIELD = args[5];
                }

            } catch (Exception e) {
                DATE_FIELD = "DATE";
            }

            // Runs the conversion; the instance is not kept.
            new BuiltinToRDBConvert();

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


}
