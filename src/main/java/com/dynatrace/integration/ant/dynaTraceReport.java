/*
 * An Ant task that downloads dashboard reports as XML from a server's REST management endpoint,
 * using basic authentication. Without an iterator dashboard, it fetches one dashboard into
 * xmlToFile. With one, createIterationFilter first reads the iterator dashboard and fills
 * iterationItems, iteratorType and businessTransactionName; execute needs that shared state before
 * its loop. The loop then downloads the main dashboard once per item with a matching filter.
 * Afterwards it writes an overview page linking each file and copies bundled resources into
 * reportDir. When createHtml is set, each downloaded file gets an xml-stylesheet instruction after
 * its first '>'.
 */
package com.dynatrace.integration.ant;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class dynaTraceReport extends Task {
	
	private String hostName;
	private String portNumber;
	private String user;
	private String password;
	private String dashboardName;
	private String source;
	private String comparison;
	private String iteratorDashboard;
	
	private String overviewPageName = "overview.html";
	// List of ressources that will be copied into the report from the classpath. Needs to be manually maintained
	private String[] filesToStream = new String[] { "index.html", "styleDashboard.xsl", "startpage.html", "index.html", "banner.png", "stylesheet.css" };
	/**
	 * Placeholders take the server address, the encoded dashboard name, "source=...", then an
	 * optional "&compare=..." and "&filter...". For example, dashboard "My Dash" with source
	 * "live" gives .../rest/management/dashboard/My+Dash?source=live&includeLayout=true.
	 */
	private final String urlPrototype = "%s/rest/management/dashboard/%s?%s%s%s&includeLayout=true";
	/**
	 * %1$s is the item text shown to the user; %2$s is the same item passed through
	 * removeBadChars, so the link matches the file name execute wrote.
	 */
	private final String dashboardLinkTemplate = "<tr><td><a target=\"dashboardFrame\" href=\"%2$s.xml\">%1$s</a></td></tr>";
	private final String resourceTemplate = "res/%s";
	
	private final String btFilterPrototype = "filter=bt:%1s%3s";
	private final String webFilterPrototype = "filter=wr:%1s";
	private final String startOverviewHtml = "<html><head><link rel=\"stylesheet\" type=\"text/css\" title=\"Style\" href=\"stylesheet.css\"></head><body><h1>Dashboard Overview</h1><hr width=\"100%\"><table width=\"100%\">";
	private final String endOverviewHtml = "</table></body></html>";
	
	private File xmlToFile;
	private File reportDir;
	
	private boolean createHtml = false;
	
	private IteratorType iteratorType;
	private String businessTransactionName;
	
	private ArrayList<String> iterationItems = new ArrayList<String>();
	
	// <?xml-stylesheet href="styleDashboard.xsl" type="text/xsl"?>
	private final String transformationTarget = "<?xml-stylesheet href=\"styleDashboard.xsl\" type=\"text/xsl\"?>";
	/**
	 * Takes the first attribute of every child of the first element inside the first dashlet; each
	 * value becomes one iteration item.
	 */
	private final String btIteratorSelector = "dashboardreport/data/*[1]/*[1]/*/@*[1]";
	/**
	 * For web request dashlets, the items are the uri attributes at the same depth.
	 */
	private final String webIteratorSelector = "dashboardreport/data/*[1]/*[1]/*/@uri";
	
	private String firstDashletExpression = "dashboardreport/data/*[1]";
	
	enum IteratorType {
		
		businessTransaction,
		webRequest
		
	}
	
	/**
	 * Supplies the task's user and password whenever a server asks for credentials; password must
	 * be non-null at that point, because it is converted with toCharArray.
	 */
	static class BasicAuthenticator extends Authenticator {

		private String user;
		private String password;

		public BasicAuthenticator(String user, String password) {
			this.user = user;
			this.password = password;
		}

		@Override
		public PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(user, password.toCharArray());
		}

	}
	
	@Override
	public void execute() {
		try {
			// Installed as the JVM-wide default before any request, so it also covers the iterator
			// dashboard fetch in createIterationFilter.
			Authenticator.setDefault(new BasicAuthenticator(getUser(), getPassword()));
			if (iteratorDashboard != null) {
				// we have to use the dashboard
				createIterationFilter();
				for (String item : iterationItems) {
					String filter = null;
					// If the first dashlet matched neither type, iteratorType stays null, filter
					// stays null and each item gets an unfiltered download.
					if (iteratorType == IteratorType.businessTransaction) {
						filter = buildBtFilter(URLEncoder.encode(businessTransactionName, "UTF-8"), URLEncoder.encode(item, "UTF-8"));
					} else if (iteratorType == IteratorType.webRequest) {
						filter = buildWebFilter(URLEncoder.encode(item, "UTF-8"));
					}
					URL dashboard = buildDashboardURL(getServerAddress(), dashboardName, source, comparison, filter);
					// Items become file names, so "/shop/cart.jsp" is written as
					// "_shop_cart_jsp.xml"; duplicate items overwrite the same file.
					downloadAndWriteDashboard(dashboard, new File(reportDir, removeBadChars(item) + ".xml"));
					
				}
				createOverviewPage();
				streamRessourceFiles();
			} else {
				URL dashboard = buildDashboardURL(getServerAddress(), dashboardName, source, comparison, null);
				downloadAndWriteDashboard(dashboard, xmlToFile);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new BuildException(ex);
		}
	}

	/**
	 * Copies the response into the file as UTF-8 in 1000-char chunks, optionally inserting the
	 * stylesheet instruction.
	 */
	private void downloadAndWriteDashboard(URL dashboard, File targetFile) throws IOException {
		URLConnection connection = dashboard.openConnection();
		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
		System.out.println("Writing dashboard to file: " + targetFile.getAbsolutePath());
		try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(targetFile), "UTF-8"))) {
			char[] buffer = new char[1000];
			int size;
			boolean foundDelimiter = false;
			while ((size = in.read(buffer)) > 0) {
				// foundDelimiter survives across chunks, so the search continues in later chunks
				// until the first '>' of the whole stream is seen, and is never repeated.
				if (createHtml && !foundDelimiter) {
					int pos = 0;
					while(!foundDelimiter && pos < size) {
						foundDelimiter = buffer[pos] == '>';
						pos++;
					}
					// Example: for a chunk starting "<?xml ...?><dashboardreport", pos ends one
					// past the '?>', so the prefix, a newline, the instruction, a newline, then
					// the rest are written.
					if (foundDelimiter) {
						// we need to introduce the dashboard stylesheet
						out.write(buffer, 0, pos);
						out.write("\n");
						out.write(transformationTarget);
						out.write("\n");
						// When '>' is the last char of the chunk, size - pos is 0 and nothing more
						// is written here.
						out.write(buffer, pos, size - pos);
					} else {
						out.write(buffer, 0, size);
					}
				} else {
					out.write(buffer, 0, size);
				}
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Copies each listed name from res/ on the classpath into reportDir; missing resources are
	 * logged and skipped, not failed.
	 */
	private void streamRessourceFiles() throws IOException {
		for (String file : filesToStream) {
			String resourceName = String.format(resourceTemplate, file);
			InputStream in = this.getClass().getClassLoader().getResourceAsStream(resourceName);
			if (in == null) {
				System.out.println("Ressource not found: " + resourceName);
				continue;
			}
			// Keeps only the text after the last backslash; a name without one, such as
			// "banner.png", is used whole.
			String fileName = file.substring(file.lastIndexOf("\\") + 1);
			System.out.println("fileName: " + fileName);
			File outFile = new File(reportDir, fileName);
			try (OutputStream out = new FileOutputStream(outFile)) {
				byte[] bytes = new byte[1000];
				int len;
				while((len = in.read(bytes)) > 0) {
					out.write(bytes, 0, len);
				}
			} finally {
				// The resource stream is closed even when writing fails.
				in.close();
			}
		}
	}

	/**
	 * Writes the overview table from iterationItems in download order; FileWriter uses the
	 * platform default encoding.
	 */
	private void createOverviewPage() throws IOException {
		File file = new File(reportDir, overviewPageName);
		System.out.println("overview file: " + file.getAbsolutePath());
		try (BufferedWriter out = new BufferedWriter(new FileWriter(file))) {
			out.write(startOverviewHtml);
			for (String dashboard : iterationItems) {
				out.write(String.format(dashboardLinkTemplate, dashboard, removeBadChars(dashboard)));
			}
			out.write(endOverviewHtml);
		}
	}

	/**
	 * Downloads and parses the iterator dashboard, then derives the iteration type and items with
	 * XPath.
	 */
	private void createIterationFilter() throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {
		URL dashboardURL = buildDashboardURL(getServerAddress(), iteratorDashboard, source, null, null);
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		docFactory.setNamespaceAware(true);
		// do not resolve external entities of the downloaded document
		docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docFactory.setExpandEntityReferences(false);
		DocumentBuilder builder = docFactory.newDocumentBuilder();
		Document doc = builder.parse(dashboardURL.toString());
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		NodeList list = (NodeList)xpath.evaluate(firstDashletExpression, doc, XPathConstants.NODESET);
		// The type is set only when exactly one first dashlet exists; its element's local name
		// decides between the two kinds.
		if (list.getLength() == 1) {
			String dashletType = list.item(0).getLocalName();
			if ("businesstransactionsdashlet".equals(dashletType)) {
				this.iteratorType = IteratorType.businessTransaction;
				// The business transaction dashlet's name attribute becomes the bt: part of every
				// per-item filter.
				businessTransactionName = list.item(0).getAttributes().getNamedItem("name").getTextContent();
			} else if ("webrequestsdashlet".equals(dashletType)) {
				this.iteratorType = IteratorType.webRequest;
			}
		}		
		String selector = null;
		// Any type other than business transaction, including an unset one, falls back to the uri
		// selector.
		if(iteratorType == IteratorType.businessTransaction) {
			selector = this.btIteratorSelector;
		} else {
			selector = this.webIteratorSelector;
		}
		list = (NodeList)xpath.evaluate(selector, doc, XPathConstants.NODESET);
		for(int i=0;i<list.getLength();i++) {
			System.out.println(list.item(i).getNodeValue());
			// For attribute nodes, getNodeValue returns the attribute text; duplicates are kept.
			iterationItems.add(list.item(i).getNodeValue());
		}
	}

	private URL buildDashboardURL(String serverAddress, String dashboardName, String source, String compare, String filter)
	throws MalformedURLException, UnsupportedEncodingException {
		// dashboardName and source are required, since URLEncoder.encode would throw on null;
		// filter arrives already encoded and is appended as it is.
		URL dashboard = new URL(String.format(urlPrototype
				, serverAddress
				, URLEncoder.encode(dashboardName, "UTF-8")
				, "source=" + URLEncoder.encode(source, "UTF-8")
				, compare == null ? "" : "&compare=" + URLEncoder.encode(compare, "UTF-8")
				, filter == null ? "" : "&" + filter));
		System.out.println(dashboard.toExternalForm());
		return dashboard;
	}

	/**
	 * Combines the encoded transaction name with "?" plus the grouping, or with nothing when
	 * grouping is null.
	 */
	private String buildBtFilter(String btName, String grouping) {
		return String.format(btFilterPrototype, btName, grouping == null ? "" : "?" + grouping);
	}

	private String buildWebFilter(String pageName) {
		return String.format(webFilterPrototype, pageName);
	}

	/**
	 * Maps '.', '\' and '/' to '_', so "a.b/c" becomes "a_b_c".
	 */
	private String removeBadChars(String badString) {
		String goodString = badString.replace('.', '_');
		goodString = goodString.replace('\\', '_');
		goodString = goodString.replace('/', '_');
		return goodString;
	}

	protected String getServerAddress() {
		return String.format("http://%s:%s", (hostName == null || hostName.length() == 0) ? "localhost" : hostName,
				(portNumber == null|| portNumber.length() == 0) ? "8020" : portNumber);
	}
	
	public File getReportDir() {
		return reportDir;
	}

	public void setReportDir(File reportDir) {
		this.reportDir = reportDir;
	}

	public String getIteratorDashboard() {
		return iteratorDashboard;
	}

	public void setIteratorDashboard(String iteratorDashboard) {
		this.iteratorDashboard = iteratorDashboard;
	}

	public boolean getCreateHtml() {
		return createHtml;
	}

	public void setCreateHtml(boolean createHtml) {
		System.out.println("Setting create html to: " + createHtml);
		this.createHtml = createHtml;
	}

	/**
	 * Used only when no iterator dashboard is set; iterator mode writes into reportDir instead.
	 */
	public void setXmlToFile(File file) {
		this.xmlToFile = file;
	}
	
	public String getSource() {
		return source;
	}
	
	public void setSource(String source) {
		this.source = source;
	}
	
	public String getComparison() {
		return comparison;
	}
	
	public void setComparison(String comparison) {
		this.comparison = comparison;
	}
	
	public String getDashboard() {
		return dashboardName;
	}
	
	/**
	 * Ant maps the "dashboard" attribute here, so the value is stored as dashboardName.
	 */
	public void setDashboard(String dashboard) {
		this.dashboardName = dashboard;
	}
	
	public String getUser() {
		return user;
	}
	
	public void setUser(String user) {
		this.user = user;
	}
	
	public String getHostName() {
		return hostName;
	}
	
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	
	public String getPortNumber() {
		return portNumber;
	}

	public void setPortNumber(String portNumber) {
		this.portNumber = portNumber;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}

}
