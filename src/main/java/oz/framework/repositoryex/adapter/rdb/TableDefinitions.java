package oz.framework.repositoryex.adapter.rdb;

/**
 * 저장소 테이블 정의: { 테이블 이름, 컬럼, 타입, 컬럼, 타입, ... }.
 * 컬럼 순서는 INSERT ... VALUES(...) 의 값 순서와 같아야 한다.
 * 타입은 OZRDBUtil.convFieldType 을 거친다 (dbconfig.xml 의 FIELDTYPE 변환).
 * 시각은 TIMESTAMP 컬럼에 둔다: HSQLDB 와 PostgreSQL 의 DATE 는 시각을 버리고, PostgreSQL 에는 DATETIME 이 없다.
 */
public interface TableDefinitions {

	public static final String[] systemTableDef = {
		"oz_system",
		"version", "VARCHAR(255)"
	};

	public static final String[] itemTableDef = {
		"oz_item",
		"id", "INT",
		"p_id", "INT",
		"name", "VARCHAR(255)",
		"full_path", "VARCHAR(700)",
		"description", "VARCHAR(2000)",
		"update_time", "TIMESTAMP",
		"org", "INT",
		"u_id", "INT",
		"item_type", "INT",
		"is_chked_out", "INT",
		"chkout_folder", "VARCHAR(1000)",
		"chkout_uid", "INT",
		"version", "INT",
		"chkout_cmt", "VARCHAR(1000)"
	};

	public static final String[] itemHistoryExTableDef = {
		"oz_item_history_ex",
		"id", "INT",
		"version", "INT",
		"chkin_user_name", "VARCHAR(255)",
		"chkin_time", "TIMESTAMP",
		"chkin_folder", "VARCHAR(1000)",
		"chkin_cmt", "VARCHAR(1000)",
		"reserved", "VARCHAR(255)"
	};

	/** the history table of repositories before 5.0; only read to copy into oz_item_history_ex */
	public static final String[] itemHistoryTableDef = {
		"oz_item_history",
		"id", "INT",
		"version", "INT",
		"chkin_user_name", "VARCHAR(255)",
		"chkin_time", "TIMESTAMP",
		"chkin_folder", "VARCHAR(1000)"
	};

	/** a nested set: lft, rgt */
	public static final String[] categoryTableDef = {
		"oz_category",
		"id", "INT",
		"p_id", "INT",
		"name", "VARCHAR(255)",
		"full_path", "VARCHAR(700)",
		"description", "VARCHAR(2000)",
		"update_time", "TIMESTAMP",
		"org", "INT",
		"u_id", "INT",
		"lft", "INT",
		"rgt", "INT"
	};

	/** a nested set: lft, rgt */
	public static final String[] groupTableDef = {
		"oz_group",
		"id", "INT",
		"p_id", "INT",
		"name", "VARCHAR(255)",
		"full_path", "VARCHAR(700)",
		"description", "VARCHAR(2000)",
		"update_time", "TIMESTAMP",
		"org", "INT",
		"u_id", "INT",
		"lft", "INT",
		"rgt", "INT"
	};

	/** the group table, as OZRDBUtil.addObjectAdmin takes it */
	public static final String[] GROUP_TABLE = groupTableDef;

	public static final String[] userTableDef = {
		"oz_user",
		"id", "INT",
		"p_id", "INT",
		"name", "VARCHAR(255)",
		"full_path", "VARCHAR(700)",
		"description", "VARCHAR(2000)",
		"update_time", "TIMESTAMP",
		"org", "INT",
		"passwd", "VARCHAR(255)",
		"user_session", "INT",
		"is_logged_in", "INT",
		"login_ip", "VARCHAR(255)",
		"login_enabled", "INT",
		"last_login_time", "TIMESTAMP",
		"allow_ip", "VARCHAR(255)",
		"admin_id", "INT"
	};

	/** one definition for oz_perm_item, oz_perm_category, oz_perm_user and oz_perm_group: element 0 is set before use */
	public static final String[] permTableDef = {
		"oz_perm_item",
		"executer_id", "INT",
		"object_id", "INT",
		"mask1", "INT",
		"mask2", "INT",
		"mask3", "INT",
		"mask4", "INT",
		"mask5", "INT"
	};

	public static final String[] userHistoryTableDef = {
		"oz_user_history",
		"create_date", "TIMESTAMP",
		"task_category", "INT",
		"task_content", "VARCHAR(4000)",
		"ip", "VARCHAR(1000)",
		"user_id", "VARCHAR(255)"
	};

	public static final String[] jwtTableDef = {
		"oz_jwt",
		"public_key", "VARCHAR(255)"
	};

	public static final String[] refreshTokenTableDef = {
		"oz_refresh_token",
		"token_id", "VARCHAR(1000)",
		"user_id", "VARCHAR(255)",
		"client_id", "VARCHAR(255)",
		"expires", "TIMESTAMP",
		"create_date", "TIMESTAMP"
	};

	public static final String[] accessTokenTableDef = {
		"oz_access_token",
		"token_id", "VARCHAR(2000)",
		"user_id", "VARCHAR(255)",
		"client_id", "VARCHAR(255)",
		"redirect_uri", "VARCHAR(1000)",
		"expires", "TIMESTAMP",
		"refresh_token", "VARCHAR(1000)",
		"create_date", "TIMESTAMP"
	};
}
