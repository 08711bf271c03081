package oz.framework.repositoryex.adapter;

import static org.junit.Assert.*;

import org.junit.BeforeClass;

/** The repository jobs on the built-in HSQLDB file store (BUILTIN) */
public class BuiltinRepositoryTest extends RepositoryJobs {

	@BeforeClass
	public static void startServer() throws Exception {
		makeHome("REPOSITORY_TYPE=BUILTIN\nREPOSITORY_ACCESS_BY_HTTP_GET=true\n");
		start("secret");
		String page = http("createaccount=true&oz_id=admin&oz_pass1=secret", true);
		assertTrue(page, page.startsWith("200"));
	}

	String type() {
		return "BUILTIN";
	}

	String password() {
		return "secret";
	}
}
