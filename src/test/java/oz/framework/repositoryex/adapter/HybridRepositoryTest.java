package oz.framework.repositoryex.adapter;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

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

	String type() {
		return "HYBRID";
	}

	String password() {
		return "secret";
	}
}
