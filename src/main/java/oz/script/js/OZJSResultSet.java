package oz.script.js;

import java.sql.ResultSet;

/**
 * A result set a script hands to a data set as the result of its bind event (3003): the set binds these
 * rows instead of its own.
 */
public class OZJSResultSet {

	private final ResultSet resultSet;

	public OZJSResultSet(ResultSet resultSet) {
		this.resultSet = resultSet;
	}

	public ResultSet getResultSet() {
		return resultSet;
	}
}
