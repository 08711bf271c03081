package oz.framework.repositoryex.adapter;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

/** The repository jobs on the HYBRID store: an RDB pool of db.properties (HSQLDB here) and readable copies of the items */
public class HybridRepositoryTest extends RepositoryJobs {

	@BeforeClass
	public static void startServer() throws Exception {
		makeHome("REPOSITORY_TYPE=HYBRID\nREPOSITORY_DB_ALIAS=repo\nREPOSITORY_ACCESS_BY_HTTP_GET=true\n"
				+ "REPOSITORY_HYBRID_FILE_PATH=%OZ_HOME%/hybrid/\n");
		Files.write(new File(home.dir, "config/db.properties").toPath(), "repo.vendor=hsqldb\nrepo.database=file:repodb/db\nrepo.user=SA\nrepo.password=\n".getBytes());
		start("secret");
		String page = http("createaccount=true&oz_id=admin&oz_pass1=secret", true);
		assertTrue(page, page.startsWith("200"));
	}

	@Test
	public void itemsHaveReadableCopies() throws Exception {
		create("/", "copy.ozr", "C1");
		assertEquals("C1", new String(Files.readAllBytes(new File(home.dir, "hybrid/copy.ozr").toPath())));
	}

	/** a store of an older version is brought to the current one once, so the next start opens it too */
	@Test
	public void anOlderStoreIsUpgradedOnce() throws Exception {
		restart("ALTER TABLE oz_user DROP COLUMN allow_ip", "ALTER TABLE oz_user DROP COLUMN admin_id", "UPDATE oz_system SET version = '5.1.0000'");
		restart();
		create("/", "upgraded.ozr", "U1");
		assertEquals("U1", get("/upgraded.ozr"));
	}

	/** stops the server, runs the statements on its store and starts it again */
	static void restart(String... statements) throws Exception {
		home.stop();
		Thread.sleep(500);
		new File(home.dir, "repodb/db.lck").delete();
		try (Connection c = DriverManager.getConnection("jdbc:hsqldb:file:" + new File(home.dir, "repodb/db").getPath() + ";hsqldb.lock_file=false", "SA", "")) {
			Statement s = c.createStatement();
			for (String statement : statements) s.execute(statement);
			s.execute("SHUTDOWN");
		}
		start("secret");
	}

	String type() {
		return "HYBRID";
	}

	String password() {
		return "secret";
	}
}
