package oz.framework.repositoryex.adapter;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.BeforeClass;

/**
 * The repository jobs on the RDB store: a PostgreSQL pool of db.properties. The database ozrepo of the user oz
 * (password oz) on 127.0.0.1:5432 is made by .ci/run; it is emptied first.
 */
public class RdbRepositoryTest extends RepositoryJobs {

	static final String POOL = "repo.vendor=postgresql\nrepo.serverAddress=127.0.0.1\nrepo.portNo=5432\nrepo.sid=ozrepo\nrepo.user=oz\nrepo.password=oz\n";

	/** drops every table of the database ozrepo */
	static void emptyDatabase() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/ozrepo", "oz", "oz")) {
			c.createStatement().execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		emptyDatabase();
		makeHome("REPOSITORY_TYPE=RDB\nREPOSITORY_DB_ALIAS=repo\nREPOSITORY_ACCESS_BY_HTTP_GET=true\n");
		Files.write(new File(home.dir, "config/db.properties").toPath(), POOL.getBytes());
		start("secret");
		String page = http("createaccount=true&oz_id=admin&oz_pass1=secret", true);
		assertTrue(page, page.startsWith("200"));
	}

	String type() {
		return "RDB";
	}

	String password() {
		return "secret";
	}
}
