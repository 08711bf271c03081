/*
 * Sets up an RDB-backed repository whose categories, items and history are also stored as files
 * under a separate hybrid directory. setProperty must run first: it resolves the root and hybrid
 * paths, creates the DB helper, tree and file store, makes sure the directories exist and
 * optionally loads an external-login class. openRepository then creates or upgrades the repository
 * tables and inserts seed rows. It installs the category, item and history handlers with the
 * hybrid path as their base, followed by the user, group, auth, multi-login and external-login
 * managers. The hybrid path is static, so every instance shares it.
 */
package oz.framework.repositoryex.adapter.hybrid;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.UUID;
import java.util.Vector;

import oz.external.login.OZRepositoryExternalLogin;
import oz.framework.cp.message.repository.OZCompatiblizer;
import oz.framework.db.Auth;
import oz.framework.db.OZConnection;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.rdb.OZRDBRepositoryAdapter;
import oz.framework.repositoryex.adapter.rdb.OZRDBUtil;
import oz.framework.repositoryex.adapter.rdb.RDBAccountManager;
import oz.framework.repositoryex.adapter.rdb.RDBAuthAdapter;
import oz.framework.repositoryex.adapter.rdb.RDBItemHistory;
import oz.framework.repositoryex.adapter.rdb.RDBRepositoryCategory;
import oz.framework.repositoryex.adapter.rdb.RDBRepositoryGroup;
import oz.framework.repositoryex.adapter.rdb.RDBRepositoryItem;
import oz.framework.repositoryex.adapter.rdb.MultiLoginUserHandler;
import oz.framework.repositoryex.adapter.rdb.NestedSetTree;
import oz.framework.repositoryex.adapter.rdb.RepositoryFileStore;
import oz.framework.repositoryex.adapter.rdb.RdbUserManager;
import oz.framework.repositoryex.adapter.rdb.TableDefinitions;
import oz.framework.ws.OZWebServiceManager;
import oz.server.OZServer;
import oz.server.PathProperties;
import oz.server.ResourceManager;
import oz.util.SortProperties;
import oz.util.StringUtil2;

public class OZHYBRIDRepositoryAdapter extends OZRDBRepositoryAdapter {
    /**
     * Static, so the last call to setProperty on any instance sets the path for all of them. It is
     * null until then, and afterwards it always ends with "/".
     */
    private static String         hybridFilePath      = null;

    public OZHYBRIDRepositoryAdapter() {
        super();
    }

    /**
     * Repository Handler 설정
     */
    @Override
    public void setProperty(SortProperties props) throws OZRepositoryException {
        // OZHOME tokens are expanded in both paths before the temp directory and the directories
        // are set up.
        ROOT_PATH = PathProperties.getInstance().replaceOZHOME(props.getProperty("REPOSITORY_FILE_PATH", OZRepositoryAdapterManager.DEFAULT_REPOSITORY_FILE_PATH));
        hybridFilePath = PathProperties.getInstance().replaceOZHOME(props.getProperty("REPOSITORY_HYBRID_FILE_PATH", OZRepositoryAdapterManager.DEFAULT_REPOSITORY_HYBRID_PATH));
        cat.debug("Repository Root path is " + ROOT_PATH);
        cat.debug("Repository Hybrid path is " + hybridFilePath);

        // Repository Temp directory :
        if (OZServer.isBareStandAlone) {
            OZRepositoryAdapterManager.setTempDirectory(ROOT_PATH);
        } else
            OZRepositoryAdapterManager.setTempDirectory(PathProperties.getInstance().replaceOZHOME(props.getProperty("REPOSITORY_TEMP_DIRECTORY", OZRepositoryAdapterManager.DEFAULT_REPOSITORY_TEMP_DIRECTORY)));
        cat.debug("Repository Temp directory: '" + OZRepositoryAdapterManager.getTempDirectory() + "' ");

        // The "/" is added so that later code can append names directly to ROOT_PATH and
        // hybridFilePath.
        if (!ROOT_PATH.endsWith("/")) {
            ROOT_PATH += "/";
        }
        if (!hybridFilePath.endsWith("/")) {
            hybridFilePath += "/";
        }

        try {
            // 레파지토리 DB 타입을 확인한다.
            // USER (JDBC) 와 BUILT-IN 이 있다.
            repositoryType = props.getProperty("REPOSITORY_TYPE");

            // Repository Alias Name 을 받음
            ALIAS = props.getProperty("REPOSITORY_DB_ALIAS");
            // A missing or empty alias stops setup. The exception is caught by the outer handler,
            // which rethrows it with code 10601000 and keeps the message.
            if (ALIAS == null || "".equals(ALIAS)) {
                throw new OZRepositoryException(10610003, "fatal: repository type is 'USER' but db alias name is not set." + "\n" + "please check 'REPOSITORY_USER_ALIAS' in repository.properites");
            }

            // 리파지토리 디렉토리당 아이템 파일 개수를 확인
            String itemNumberString = props.getProperty("REPOSITORY_ITEM_NUMBER_PER_DIRECTORY", defaultITEM_NUMBER_PER_DIRECTORY + "");

            try {
                // A value that is not an integer, such as "abc", is replaced by the default, and
                // only a warning is logged.
                ITEM_NUMBER_PER_DIRECTORY = Integer.parseInt(itemNumberString);
            } catch (Exception ex) {
                ITEM_NUMBER_PER_DIRECTORY = defaultITEM_NUMBER_PER_DIRECTORY;
                cat.warn("REPOSITORY_ITEM_NUMBER_PER_DIRECTORY can't parse Integer, so setting default value 500.");
            }

            // 히스토리 기록 유효 일자를 확인
            String historyItemDay = props.getProperty("REPOSITORY_HISTORY_ITEM_VALID_DAYS", defaultHISTORY_ITEM_VALID_DAYS + "");

            try {
                HISTORY_ITEM_VALID_DAYS = Integer.parseInt(historyItemDay);
            } catch (Exception ex) {
                HISTORY_ITEM_VALID_DAYS = defaultHISTORY_ITEM_VALID_DAYS;
                cat.warn("REPOSITORY_HISTORY_ITEM_VALID_DAYS can't parse Integer, so setting default value 30.");
            }

            // 권한 체크 선택
            String checkPermission = props.getProperty("REPOSITORY_CHECK_USER_PERMISSION", defaultREPOSITORY_CHECK_USER_PERMISSION + "");

            // Only the exact text "false", in any case, turns the check off. Any other value,
            // including "no", gives the default.
            if (checkPermission.equalsIgnoreCase("false")) {
                REPOSITORY_CHECK_USER_PERMISSION = false;
            } else
                REPOSITORY_CHECK_USER_PERMISSION = defaultREPOSITORY_CHECK_USER_PERMISSION;

            // db, dbtree and fu are built here, so openRepository cannot run before setProperty.
            db = new OZRDBUtil(cat, ALIAS);

            dbtree = new NestedSetTree(cat, db);
            fu = new RepositoryFileStore(cat, ROOT_PATH, ITEM_NUMBER_PER_DIRECTORY, BUFFER);

            // If the directory is missing and cannot be created, the default path is used instead.
            // The result of mkdirs on the default path is not checked.
            if (!(new File(ROOT_PATH).exists()) && !new File(ROOT_PATH).mkdirs()) {
                cat.warn("Fail to Make Repository Directory [" + ROOT_PATH + "] So use default path : " + OZRepositoryAdapterManager.DEFAULT_REPOSITORY_FILE_PATH);
                ROOT_PATH = PathProperties.getInstance().replaceOZHOME(OZRepositoryAdapterManager.DEFAULT_REPOSITORY_FILE_PATH);
                new File(ROOT_PATH).mkdirs();
            }

            if (!(new File(hybridFilePath).exists()) && !new File(hybridFilePath).mkdirs()) {
                cat.warn("Fail to Make Repository Directory [" + hybridFilePath + "] So use default path : " + OZRepositoryAdapterManager.DEFAULT_REPOSITORY_HYBRID_PATH);
                hybridFilePath = PathProperties.getInstance().replaceOZHOME(OZRepositoryAdapterManager.DEFAULT_REPOSITORY_HYBRID_PATH);
                new File(hybridFilePath).mkdirs();
                // Only the hybrid fallback is written back to props, so later readers of
                // REPOSITORY_HYBRID_FILE_PATH see the default.
                props.setProperty("REPOSITORY_HYBRID_FILE_PATH", OZRepositoryAdapterManager.DEFAULT_REPOSITORY_HYBRID_PATH);
            }

            // Guest access is turned on and mirrored into props whatever the configuration says.
            // openRepository may switch it off again if a guest account already exists.
            _accessRDBGuest = true;
            props.setProperty("REPOSITORY_RDB_BUILTIN_GUEST_ACCESS", "true");

            // OZ external Login
            {
                _externalLogninActive = false;
                String ozExtClass = "";

                // External login is active unless the property is exactly "false". An empty class
                // name turns it off again.
                if ("false".equalsIgnoreCase(props.getProperty("OZ_EXTERNAL_LOGIN.Active"))) {
                    _externalLogninActive = false;
                } else {
                    _externalLogninActive = true;
                    ozExtClass = props.getProperty("OZ_EXTERNAL_LOGIN.Class");
                    if (StringUtil2.isEmpty(ozExtClass))
                        _externalLogninActive = false;
                }

                if (_externalLogninActive) {
                    try {
                        // If loading or creating the class fails, the error is logged and external
                        // login is turned off instead of stopping setup.
                        externalLogin = (OZRepositoryExternalLogin) Class.forName(ozExtClass).newInstance();
                    } catch (Exception ex) {
                        cat.error("OZ ExternalLogin class loading error : " + ex.getMessage(), ex);
                        _externalLogninActive = false;
                    }
                }
            }
        } catch (Exception e) {
            cat.error(e.getMessage(), e);
            throw new OZRepositoryException(10601000, e.getMessage());
        }

    }

    @Override
    public void openRepository() throws OZRepositoryException {

        Statement stmt = null;
        Vector tables = null;
        OZConnection connection = null;
        try {

            try {
                // The table list is read once and passed to each checkAndCreateTable call.
                tables = db.getTables();
            } catch (Exception e) {
                cat.error("fail to get repository table list", e);
                throw new OZRepositoryException(10610004, "fail to get repository table list:" + e.getMessage());
            }
            connection = db.getConn();
            stmt = connection.createStatement();

            String version = "";
            int count = 0;
            int update5_1_to_5_3 = 0;
            int update5_2_to_5_3 = 0;
            int updateLegacy = 0;

			// When checkAndCreateTable returns true, seed rows are inserted next, so true marks a
			// table that was just created. A new oz_system table leaves all upgrade flags at 0.
			if (db.checkAndCreateTable(stmt, TableDefinitions.systemTableDef, tables)) {
				db.executeUpdate(stmt, "INSERT INTO oz_system VALUES('5.3.0101 20191030 13:10')");
			} else {
                Vector list = db.executeQueryStrArray(stmt, "SELECT version FROM oz_system");

                if (list.size() > 0) {
                    version = (String) list.elementAt(0);
                }

                // no version or a version before 5.0
                if (StringUtil2.isEmpty(version)) {
                    updateLegacy = 1;
                } else if (StringUtil2.toInt(version.substring(0, 1)) < 5) {
                    updateLegacy = 1;
                } else {
                    if (Double.parseDouble(version.substring(0, 3)) < 5.1) {
                        update5_1_to_5_3 = 1; // 5.0x
                    }
					if (Double.parseDouble(version.substring(0, 3)) < 5.2) {
						update5_2_to_5_3 = 1; // 5.1x or older
					}
                }

                // The version row is rewritten only when some upgrade will run. The ALTERs below
                // depend on the flags set here.
                if (updateLegacy > 0 || update5_1_to_5_3 > 0 || update5_2_to_5_3 > 0) {
					db.executeUpdate(stmt, "UPDATE oz_system SET version = '5.3.0101 20191030 13:10'");
                }
            }

            // chkout_cmt is added only when oz_item already existed and the version was 5.0x. A
            // newly created table is assumed to have the column.
            if (!db.checkAndCreateTable(stmt, TableDefinitions.itemTableDef, tables)) {
                if (update5_1_to_5_3 > 0) {
                    String ddlstr = "ALTER TABLE oz_item ADD chkout_cmt VARCHAR(1000)";

                    if ("BuiltIn".equalsIgnoreCase(repositoryType)) {
                        ddlstr = "ALTER TABLE oz_item ADD COLUMN chkout_cmt VARCHAR(1000)";
                    }

                    db.executeUpdate(stmt, ddlstr);
                    cat.info("Success to oz_item table added 'chkout_cmt' column.");
                }
            }

            if (db.checkAndCreateTable(stmt, TableDefinitions.itemHistoryExTableDef, tables)) {
            }

            // Legacy data is copied only when the check reports that the old history table was not
            // newly created. The SELECT * depends on its columns lining up with the five listed
            // target columns. If the copy fails, the error is logged and setup continues.
            if (updateLegacy > 0) {
                // oz_item_history copy to oz_item_history_ex
                if (!db.checkAndCreateTable(stmt, TableDefinitions.itemHistoryTableDef, tables, false)) {
                    cat.info("Copying legacy history information. ");
                    try {
						String querystr = "INSERT INTO " + TableDefinitions.itemHistoryExTableDef[0] + " (id, version, chkin_user_name, chkin_time, chkin_folder) " + " SELECT * FROM "
								+ TableDefinitions.itemHistoryTableDef[0];

                        db.executeUpdate(stmt, querystr);
                        cat.info("Success to copy legacy history informations. ");
                    } catch (OZRepositoryException ex) {
                        cat.error("Failed to copy legacy history informations. ", ex);
                    }
                }
            }

            if (db.checkAndCreateTable(stmt, TableDefinitions.categoryTableDef, tables)) {
				// The root category row has id 0, parent -1 and path "/".
				String querystr = "INSERT INTO oz_category VALUES(0,-1,'/','/','base category', " + db.toDateType(new Date()) + "," + "1," + "-1," + "1," + "2 )";

                db.executeUpdate(stmt, querystr);
            }

            // A new table gets the root group. An existing table has a root group with an empty
            // name renamed to "/".
            if (db.checkAndCreateTable(stmt, TableDefinitions.groupTableDef, tables)) {
				String querystr = "  INSERT INTO oz_group VALUES(0,-1,'/','/', 'root group'," + db.toDateType(new Date()) + "," + "1," + "-1," + "1," + "4)";

                db.executeUpdate(stmt, querystr);
            } else {

                // ==========================================================
                // BUILT-IN RDB database version update
				db.executeUpdate(stmt, "update oz_group set name = '/' where full_path = '/' and name = ''");
                // ==========================================================
            }

            // A new user table means this is a first run, so accountInit is set and a dummy user
            // with id -1 is inserted.
            if (db.checkAndCreateTable(stmt, TableDefinitions.userTableDef, tables)) {
                _accessRDBGuest = true;
                accountInit = true; // OZVIEW First RUN. create dummyaccount
				String querystr = "INSERT INTO oz_user VALUES(-1,-1,'','','dummy user'," + db.toDateType(new Date()) + ", " + "1," + "'',"
						+ "0," + "0," + "'',"
						+ "0," + db.toDateType(new Date(0)) + "," + "'',"
						+ "-1)";

                db.executeUpdate(stmt, querystr);

                // guest 계정 (없을 때만 추가한다.
				querystr = "INSERT INTO oz_user VALUES(1048577,0,'guest','/guest','the anonymous account',"
						+ db.toDateType(new Date()) + "," + "1," + "'" + getCryptography().encrypt("guest") + "'," + "0," + "0," + "'',"
						+ "1," + db.toDateType(new Date(0)) + "," + "'',"
						+ "-1)";

                // 설정값을 계정으로 등록할것인지를 옵션화 한다.
                if (!isRDBGuestAccess())
                    db.executeUpdate(stmt, querystr);

				querystr = "  INSERT INTO oz_user VALUES(1048578,0,'everybody','/everybody','representative account of all users'," + db.toDateType(new Date()) + "," + "1," + "'"
						+ crypto.encrypt("everybody") + "'," + "0," + "0," + "'',"
						+ "1," + "''," + "-1)";

            } else {
                // Versions 5.1x and older get the allow_ip and admin_id columns. The account with
                // id 1048576 then gets admin_id 1048576.
                if (update5_2_to_5_3 > 0) {
                    // allowip, admin_id 컬럼을 추가한다.
                    String ddlstr = "ALTER TABLE oz_user ADD allow_ip VARCHAR(255)";
                    String ddlstr1 = "ALTER TABLE oz_user ADD admin_id INT";

                    if ("BuiltIn".equalsIgnoreCase(repositoryType)) {
                        ddlstr = "ALTER TABLE oz_user ADD COLUMN allow_ip VARCHAR(255)";
                        ddlstr1 = "ALTER TABLE oz_user ADD COLUMN admin_id INT";
                    }

                    db.executeUpdate(stmt, ddlstr);
                    db.executeUpdate(stmt, ddlstr1);

                    cat.info("Success to oz_user table added 'allowip,admin_id' column.");

					db.executeUpdate(stmt, "UPDATE oz_user SET admin_id = 1048576 where ID = 1048576");
                }

                long badminId = RdbUserManager.ADMIN_ID;
                String badmin = "admin";
                ResultSet resultSet = null;

                // The administrator is looked up by RdbUserManager.ADMIN_ID. If found, its stored
                // name replaces "admin" in OZCompatiblizer. If not found, accountInit is set so
                // that the administrator account gets initialised.
                resultSet = db.executeQuery(stmt, "select * from oz_user where ID = " + badminId);

                if (resultSet.next()) {
                    badmin = resultSet.getString("NAME");
                    OZCompatiblizer.updateUserID("admin", badmin);
                } else {
                    accountInit = true; // 관리자 계점이 없기 때문에 관리자 계정을 초기화 한다.
                }
                resultSet.close();
                resultSet = null;

                // If an account with id 1048577 already exists, guest access is switched off and a
                // warning is logged.
                if (_accessRDBGuest) {
                    // guest 계정 (있으면 추가 하지 않는다.
                    long bguestId = 1048577;

                    // guest
                    resultSet = db.executeQuery(stmt, "select * from oz_user where ID = " + bguestId);
                    if (resultSet.next()) {
                        cat.warn("Because the guest account already exists, REPOSITORY_RDB_BUILTIN_GUEST_ACCESS has been operating the property to false.");
                        _accessRDBGuest = false;
                    }
                    resultSet.close();
                }
            }

            // permTableDef is one shared array, so its name slot is overwritten before each call,
            // and the four tables share the rest of the definition.
            permTableDef[0] = "oz_perm_item";
            db.checkAndCreateTable(stmt, permTableDef, tables);


            permTableDef[0] = "oz_perm_category";
            db.checkAndCreateTable(stmt, permTableDef, tables);


            permTableDef[0] = "oz_perm_user";
            db.checkAndCreateTable(stmt, permTableDef, tables);


            permTableDef[0] = "oz_perm_group";
            db.checkAndCreateTable(stmt, permTableDef, tables);


            db.checkAndCreateTable(stmt, TableDefinitions.userHistoryTableDef, tables);


            ResourceManager.getInstance().getWebServiceManager();
            // The JWT and token tables are created only when the web console is enabled. A new
            // oz_jwt table is seeded with an encoded random UUID.
            if (OZWebServiceManager.getWebConsole()) {
                if (db.checkAndCreateTable(stmt, TableDefinitions.jwtTableDef, tables)){
                    String uuid = java.util.UUID.randomUUID().toString();
                    String sql = "INSERT INTO oz_jwt(public_key) VALUES('"+ Auth.encode(uuid) + "')";
                    db.executeUpdate(stmt, sql);
                }

                if (db.checkAndCreateTable(stmt, TableDefinitions.accessTokenTableDef, tables)){
                }

                if (db.checkAndCreateTable(stmt, TableDefinitions.refreshTokenTableDef, tables)){
                }
            }
        } catch (OZRepositoryException ex) {
            // Both catch blocks roll back and rethrow with code 10610004, prefixed with the alias.
            if (connection != null)
                connection.rollback();
            String msg = "fail to init repository tables '" + ALIAS + "':";
            cat.error(msg, ex);
            throw new OZRepositoryException(10610004, msg + ex.getMessage());
        } catch (Exception ex) {
            if (connection != null)
                connection.rollback();
            String msg = "fail to init repository tables '" + ALIAS + "':";
            cat.error(msg, ex);
            throw new OZRepositoryException(10610004, msg + ex.getMessage());
        } finally {
            // The statement is closed and the connection returned to db on every path, including
            // after an exception.
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException se) {
                }
                stmt = null;
            }
            db.freeConn(connection);
        }

        // This runs only when table setup succeeded. Each handler receives ROOT_PATH but uses the
        // hybrid path as its base directory, and file storage or the latest copy is switched on.
        RDBRepositoryCategory tempCatptr = new RDBRepositoryCategory(this, cat, ROOT_PATH, BUFFER);
        tempCatptr.setBasePath(getHybridPath());
        tempCatptr.setStoreFiles(true);
        setRepositoryCategory(tempCatptr);

        RDBRepositoryItem tempItemptr = new RDBRepositoryItem(this, cat, ROOT_PATH, BUFFER);
        tempItemptr.setBasePath(getHybridPath());
        tempItemptr.setStoreOnDisk(true);
        setRepositoryItem(tempItemptr);

        RDBItemHistory tempItemHisptr = new RDBItemHistory(this, cat, ROOT_PATH, BUFFER);
        tempItemHisptr.setLatestDir(getHybridPath());
        tempItemHisptr.setLatestCopy(true);
        setRepositoryItemHistory(tempItemHisptr);

        // 사용자,그룹,권한 함수를 설정한다.
        // 사용자 모듈 설정
        setRepositoryUser(new RdbUserManager(this, cat));

        // 그룹 모듈 설정
        setRepositoryGroup(new RDBRepositoryGroup(this, cat));

        // 권한 모듈 설정
        setRepositoryAuth(new RDBAuthAdapter(this, cat));

        // Multi login 설정
        setRepositoryMultiLoginUser(new MultiLoginUserHandler(this, cat));

        // External Login Manager
        setRepositoryExternalLogin(new RDBAccountManager(this, cat, externalLogin));
    }

    /**
     * Does nothing, so accountInit is decided only by openRepository.
     */
    @Override
    public void setAccountInitialize(boolean init) {
    }

    public String getHybridPath() {
        return hybridFilePath;
    }
}
