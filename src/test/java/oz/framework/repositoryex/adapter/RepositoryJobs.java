package oz.framework.repositoryex.adapter;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oz.framework.cp.OZCPException;
import oz.framework.cp.client.TestClient;
import oz.framework.cp.message.FrameworkRequestRepositoryCM;
import oz.framework.cp.message.FrameworkResponseRepository;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.cp.message.repository.OZRepositoryRequestCategoryListCM;
import oz.framework.cp.message.repository.OZRepositoryRequestDistributionCM;
import oz.framework.cp.message.repository.OZRepositoryResponseCategoryList;
import oz.framework.cp.message.repository.OZRepositoryResponseDistribution;
import oz.framework.cp.message.repository.OZRepositoryRequestGroupAdminCM;
import oz.framework.cp.message.repository.OZRepositoryRequestGroupCM;
import oz.framework.cp.message.repository.OZRepositoryResponseGroupAdmin;
import oz.framework.cp.message.repository.OZRepositoryRequestGroupListCM;
import oz.framework.cp.message.repository.OZRepositoryResponseGroupList;
import oz.framework.cp.message.repositoryex.OZRepositoryRequestGroup;
import oz.framework.cp.message.repositoryex.OZRepositoryRequestMultiLoginUser;
import oz.framework.cp.message.repositoryex.OZRepositoryRequestUser;
import oz.framework.cp.message.repositoryex.OZRepositoryResponseGroup;
import oz.framework.cp.message.repositoryex.OZRepositoryResponseMultiLoginUser;
import oz.framework.cp.message.repositoryex.OZRepositoryResponseUser;
import oz.framework.cp.message.repositoryex.OZRepositoryRequestItem;
import oz.framework.cp.message.repositoryex.OZRepositoryRequestItemHistory;
import oz.framework.cp.message.repositoryex.OZRepositoryResponseItem;
import oz.framework.cp.message.repositoryex.OZRepositoryResponseItemHistory;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.framework.repositoryex.info.IOZHistoryInfoList;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.server.TestHome;
import oz.util.SortProperties;
import webconsole.ConsoleClient;

/**
 * The repository jobs, run by each store's test class (NoneRepositoryTest, BuiltinRepositoryTest...)
 * against one bare HTTP server whose config/repository.properties selects the store.
 */
public abstract class RepositoryJobs {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	static TestHome home;
	static String url;
	static TestClient admin;

	/** an OZ home whose config/repository.properties holds these lines */
	static void makeHome(String repositoryProperties) throws Exception {
		home = new TestHome(folder.getRoot());
		Files.write(new File(home.dir, "config/repository.properties").toPath(), (repositoryProperties + "REPOSITORY_DISTRIBUTE_PATH=dist\n").getBytes("UTF-8"));
		// a product key (ozproductkey.xml beside the licence file) gives the key of item encryption; KEY is the SHA-1 of the other attributes
		new File(home.dir, "license").mkdir();
		byte[] key = MessageDigest.getInstance("SHA-1").digest("T1".getBytes());
		Files.write(new File(home.dir, "license/ozproductkey.xml").toPath(), ("<OZ-PRODUCT><OZ-PRODUCT-KEY COMPANY-CODE=\"T1\" KEY=\""
				+ String.format("%040X", new BigInteger(1, key)) + "\"/></OZ-PRODUCT>").getBytes());
		Files.write(new File(home.dir, "config/ozservice.properties").toPath(), "enable_webconsole=true\n".getBytes()); // permissions are set there
	}

	/** starts the bare HTTP server in the home, with a client of the administrator */
	static void start(String password) throws Exception {
		url = "http://127.0.0.1:" + home.startBare("-DoBareHttpServer") + "/";
		admin = new TestClient(url, "admin", password);
	}

	@AfterClass
	public static void stop() {
		home.stop();
	}

	/** an HTTP GET (or POST) of the server's page with the query; returns the status and the body */
	static String http(String query, boolean post) throws Exception {
		HttpURLConnection page = (HttpURLConnection) new URL(url + (post ? "" : "?" + query)).openConnection();
		if (post) {
			page.setDoOutput(true);
			page.getOutputStream().write(query.getBytes("UTF-8"));
		}
		InputStream in = page.getResponseCode() < 400 ? page.getInputStream() : page.getErrorStream();
		return page.getResponseCode() + " " + new String(in.readAllBytes(), "UTF-8");
	}

	static <T extends OZCPResponseAbstract> T send(TestClient client, OZCPRequestAbstract request, int type, T response) throws OZCPException {
		request.setType(type);
		client.send(request, response);
		return response;
	}

	static OZRepositoryResponseItem item(int type, Consumer<OZRepositoryRequestItem> set) throws OZCPException {
		OZRepositoryRequestItem request = new OZRepositoryRequestItem();
		set.accept(request);
		return send(admin, request, type, new OZRepositoryResponseItem());
	}

	static OZRepositoryResponseItemHistory history(int type, Consumer<OZRepositoryRequestItemHistory> set) throws OZCPException {
		OZRepositoryRequestItemHistory request = new OZRepositoryRequestItemHistory();
		set.accept(request);
		return send(admin, request, type, new OZRepositoryResponseItemHistory());
	}

	static InputStream[] bodies(String... texts) {
		InputStream[] streams = new InputStream[texts.length];
		for (int i = 0; i < texts.length; i++) streams[i] = new ByteArrayInputStream(texts[i].getBytes());
		return streams;
	}

	/** creates an item with the body in the category; returns its id */
	static String create(String category, String name, String body) throws Exception {
		OZRepositoryResponseItem created = item(1, r -> {
			r.setiNames(new String[] { name });
			r.setiDescs(new String[] { "desc of " + name });
			r.setcIDs(new String[] { category });
			r.setCompress(new boolean[] { true });
			r.setItemStreams(bodies(body));
			r.setiComment("first");
		});
		assertEquals(created.getErrorMsg()[0], 0, created.getErrorCode()[0]);
		return created.getItemIDs()[0];
	}

	static String get(String id) throws Exception {
		OZRepositoryResponseItem got = item(128, r -> {
			r.setiIDs(new String[] { id });
			r.setCompress(new boolean[] { false });
			r.setObjStreams(new boolean[] { false });
		});
		return new String(got.getItemStreams()[0].readAllBytes(), "UTF-8");
	}

	@Test
	public void loginNeedsTheRightPassword() throws Exception {
		try {
			send(new TestClient(url, "admin", "wrong"), new OZRepositoryRequestItem(), 32, new OZRepositoryResponseItem());
			fail("a wrong password");
		} catch (OZCPException e) {
			assertEquals(10605014, e.getErrorCode());
		}
	}

	@Test
	public void itemsAreCreatedReadRenamedAndDeleted() throws Exception {
		String id = create("/", "a.ozr", "BODY1");
		assertEquals("/a.ozr", id);
		assertEquals("BODY1", get(id));
		assertTrue(item(32, r -> r.setiID("/a.ozr")).isExists());
		item(16, r -> { r.setiID("/a.ozr"); r.setiDesc("new desc"); });
		assertEquals("new desc", item(64, r -> r.setiID("/a.ozr")).getItemInfoImpl().getDesc());

		assertEquals("/b.ozr", item(2, r -> { r.setiID("/a.ozr"); r.setiName("b.ozr"); r.setiComment("renamed"); }).getItemID());
		assertFalse(item(32, r -> r.setiID("/a.ozr")).isExists());
		assertEquals("BODY1", get("/b.ozr"));

		assertTrue(item(4, r -> { r.setiIDs(new String[] { "/b.ozr" }); r.setDestorys(new boolean[] { false }); r.setiComment("gone"); }).getSuccessables()[0]);
		assertFalse(item(32, r -> r.setiID("/b.ozr")).isExists());
	}

	/** checks the item out and in again with the body as a new version */
	static void checkIn(String id, String body) throws Exception {
		OZRepositoryResponseItem out = item(512, r -> {
			r.setiIDs(new String[] { id });
			r.setLocalChekcOutFolders(new String[] { "/tmp" });
			r.setLocalFiletimes(new long[] { 0 });
			r.setCompress(new boolean[] { false });
			r.setCheckOutCmts(new String[] { "editing" });
		});
		assertNotNull(out.getItemStreams()[0]);
		OZRepositoryResponseItem in = item(1024, r -> {
			r.setiIDs(new String[] { id });
			r.setCompress(new boolean[] { true });
			r.setItemStreams(bodies(body));
			r.setKeepCheckOut(new boolean[] { false });
			r.setiComment("check-in " + body);
		});
		assertTrue(in.getSuccessables()[0]);
	}

	@Test
	public void checkInMakesANewVersionInTheHistory() throws Exception {
		String id = create("/", "h.ozr", "V1");
		long afterV1 = System.currentTimeMillis();
		Thread.sleep(1100); // the stores keep check-in times in seconds
		checkIn(id, "V2");
		checkIn(id, "V3");
		assertEquals("V3", get(id));
		if (rdb()) assertEquals("V1", new String(history(32, r -> { r.setiID(id); r.setDateTime(afterV1); r.setCompress(false); r.setObjStream(false); }).getItemStream().readAllBytes()));

		int[] versions = versions(id);
		assertEquals(3, versions.length);
		assertEquals("check-in times keep the time of day", afterV1, history(4, r -> r.setiID(id)).getHistoryInfoList().getHistoryInfo(0).getHistoryCheckInTime(), 60000);
		assertEquals("V1", new String(history(2, r -> { r.setiID(id); r.setItemVersion(versions[0]); r.setCompress(false); }).getItemStream().readAllBytes()));
		assertTrue(history(128, r -> { r.setiID(id); r.setItemVersion(versions[0]); r.setiComment("noted"); }).isSuccessable());
		assertTrue(comments(id).contains("noted"));

		assertTrue(history(16, r -> { r.setiID(id); r.setItemVersion(versions[1]); }).isSuccessable());
		assertEquals(2, versions(id).length);
		assertTrue(history(1, r -> { r.setiID(id); r.setItemVersion(versions[0]); r.setiComment("back"); }).isSuccessable());
		assertEquals("V1", get(id));
	}

	static int[] versions(String id) throws Exception {
		IOZHistoryInfoList list = history(4, r -> r.setiID(id)).getHistoryInfoList();
		int[] versions = new int[list.getSize()];
		for (int i = 0; i < versions.length; i++) versions[i] = list.getHistoryInfo(i).getHistoryItemVersion();
		Arrays.sort(versions);
		return versions;
	}

	static String comments(String id) throws Exception {
		IOZHistoryInfoList list = history(4, r -> r.setiID(id)).getHistoryInfoList();
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < list.getSize(); i++) all.append(list.getHistoryInfo(i).getHistoryCheckInComment()).append(';');
		return all.toString();
	}

	/** a type-256 get of the zipped item as of the time given (0: the latest) */
	static OZRepositoryResponseItem getZipped(String id, long asOf) throws Exception {
		return item(256, r -> {
			r.setiIDs(new String[] { id });
			r.setModifiedTimes(new long[] { 0 });
			r.setCompress(new boolean[] { true });
			r.setObjStreams(new boolean[] { false });
			r.setDateTime(asOf);
		});
	}

	static String unzip(InputStream zipped) throws Exception {
		ZipInputStream zip = new ZipInputStream(zipped);
		zip.getNextEntry();
		return new String(zip.readAllBytes());
	}

	/** the bare modes rebuild the manager's cached zip of the item on each get (OZServer.isBareStandAlone) */
	@Test
	public void itemsAreGotZippedAsOfADateAndDistributed() throws Exception {
		String id = create("/", "c.ozr", "C1");
		long afterC1 = System.currentTimeMillis();
		Thread.sleep(1100);
		checkIn(id, "C2");
		OZRepositoryResponseItem latest = getZipped(id, 0);
		assertEquals("C2", unzip(latest.getItemStreams()[0]));
		assertEquals(item(64, r -> r.setiID(id)).getItemInfoImpl().getUpdateTime() / 1000 * 1000, latest.getModifiedTimes()[0]);
		assertEquals("C1", unzip(getZipped(id, afterC1).getItemStreams()[0]));
		assertEquals("C2", unzip(getZipped(id, 0).getItemStreams()[0]));

		assertTrue(item(131072, r -> { r.setcIDs(new String[0]); r.setiIDs(new String[] { id }); }).isSuccessable());
		assertEquals("C2", new String(Files.readAllBytes(new File(home.dir, "dist/c.ozr").toPath())));
	}

	@Test
	public void historyTimesOrderTheListByDate() throws Exception {
		String id = create("/", "t.ozr", "T1");
		if (!rdb()) {
			try {
				history(256, r -> r.setiID(id));
				fail("the local store keeps no history times");
			} catch (OZCPException e) {
				assertEquals(10611001, e.getErrorCode());
			}
			return;
		}
		checkIn(id, "T2");
		int[] versions = versions(id);
		long later = System.currentTimeMillis() / 1000 * 1000 + 86400000L;
		assertTrue(history(64, r -> { r.setiID(id); r.setItemVersion(versions[0]); r.setDateTime(later); }).isSuccessable());
		IOZHistoryInfoList byDate = history(256, r -> r.setiID(id)).getHistoryInfoList();
		assertEquals(versions[0], byDate.getHistoryInfo(0).getHistoryItemVersion());
		assertEquals(later, byDate.getHistoryInfo(0).getHistoryCheckInTime());
		assertEquals(versions[1], byDate.getHistoryInfo(1).getHistoryItemVersion());
	}

	@Test
	public void checkOutIsUndone() throws Exception {
		assumeTrue("the local store does not lock items", rdb());
		String id = create("/", "u.ozr", "U1");
		item(512, r -> {
			r.setiIDs(new String[] { id });
			r.setLocalChekcOutFolders(new String[] { "/tmp" });
			r.setLocalFiletimes(new long[] { 0 });
			r.setCompress(new boolean[] { false });
			r.setCheckOutCmts(new String[] { "" });
		});
		assertTrue(item(64, r -> r.setiID(id)).getItemInfoImpl().isCheckOut());
		assertTrue(item(4096, r -> r.setiIDs(new String[] { id })).getSuccessables()[0]);
		assertEquals(0, item(2048, r -> { r.setiIDs(new String[] { id }); r.setReplaces(new boolean[] { false }); r.setCompress(new boolean[] { false }); }).getErrorCode()[0]);
		assertFalse(item(64, r -> r.setiID(id)).getItemInfoImpl().isCheckOut());
	}

	@Test
	public void itemsOfACategoryAndTheLegacyListsAndDistribution() throws Exception {
		String id = create("/", "l.ozr", "L1");
		if (rdb()) {
				IOZItemInfoList items = item(65536, r -> { r.setcID("/"); r.setRecursive(true); }).getItemInfoList();
			boolean listed = false;
			for (int i = 0; i < items.getSize(); i++) listed |= id.equals(items.getItemInfo(i).getItemID());
			assertTrue(listed);
		}

		OZRepositoryRequestCategoryListCM categories = new OZRepositoryRequestCategoryListCM();
		categories.setCategoryId(0);
		assertEquals("0", send(admin, categories, 171, new OZRepositoryResponseCategoryList()).getCategoryInfo().getCategoryID());
		assertTrue(send(admin, categories, 132, new OZRepositoryResponseCategoryList()).getCategoryInfoList().getSize() >= 1);

		OZRepositoryRequestDistributionCM distribution = new OZRepositoryRequestDistributionCM();
		distribution.setItemIDs(new String[] { id });
		ZipInputStream zip = new ZipInputStream(send(admin, distribution, 408, new OZRepositoryResponseDistribution()).getInputStream());
		ZipEntry entry = zip.getNextEntry();
		assertTrue(entry.getName(), entry.getName().endsWith("l.ozr"));
		assertEquals("L1", new String(zip.readAllBytes()));
	}

	@Test
	public void settingsAreReadSavedAndReloaded() throws Exception {
		FrameworkRequestRepositoryCM request = new FrameworkRequestRepositoryCM();
		SortProperties properties = send(admin, request, 700, new FrameworkResponseRepository()).getProperty();
		assertEquals(type(), properties.getProperty("REPOSITORY_TYPE"));
		assertNotEquals(0, send(admin, request, 704, new FrameworkResponseRepository()).getAvailableSearchOptions());
		int typeNumber = send(admin, request, 703, new FrameworkResponseRepository()).getRepositoryType();

		String id = create("/", "g.ozr", "G1");
		assertEquals("200 G1", http("type=access_repository_item&item=" + id + "&user=admin&password=" + password(), false));

		properties.setProperty("REPOSITORY_ACCESS_BY_HTTP_GET", "false");
		request.setProperty(properties);
		send(admin, request, 701, new FrameworkResponseRepository());
		send(admin, request, 702, new FrameworkResponseRepository());
		assertTrue(http("type=access_repository_item&item=" + id, false).startsWith("400"));
		assertEquals(typeNumber, send(admin, request, 703, new FrameworkResponseRepository()).getRepositoryType());

		properties.setProperty("REPOSITORY_ACCESS_BY_HTTP_GET", "true");
		send(admin, request, 701, new FrameworkResponseRepository());
		send(admin, request, 702, new FrameworkResponseRepository());
		assertEquals("G1", get(id));
	}

	@Test
	public void itemsAreEncryptedAndDecrypted() throws Exception {
		String plain = "<?xml version=\"1.0\"?><form/>";
		String id = create("/", "e.ozf", plain);
		FrameworkRequestRepositoryCM request = new FrameworkRequestRepositoryCM();
		request.setItemIDs(new String[] { id });
		assertEquals(0, send(admin, request, 706, new FrameworkResponseRepository()).getCryptLog().size());
		assertFalse(get(id).contains("<form/>"));
		assertEquals(0, send(admin, request, 708, new FrameworkResponseRepository()).getCryptLog().size());
		assertTrue(get(id).endsWith(plain));
	}

	static <T extends OZCPResponseAbstract> T group(int type, Consumer<OZRepositoryRequestGroup> set, T response) throws OZCPException {
		OZRepositoryRequestGroup request = new OZRepositoryRequestGroup();
		set.accept(request);
		return send(admin, request, type, response);
	}

	static OZRepositoryResponseUser user(int type, Consumer<OZRepositoryRequestUser> set) throws OZCPException {
		OZRepositoryRequestUser request = new OZRepositoryRequestUser();
		set.accept(request);
		return send(admin, request, type, new OZRepositoryResponseUser());
	}

	@Test
	public void groupsUsersAndTheirLogIn() throws Exception {
		assumeTrue("the local store has the administrator only", rdb());
		String g = group(1, r -> { r.setgName("team"); r.setpgID("/"); r.setDesc(""); }, new OZRepositoryResponseGroup()).getGroupID();
		assertEquals("/team", g);
		assertEquals("u1", group(16, r -> { r.setuName("u1"); r.setPwd("pass1"); r.setgID(g); r.setDesc(""); }, new OZRepositoryResponseGroup()).getUserID());
		assertTrue(user(64, r -> { r.setuID("u1"); r.setPwd("pass1"); }).isSuccessable());
		assertFalse(user(64, r -> { r.setuID("u1"); r.setPwd("wrong"); }).isSuccessable());
		TestClient u1 = new TestClient(url, "u1", "pass1");
		send(u1, new OZRepositoryRequestUser(), 256, new OZRepositoryResponseUser());

		assertTrue(group(2048, r -> { r.setuID("u1"); r.setgID(g); }, new OZRepositoryResponseGroup()).isSuccessable());
		assertTrue(group(8192, r -> { r.setuID("u1"); r.setgID(g); }, new OZRepositoryResponseGroup()).isGroupable());
		assertEquals("/crew", group(2, r -> { r.setgID(g); r.setgName("crew"); }, new OZRepositoryResponseGroup()).getGroupID());
		assertEquals(1, group(64, r -> r.setgID("/crew"), new OZRepositoryResponseGroup()).getUserInfoList().getSize());

		OZRepositoryRequestGroupCM legacy = new OZRepositoryRequestGroupCM();
		legacy.setGroupName("/crew");
		int number = send(admin, legacy, 406, new oz.framework.cp.message.repository.OZRepositoryResponseGroup()).getGroupId();
		IOZGroupInfoList groups = send(admin, new OZRepositoryRequestGroupListCM(), 311, new OZRepositoryResponseGroupList()).getGroupInfoList();
		assertEquals(1, groups.getSize());
		assertEquals("crew", groups.getGroupInfo(0).getGroupName());
		assertEquals(String.valueOf(number), groups.getGroupInfo(0).getGroupID());
		OZRepositoryRequestGroupAdminCM groupAdmin = new OZRepositoryRequestGroupAdminCM();
		groupAdmin.setUserId(1048576); // the legacy number of admin
		group(1, r -> { r.setgName("boss"); r.setpgID("/"); r.setDesc(""); }, new OZRepositoryResponseGroup());
		legacy.setGroupName("/boss");
		groupAdmin.setGroupId(send(admin, legacy, 406, new oz.framework.cp.message.repository.OZRepositoryResponseGroup()).getGroupId());
		assertFalse(send(admin, groupAdmin, 116, new OZRepositoryResponseGroupAdmin()).isCheckAdmin());
		send(admin, groupAdmin, 115, new OZRepositoryResponseGroupAdmin());
		assertTrue(send(admin, groupAdmin, 116, new OZRepositoryResponseGroupAdmin()).isCheckAdmin());

		OZRepositoryRequestMultiLoginUser login = new OZRepositoryRequestMultiLoginUser();
		login.setuID("u1");
		send(admin, login, 1, new OZRepositoryResponseMultiLoginUser());
		assertFalse(send(admin, login, 4, new OZRepositoryResponseMultiLoginUser()).isLoginable());
		assertRefused(u1);
		send(admin, login, 2, new OZRepositoryResponseMultiLoginUser());
		send(u1, new OZRepositoryRequestUser(), 256, new OZRepositoryResponseUser());

		assertTrue(user(4, r -> { r.setuID("u1"); r.setOldPwd("pass1"); r.setNewPwd("pass2"); }).isSuccessable());
		assertRefused(u1);
		TestClient u1New = new TestClient(url, "u1", "pass2");
		send(u1New, new OZRepositoryRequestUser(), 256, new OZRepositoryResponseUser());
		OZRepositoryRequestGroup desc = new OZRepositoryRequestGroup();
		desc.setgID("/boss");
		desc.setDesc("mine");
		try {
			send(u1New, desc, 4, new OZRepositoryResponseGroup());
			fail("a user changes the description of a group he does not administer");
		} catch (OZCPException e) {
		}
		assertTrue(group(4, r -> { r.setgID("/boss"); r.setDesc("the bosses"); }, new OZRepositoryResponseGroup()).isSuccessable());
		assertTrue(user(1280, r -> { r.setuID("u1"); r.setAllowip("10.1.1.1"); }).isSuccessable());
		assertEquals("10.1.1.1", user(32, r -> r.setuID("u1")).getUserInfo().getAllowip()); // the bare modes do not check it

		assertTrue(user(768, r -> r.setuID("u1")).isSuccessable());
		assertEquals(2, user(2048, r -> {}).getUserInfoList().getSize());
		assertTrue(user(16, r -> r.setuID("u1")).isSuccessable());
		assertEquals(1, user(2048, r -> {}).getUserInfoList().getSize());
	}

	static void assertRefused(TestClient client) {
		try {
			send(client, new OZRepositoryRequestUser(), 256, new OZRepositoryResponseUser());
			fail("refused");
		} catch (OZCPException e) {
			assertEquals(10605014, e.getErrorCode());
		}
	}

	/** what the user gets of the item: its body, or the error */
	static String read(TestClient p1, String id) throws Exception {
		OZRepositoryRequestItem request = new OZRepositoryRequestItem();
		request.setiIDs(new String[] { id });
		request.setCompress(new boolean[] { false });
		request.setObjStreams(new boolean[] { false });
		OZRepositoryResponseItem got = send(p1, request, 128, new OZRepositoryResponseItem());
		return got.getErrorCode()[0] != 0 ? "error " + got.getErrorCode()[0] : new String(got.getItemStreams()[0].readAllBytes());
	}

	@Test
	public void aUserReadsWhatHeIsAllowedTo() throws Exception {
		assumeTrue("the local store has the administrator only", rdb());
		group(16, r -> { r.setuName("p1"); r.setPwd("pass1"); r.setgID("/"); r.setDesc(""); }, new OZRepositoryResponseGroup());
		String id = create("/", "p.ozr", "P1");
		create("/", "q.ozr", "Q1");
		TestClient p1 = new TestClient(url, "p1", "pass1");
		assertEquals("no permission is given by default", "error 10702008", read(p1, id));

		ConsoleClient console = new ConsoleClient(url.substring(0, url.length() - 1));
		console.token = console.tokenRequest("grant_type=password&client_id=ozwebconsole&username=admin&password=" + password()).getString("access_token");
		console.call("PUT", "/v1/repository/item/auth/modifyuser", "{\"req\":[{\"uID\":\"p1\",\"iID\":\"" + id + "\",\"perm\":1}]}");
		assertEquals("viewing is not reading", "error 10702008", read(p1, id));
		console.call("PUT", "/v1/repository/item/auth/modifyuser", "{\"req\":[{\"uID\":\"p1\",\"iID\":\"" + id + "\",\"perm\":3}]}");
		assertEquals("P1", read(p1, id));
		assertEquals("error 10702008", read(p1, "/q.ozr"));
		console.call("PUT", "/v1/repository/category/auth/modifygroup", "{\"req\":[{\"gID\":\"/\",\"cID\":\"/\",\"perm\":3}]}");
		assertEquals("the group's permission on the category", "Q1", read(p1, "/q.ozr"));
	}

	abstract String type();

	/** the RDB kinds (BUILTIN, RDB, HYBRID) lock items, list a category's items and keep users and groups */
	boolean rdb() {
		return true;
	}

	abstract String password();
}
