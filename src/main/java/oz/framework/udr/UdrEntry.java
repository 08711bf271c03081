package oz.framework.udr;

public class UdrEntry {
	/**
	 * 항목 이름 : 설정 키의 구분자
	 */
	private String name = "";

	/**
	 * 기능의 사용유무 : {true/false}
	 */
	private boolean active = false;
	
	/**
	 * 로딩할 Class Name
	 */
	private String className = "";
	
	/**
	 * 사용할 DB Alias명
	 */
	private String dbAliasName = "";

	/**
	 * 해당 Entry에서 사용할 속성
	 */
	private String props = "";

	public UdrEntry(String name) {
		this.name = name;
	}

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getDbAliasName() {
		return dbAliasName;
	}

	public void setDbAliasName(String dbAliasName) {
		this.dbAliasName = dbAliasName;
	}

	public String getProps() {
		return props;
	}

	public void setProps(String props) {
		this.props = props;
	}
	
}
