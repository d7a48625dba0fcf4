/*
 * Starts the DashboardServer program once for the whole class as a separate JVM on a free port,
 * and waits until it accepts connections. Each test then runs a target of example/build.xml
 * through Ant, or the dynaTraceReport task directly, against that server. It checks the files
 * written to a temporary folder that is fresh for every test. The static process and port are
 * shared by all tests, so startServer must finish before any test runs, and stopServer ends the
 * process afterwards.
 */
package com.dynatrace.integration.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the targets of example/build.xml in Ant against the stand-in server from stubs/, which
 * computes its dashboards from stubs/data.
 */
public class dynaTraceReportTest {

	private static Process server;
	private static String port;

	@Rule
	public TemporaryFolder out = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		// Binding to port 0 lets the OS choose a free port; the socket is closed again so the
		// child process can bind that same port.
		ServerSocket socket = new ServerSocket(0);
		port = String.valueOf(socket.getLocalPort());
		socket.close();
		// The launcher runs the single source file directly, with the data folder and the
		// admin/admin credentials that the tests use; its output goes to target/stub.log.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DashboardServer.java", port, "stubs/data", "admin", "admin")
				.redirectErrorStream(true).redirectOutput(new File("target/stub.log")).start();
		// Polls up to 300 times at 100 ms, about 30 s, and returns on the first successful
		// connect; if the server never comes up, the method just ends and the tests fail when they
		// connect.
		for (int i = 0; i < 300; i++) {
			try {
				new Socket("localhost", Integer.parseInt(port)).close();
				return;
			} catch (IOException ex) {
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	/**
	 * User properties take precedence over properties the build file sets, and they are set before
	 * configureProject so the build file sees them while it is parsed.
	 */
	private void runTarget(String target, String host, String password) {
		Project project = new Project();
		project.init();
		project.setUserProperty("host", host);
		project.setUserProperty("port", port);
		project.setUserProperty("password", password);
		project.setUserProperty("out", out.getRoot().getAbsolutePath());
		ProjectHelper.configureProject(project, new File("example/build.xml"));
		project.executeTarget(target);
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(out.getRoot(), name).toPath()), "UTF-8");
	}

	@Test
	public void dashboardWithComparison() throws IOException {
		runTarget("dashboard", "localhost", "admin");
		List<String> lines = Files.readAllLines(new File(out.getRoot(), "dashboard.xml").toPath());
		assertTrue(lines.get(0).startsWith("<?xml version="));
		assertEquals("<?xml-stylesheet href=\"styleDashboard.xsl\" type=\"text/xsl\"?>", lines.get(1));
		// Gold took 120, 280 and 500 ms in week2, 100 and 300 ms in "last week"
		assertTrue(lines.get(2).contains("<measures session=\"stored:week2\"><measure group=\"Gold\" requests=\"3\" responseTime=\"300.0\"/>"));
		assertTrue(lines.get(2).contains("<measures session=\"stored:last week\"><measure group=\"Gold\" requests=\"2\" responseTime=\"200.0\"/>"));
	}

	@Test
	public void reportPerBusinessTransactionGrouping() throws IOException {
		runTarget("report-bt", "localhost", "admin");
		String overview = read("bt/overview.html");
		assertTrue(overview.contains("href=\"Gold.xml\">Gold</a>"));
		assertTrue(overview.contains("href=\"Silver.xml\">Silver</a>"));
		String silver = read("bt/Silver.xml");
		// Silver has a single request, 160 ms on /shop/cart.jsp, so the per-grouping row and the
		// per-URI row show the same average.
		assertTrue(silver.contains("<measure group=\"Silver\" requests=\"1\" responseTime=\"160.0\"/>"));
		assertTrue(silver.contains("<measure requests=\"1\" responseTime=\"160.0\" uri=\"/shop/cart.jsp\"/></measures>"));
		assertFalse(silver.contains("Gold"));
		assertTrue(read("bt/Gold.xml").contains("<measure group=\"Gold\" requests=\"3\" responseTime=\"300.0\"/></measures>"));
		for (String resource : new String[] { "index.html", "styleDashboard.xsl", "startpage.html", "banner.png", "stylesheet.css" }) {
			assertTrue(resource, new File(out.getRoot(), "bt/" + resource).isFile());
		}
	}

	@Test
	public void reportPerWebRequest() throws IOException {
		runTarget("report-web", "localhost", "admin");
		String overview = read("web/overview.html");
		// Per-URI file names replace '/' and '.' with '_', so /shop/cart.jsp becomes
		// _shop_cart_jsp.xml.
		assertTrue(overview.contains("href=\"_shop_cart_jsp.xml\">/shop/cart.jsp</a>"));
		assertTrue(overview.contains("href=\"_shop_index_html.xml\">/shop/index.html</a>"));
		String cart = read("web/_shop_cart_jsp.xml");
		assertTrue(cart.contains("<measure group=\"Gold\" requests=\"1\" responseTime=\"280.0\"/><measure group=\"Silver\" requests=\"1\" responseTime=\"160.0\"/></measures>"));
		// In week2, cart.jsp had one Gold request at 280 ms and one Silver request at 160 ms, so
		// the average is (280 + 160) / 2 = 220.0.
		assertTrue(cart.contains("<measures session=\"stored:week2\"><measure requests=\"2\" responseTime=\"220.0\" uri=\"/shop/cart.jsp\"/></measures>"));
		assertTrue(read("web/_shop_checkout.xml").contains("<measure requests=\"1\" responseTime=\"500.0\" uri=\"/shop/checkout\"/></measures>"));
	}

	@Test
	public void wrongPasswordFailsTheBuild() {
		// the JDK keeps accepted credentials per host and port for the whole JVM, so this test takes another name for the host
		assertThrows(BuildException.class, () -> runTarget("dashboard", "127.0.0.1", "wrong"));
		// A rejected login must fail the build before any output file is written.
		assertFalse(new File(out.getRoot(), "dashboard.xml").exists());
	}

	@Test
	public void withoutCreateHtmlTheDashboardIsCopiedUnchanged() throws IOException {
		// The task is configured by its setters, with no build file, so nothing asks for HTML. The
		// server's XML is then written as received.
		dynaTraceReport task = new dynaTraceReport();
		task.setProject(new Project());
		task.setPortNumber(port);
		task.setUser("admin");
		task.setPassword("admin");
		task.setDashboard("Web Iterator");
		task.setSource("week2");
		task.setXmlToFile(new File(out.getRoot(), "web.xml"));
		task.execute();
		// The session appears as "week2", without a "stored:" prefix, because the source is passed
		// on exactly as it was set.
		assertTrue(read("web.xml").startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><dashboardreport><data><webrequestsdashlet><measures session=\"week2\">"));
	}

}
