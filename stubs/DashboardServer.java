// Stand-in for the APM server's REST dashboard service, so that dynaTraceReport can be tried and tested here.
// It computes each dashboard from DATADIR: NAME.xml lists a dashboard's dashlets in order, and SESSION.csv
// holds a session's recorded requests, one a line: business transaction,grouping,URI,response time in ms.
// Run: java stubs/DashboardServer.java PORT DATADIR USER PASSWORD

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DashboardServer {

	private static final String path = "/rest/management/dashboard/";
	private static File dataDir;
	private static String credentials;

	public static void main(String[] args) throws Exception {
		dataDir = new File(args[1]);
		credentials = "Basic " + Base64.getEncoder().encodeToString((args[2] + ":" + args[3]).getBytes("UTF-8"));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext(path, DashboardServer::answer);
		server.start();
		System.out.println("Dashboard stand-in listening on port " + args[0]);
	}

	private static void answer(HttpExchange exchange) throws IOException {
		try {
			if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"dashboard\"");
				exchange.sendResponseHeaders(401, -1);
				return;
			}
			Map<String, String> query = new HashMap<String, String>();
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				int pos = pair.indexOf('=');
				query.put(pair.substring(0, pos), pair.substring(pos + 1));
			}
			File dashboardFile = new File(dataDir, decode(exchange.getRequestURI().getRawPath().substring(path.length())) + ".xml");
			String source = decode(query.get("source"));
			String compare = query.containsKey("compare") ? decode(query.get("compare")) : null;
			List<String[]> requests = readSession(source, query.get("filter"));
			List<String[]> compared = compare == null ? null : readSession(compare, query.get("filter"));
			if (!dashboardFile.isFile() || requests == null || compare != null && compared == null) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dashboardFile);
			Node data = doc.getElementsByTagName("data").item(0);
			for (Node dashlet = data.getFirstChild(); dashlet != null; dashlet = dashlet.getNextSibling()) {
				if (dashlet instanceof Element) {
					dashlet.appendChild(computeDashlet(doc, (Element) dashlet, source, requests));
					if (compared != null) {
						dashlet.appendChild(computeDashlet(doc, (Element) dashlet, compare, compared));
					}
				}
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(body));
			exchange.getResponseHeaders().set("Content-Type", "text/xml");
			exchange.sendResponseHeaders(200, body.size());
			exchange.getResponseBody().write(body.toByteArray());
		} catch (Exception ex) {
			ex.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	/**
	 * Reads the session named after the last ':' of source, keeping the requests that the filter
	 * (bt:NAME?GROUP, bt:NAME or wr:URI, URL-encoded) lets through. Null when there is no such session.
	 */
	private static List<String[]> readSession(String source, String filter) throws IOException {
		File file = new File(dataDir, source.substring(source.lastIndexOf(':') + 1) + ".csv");
		if (!file.isFile()) {
			return null;
		}
		String[] bt = filter != null && filter.startsWith("bt:") ? filter.substring(3).split("\\?", 2) : null;
		List<String[]> requests = new ArrayList<String[]>();
		for (String line : Files.readAllLines(file.toPath())) {
			String[] request = line.split(",");
			if (request.length < 4
					|| bt != null && !(request[0].equals(decode(bt[0])) && (bt.length == 1 || request[1].equals(decode(bt[1]))))
					|| filter != null && filter.startsWith("wr:") && !request[2].equals(decode(filter.substring(3)))) {
				continue;
			}
			requests.add(request);
		}
		return requests;
	}

	/**
	 * One container of rows for the session: per grouping of the dashlet's business transaction, or
	 * per URI, the request count and the average response time.
	 */
	private static Element computeDashlet(Document doc, Element dashlet, String session, List<String[]> requests) {
		boolean bt = "businesstransactionsdashlet".equals(dashlet.getTagName());
		Map<String, long[]> rows = new TreeMap<String, long[]>();
		for (String[] request : requests) {
			if (!bt || request[0].equals(dashlet.getAttribute("name"))) {
				long[] row = rows.computeIfAbsent(request[bt ? 1 : 2], key -> new long[2]);
				row[0]++;
				row[1] += Long.parseLong(request[3].trim());
			}
		}
		Element container = doc.createElement("measures");
		container.setAttribute("session", session);
		for (Map.Entry<String, long[]> entry : rows.entrySet()) {
			// the grouping attribute's name must sort first: the task iterates over the first attribute
			Element row = doc.createElement("measure");
			row.setAttribute(bt ? "group" : "uri", entry.getKey());
			row.setAttribute("requests", String.valueOf(entry.getValue()[0]));
			row.setAttribute("responseTime", String.valueOf((double) entry.getValue()[1] / entry.getValue()[0]));
			container.appendChild(row);
		}
		return container;
	}

	private static String decode(String value) throws IOException {
		return URLDecoder.decode(value, "UTF-8");
	}

}
