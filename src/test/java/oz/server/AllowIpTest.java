package oz.server;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.framework.cp.OZCPException;
import oz.framework.cp.client.TestClient;
import oz.framework.cp.message.repositoryex.OZRepositoryRequestGroup;
import oz.framework.cp.message.repositoryex.OZRepositoryRequestUser;
import oz.framework.cp.message.repositoryex.OZRepositoryResponseGroup;
import oz.framework.cp.message.repositoryex.OZRepositoryResponseUser;

/**
 * The allow-IP of a user of the BUILTIN store, which MessageHandler.createSession checks outside the bare modes only:
 * the servlet is run behind its licence check in Jetty as WebServiceTest runs it, the protocol posted to it over HTTP.
 */
public class AllowIpTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	@AfterClass
	public static void stop() throws Exception {
		WebServiceTest.stop();
	}

	/** asks as the user whether the user is an administrator */
	static boolean isAdmin(String url, String name, String password) throws OZCPException {
		OZRepositoryRequestUser request = new OZRepositoryRequestUser();
		request.setType(256);
		request.setuID(name);
		OZRepositoryResponseUser response = new OZRepositoryResponseUser();
		new TestClient(url, name, password).send(request, response);
		return response.isSuccessable();
	}

	static void addUser(TestClient admin, String name, String allowIp) throws OZCPException {
		OZRepositoryRequestGroup group = new OZRepositoryRequestGroup();
		group.setType(16);
		group.setuName(name);
		group.setPwd("pass1");
		group.setgID("/");
		group.setDesc("");
		admin.send(group, new OZRepositoryResponseGroup());
		OZRepositoryRequestUser user = new OZRepositoryRequestUser();
		user.setType(1280);
		user.setuID(name);
		user.setAllowip(allowIp);
		OZRepositoryResponseUser set = new OZRepositoryResponseUser();
		admin.send(user, set);
		assertTrue(set.isSuccessable());
	}

	@Test
	public void aUserIsServedOnlyFromAnAddressOfItsAllowIp() throws Exception {
		TestHome home = new TestHome(folder.getRoot());
		WebServiceTest.write(home, "conf/repository.properties", "REPOSITORY_TYPE=BUILTIN\n");
		WebServiceTest.write(home, "config/db.properties", ""); // its file database lies in the working directory
		WebServiceTest.startBehindTheCheck(home);
		String url = WebServiceTest.url;
		WebServiceTest.text(WebServiceTest.post("", "application/x-www-form-urlencoded", "createaccount=true&oz_id=admin&oz_pass1=secret"));

		TestClient admin = new TestClient(url, "admin", "secret");
		assertTrue("the administrator, who has no allow-IP, is served", isAdmin(url, "admin", "secret"));
		addUser(admin, "near", "10.0.0.1;127.0.0.1-127.0.0.9");
		addUser(admin, "far", "10.0.0.1");
		assertFalse("served: not an administrator", isAdmin(url, "near", "pass1"));
		try {
			isAdmin(url, "far", "pass1");
			fail("refused");
		} catch (OZCPException e) {
			assertEquals(10605014, e.getErrorCode());
			assertEquals("IP does not allowed.", e.getMessage());
		}
	}
}
