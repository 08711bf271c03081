package oz.framework.repositoryex.adapter;

import java.io.File;

import org.junit.BeforeClass;

import oz.framework.repositoryex.adapter.local.OZLocalRepositoryAdapter;

/** The repository jobs on the local store (NONE) with history backups */
public class NoneRepositoryTest extends RepositoryJobs {

	@BeforeClass
	public static void startServer() throws Exception {
		makeHome("REPOSITORY_TYPE=NONE\nREPOSITORY_NONE_BACKUP=true\nREPOSITORY_ACCESS_BY_HTTP_GET=true\n");
		OZLocalRepositoryAdapter.PASS_FILE = new File(home.dir, "conf/repository.pass").getPath();
		OZLocalRepositoryAdapter.savePassword("admin", new Cryptography().encrypt("secret"));
		start("secret");
	}

	String type() {
		return "NONE";
	}

	String password() {
		return "secret";
	}

	boolean rdb() {
		return false;
	}
}
