/*
 * Stand-in for the back-end server, which these machines lack: it is not that server.
 * It plays, on 127.0.0.1 only, the SOAP services under /jboss-net/services/, the silent login
 * page and the transport servlet under /newbreak/ that the client calls. The analytics and
 * indicatives are not computed: each reply carries the request's content back.
 * Accounts come from stubs/users.properties (name=password).
 * Start from the project's root: java stubs/ServerStandIn.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Runs a loopback HTTP server whose handlers share two maps: a sign-in, through the silent login
 * page or the Authentication SOAP call, stores a random ticket, and a PersistentConnection request
 * that carries that ticket as UserId keeps its response stream open under a new transport id, sent
 * back as the first frame. One-way transport posts and SOAP serviceRequest calls then give that id
 * as SessionId and have their reply pushed onto the stream, each frame led by a ten-digit length.
 * Two-way posts get the frame in their own response, and a Logout post closes the stream.
 */
public class ServerStandIn {
	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final Properties _users = new Properties();
	private static final Map<String, String> _tickets = new ConcurrentHashMap<>();
	private static final Map<String, OutputStream> _sessions = new ConcurrentHashMap<>();

	public static void main(String[] args_) throws Exception {
		try (FileInputStream in = new FileInputStream("stubs/users.properties")) {
			_users.load(in);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args_[0])), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/jboss-net/services/", ServerStandIn::soap);
		server.createContext("/newbreak/silentlogin.jsp", ServerStandIn::silentLogin);
		server.createContext("/newbreak/servlet/NBHTTPTransportServer", ServerStandIn::transport);
		server.start();
		System.out.println("Server stand-in listening on 127.0.0.1:" + args_[0]);
	}

	// The ticket XML for a known user with the right password, else null
	private static String signIn(String user_, String password_) {
		if (user_ == null || password_ == null || !password_.equals(_users.getProperty(user_)))
			return null;
		String ticket = UUID.randomUUID().toString();
		_tickets.put(ticket, user_);
		int userIdNumber = new TreeSet<>(_users.stringPropertyNames()).headSet(user_).size() + 1;
		return "<Ticket String=\"" + ticket + "\" CompanyId=\"1\" UserIdNumber=\"" + userIdNumber + "\"/>";
	}

	private static String attribute(String xml_, String name_) {
		int end = xml_.indexOf('>');
		Matcher matcher = Pattern.compile("\\s" + name_ + "=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE)
				.matcher(end < 0 ? xml_ : xml_.substring(0, end));
		return matcher.find() ? matcher.group(1).replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&amp;", "&") : null;
	}

	private static String reply(String request_) {
		int start = request_.indexOf("<RequestInfo>");
		int end = request_.lastIndexOf("</RequestInfo>");
		String content = (start < 0 || end < start) ? "" : request_.substring(start + "<RequestInfo>".length(), end);
		return "<ClientReply ReplyType=\"" + attribute(request_, "ServiceName") + "\" RequestId=\""
				+ attribute(request_, "RequestId") + "\">" + content + "</ClientReply>";
	}

	private static byte[] frame(String reply_) {
		return (String.format("%010d", reply_.length()) + reply_).getBytes(StandardCharsets.UTF_8);
	}

	private static void push(OutputStream session_, String reply_) throws IOException {
		synchronized (session_) {
			session_.write(frame(reply_));
			session_.flush();
		}
	}

	private static void respond(HttpExchange exchange_, int status_, byte[] body_) throws IOException {
		exchange_.sendResponseHeaders(status_, body_.length == 0 ? -1 : body_.length);
		if (body_.length > 0)
			exchange_.getResponseBody().write(body_);
		exchange_.close();
	}

	private static void silentLogin(HttpExchange exchange_) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange_.getRequestURI().getRawQuery();
		for (String pair : (raw == null ? "" : raw).split("&")) {
			String[] parts = pair.split("=", 2);
			if (parts.length == 2)
				query.put(parts[0], URLDecoder.decode(parts[1], "UTF-8"));
		}
		String ticketXml = signIn(query.get("login"), query.get("password"));
		if (ticketXml == null)
			respond(exchange_, 401, "Login refused".getBytes(StandardCharsets.UTF_8));
		else
			respond(exchange_, 200, frame(ticketXml));
	}

	private static void transport(HttpExchange exchange_) throws IOException {
		String request = new String(exchange_.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String sessionId = attribute(request, "SessionId");
		boolean issued = _tickets.containsKey(String.valueOf(attribute(request, "UserId")));
		if ("PersistentConnection".equals(attribute(request, "RequestType"))) {
			if (!issued) {
				respond(exchange_, 403, "Unknown ticket".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String transportId = UUID.randomUUID().toString();
			exchange_.sendResponseHeaders(200, 0);
			OutputStream session = exchange_.getResponseBody();
			_sessions.put(transportId, session);
			push(session, transportId);
		} else if ("true".equalsIgnoreCase(attribute(request, "IsTwoWay"))) {
			if (issued)
				respond(exchange_, 200, frame(reply(request)));
			else
				respond(exchange_, 403, "Unknown ticket".getBytes(StandardCharsets.UTF_8));
		} else {
			OutputStream session = _sessions.get(String.valueOf(sessionId));
			if (session == null) {
				respond(exchange_, 404, "Unknown session".getBytes(StandardCharsets.UTF_8));
				return;
			}
			if ("Logout".equals(attribute(request, "ServiceName"))) {
				_sessions.remove(sessionId);
				synchronized (session) {
					session.close();
				}
			} else
				push(session, reply(request));
			respond(exchange_, 200, new byte[0]);
		}
	}

	private static void soap(HttpExchange exchange_) throws IOException {
		String service = exchange_.getRequestURI().getPath().substring("/jboss-net/services/".length());
		String body;
		int status = 200;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element envelope = factory.newDocumentBuilder()
					.parse(new ByteArrayInputStream(exchange_.getRequestBody().readAllBytes())).getDocumentElement();
			Element operation = element(envelope.getElementsByTagNameNS(SOAP_NS, "Body").item(0).getFirstChild());
			Map<String, String> params = new HashMap<>();
			for (Element param = element(operation.getFirstChild()); param != null; param = element(param.getNextSibling()))
				params.put(param.getLocalName(), param.getTextContent());
			String operationName = operation.getLocalName();
			String result = call(service, operationName, params);
			body = "<" + operationName + "Response><" + operationName + "Return xsi:type=\"xsd:string\">" + escape(result)
					+ "</" + operationName + "Return></" + operationName + "Response>";
		} catch (Exception exc_) {
			status = 500;
			body = "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + escape(String.valueOf(exc_.getMessage()))
					+ "</faultstring></soapenv:Fault>";
		}
		String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS
				+ "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
				+ "<soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
		exchange_.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		respond(exchange_, status, envelope.getBytes(StandardCharsets.UTF_8));
	}

	private static String call(String service_, String operation_, Map<String, String> params_) throws Exception {
		String request = String.valueOf(params_.get("request"));
		if (service_.equals("Authentication") && operation_.equals("getTicketString")) {
			String ticketXml = signIn(attribute(request, "UserName"), attribute(request, "Password"));
			if (ticketXml == null)
				throw new Exception("Authentication failed: unknown user or wrong password");
			return ticketXml;
		}
		if (service_.equals("DetailedIndicatives") && operation_.equals("readFileCompressed")) {
			ByteArrayOutputStream compressed = new ByteArrayOutputStream();
			try (DeflaterOutputStream deflater = new DeflaterOutputStream(compressed)) {
				deflater.write(Files.readAllBytes(Paths.get(params_.get("filePath"))));
			}
			return Base64.getEncoder().encodeToString(compressed.toByteArray());
		}
		if (!operation_.equals("serviceRequest") || !(service_.equals("PortfolioAnalytics") || service_.equals("DetailedIndicatives")))
			throw new Exception("No operation " + operation_ + " on service " + service_);
		if (!_tickets.containsKey(String.valueOf(params_.get("ticket"))))
			throw new Exception("Unknown ticket");
		OutputStream session = _sessions.get(String.valueOf(attribute(request, "SessionId")));
		if (session == null)
			throw new Exception("Unknown session");
		String reply = reply(request);
		if (service_.equals("DetailedIndicatives")) {
			Path file = Files.createTempFile("DetailedIndicatives_", ".xml");
			Files.write(file, reply.getBytes(StandardCharsets.UTF_8));
			reply = "<ClientReply FileName=\"" + file + "\" RequestId=\"" + attribute(request, "RequestId") + "\"/>";
		}
		push(session, reply);
		return "Request " + attribute(request, "RequestId") + " accepted";
	}

	// The node itself, or the first element among its next siblings
	private static Element element(Node node_) {
		while (node_ != null && node_.getNodeType() != Node.ELEMENT_NODE)
			node_ = node_.getNextSibling();
		return (Element) node_;
	}

	private static String escape(String text_) {
		return text_.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
