package oz.framework.repositoryex.adapter;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.server.TestHome;

/** BuiltinToRDBConvert copies a BUILTIN repository into PostgreSQL (RdbRepositoryTest's database), where an RDB store serves it */
public class BuiltinToRDBConvertTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void stop() {
		RepositoryJobs.stop();
	}

	@Test
	public void aBuiltinRepositoryIsCopiedIntoAnRdbOne() throws Exception {
		TestHome home = RepositoryJobs.home = new TestHome(folder.getRoot());
		RdbRepositoryTest.emptyDatabase();
		File settings = new File(home.dir, "config/repository.properties");
		Files.write(settings.toPath(), "REPOSITORY_TYPE=BUILTIN\n".getBytes());
		RepositoryJobs.start("secret");
		assertTrue(RepositoryJobs.http("createaccount=true&oz_id=admin&oz_pass1=secret", true).startsWith("200"));
		String id = RepositoryJobs.create("/", "c.ozr", "C1");
		Thread.sleep(1000); // HSQLDB writes its log within half a second
		home.server.destroy();
		home.server.waitFor();

		String[] convert = { "oz.framework.repositoryex.adapter.BuiltinToRDBConvert", new File(home.dir, "repository_files").getPath(),
				"org.postgresql.Driver", "jdbc:postgresql://127.0.0.1:5432/ozrepo", "oz", "oz", "TIMESTAMP" };
		String out = home.run(convert);
		assertTrue(out, out.contains("convert ok"));
		out = home.run(convert);
		assertTrue("a second copy is refused: " + out, out.contains("already") && !out.contains("convert ok"));

		Files.write(settings.toPath(), "REPOSITORY_TYPE=RDB\nREPOSITORY_DB_ALIAS=repo\n".getBytes());
		Files.write(new File(home.dir, "config/db.properties").toPath(), RdbRepositoryTest.POOL.getBytes());
		RepositoryJobs.start("secret");
		assertEquals("C1", RepositoryJobs.get(id));
	}
}
