// A small working replacement of the Cynodex platform server, for development and tests.
// Plain Java (the JDK's com.sun.net.httpserver); it serves the paths the client's URLService builds under the
// context "/UMP" and keeps users, applications, activations, messages and attachment files in memory.
// No e-mail is sent: what it would mail (a login link, a reset token) is kept for mailTo(address). Given a TLS context
// it serves https (tests use a self-signed certificate). Given an application's metadata (deployApplication), it keeps
// the entities submitted to it and answers each submit with the whole entity as it now stands.
// Start it by itself: java -cp stubs/target/classes com.cynodex.server.PlatformServer <port> <users file> [bind address] [metadata XML file]
// Users file, one user a line: company,user,password,firstName,lastName,email[,frontendId...] (blank lines and # lines skipped).
package com.cynodex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

public class PlatformServer {

	public static final String CONTEXT = "/UMP";

	private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
	private static final Pattern ACT_ID_ELEMENT = Pattern.compile("<ACT_ID>([^<]*)</ACT_ID>");
	private static final Pattern PART_NAME = Pattern.compile("; name=\"([^\"]*)\"");
	private static final Pattern BUSINESS_ENTITIES = Pattern.compile("<BE\\b.*</BE>", Pattern.DOTALL);
	private static final Pattern BE_NAME = Pattern.compile("<BE\\s[^>]*\\bn=\"([^\"]*)\"");
	private static final Pattern WIPED_ACT_ID = Pattern.compile("(?:^|&)ACT_ID=([^&]*)");
	private static final Pattern CURRENT_VERSION_ELEMENT = Pattern.compile("<CurrentVersion>([^<]*)</CurrentVersion>");
	private static final Pattern METADATA_ELEMENT = Pattern.compile("<(BusinessEntity|header|item|Field)\\s[^>]*>");
	private static final Pattern ATTRIBUTE = Pattern.compile("\\b(\\w+)=\"([^\"]*)\"");
	private static final Pattern BUSINESS_ENTITY = Pattern.compile("(<BE\\s[^>]*\\bn=\"([^\"]*)\"[^>]*>)(.*?)</BE>", Pattern.DOTALL);
	private static final Pattern STRUCTURE = Pattern.compile("<([HI])\\s[^>]*\\bn=\"([^\"]*)\"[^>]*>.*?</\\1>", Pattern.DOTALL);
	private static final Pattern FIELD = Pattern.compile("<F\\s[^>]*\\bn=\"([^\"]*)\"[^>]*>([^<]*)</F>");

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final SecureRandom random = new SecureRandom();
	private final String serverId = UUID.randomUUID().toString();
	private final Map<String, Route> routes = new HashMap<String, Route>();
	private final Map<String, User> users = new ConcurrentHashMap<String, User>();
	private final Map<String, Activation> activations = new ConcurrentHashMap<String, Activation>();
	private final Map<String, String> applicationIds = new ConcurrentHashMap<String, String>();
	private final AtomicInteger lastApplicationId = new AtomicInteger();
	private final Map<String, String> backendPasswords = new ConcurrentHashMap<String, String>();
	private final Map<String, StoredFile> files = Collections.synchronizedMap(new LinkedHashMap<String, StoredFile>());
	// Messages: the confirmed activation of each frontend, each activation's inbox queue and the message posts
	// taken from it, and the conversation id given to each async post (by activation and CLIENT_MSG_ID).
	private final Map<String, Activation> frontends = new ConcurrentHashMap<String, Activation>();
	private final Map<String, List<QueuedMessage>> inboxes = new ConcurrentHashMap<String, List<QueuedMessage>>();
	private final Map<String, List<Map<String, String>>> takenMessages = new ConcurrentHashMap<String, List<Map<String, String>>>();
	private final Map<String, String> asyncConversations = new ConcurrentHashMap<String, String>();
	private final Map<String, LoginToken> loginTokens = new ConcurrentHashMap<String, LoginToken>();
	private final Map<String, User> ssoTokens = new ConcurrentHashMap<String, User>();
	private final Map<String, String> mails = new ConcurrentHashMap<String, String>();
	private volatile long tokenLifetimeMillis = 5 * 60 * 1000L;
	private final Set<User> unverifiedUsers = ConcurrentHashMap.newKeySet();
	private final Map<String, User> resetTokens = new ConcurrentHashMap<String, User>();
	private volatile String upgradeVersion;
	private volatile String upgradeUrl;
	// Deployed applications: the GID fields of each structure; the submitted entities as they now stand, by company,
	// business entity and header GID, each its header and items (by structure and GID) as XML.
	private final Map<String, List<String>> gidFields = new ConcurrentHashMap<String, List<String>>();
	private final Map<String, Map<String, String>> keptEntities = new ConcurrentHashMap<String, Map<String, String>>();

	/** Starts the server on 127.0.0.1; port 0 picks a free port. */
	public PlatformServer(int port) throws IOException {
		this("127.0.0.1", port);
	}

	public PlatformServer(String bindAddress, int port) throws IOException {
		this(bindAddress, port, null);
	}

	/** Serves https with the given TLS context (its key and certificate); null serves plain http. */
	public PlatformServer(String bindAddress, int port, SSLContext sslContext) throws IOException {
		routes.put("/API/v2/ping", this::ping);
		routes.put("/API/v2/authenticate", this::authenticate);
		routes.put("/API/v2/getmessage", this::getMessage);
		routes.put("/API/v2/notify", this::notifyMessage);
		routes.put("/sso/saml/dologin", this::ssoLogin);
		routes.put("/API/v2/message", this::message);
		routes.put("/API/v2/attachment", this::attachment);
		routes.put("/API/v2/wipe", this::wipeConfirmation);

		InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(bindAddress), port);
		if (sslContext == null) {
			server = HttpServer.create(address, 0);
		} else {
			HttpsServer httpsServer = HttpsServer.create(address, 0);
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
			server = httpsServer;
		}
		server.createContext(CONTEXT + "/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2 || args.length > 4) {
			System.err.println("Usage: PlatformServer <port> <users file> [bind address, default 127.0.0.1] [application metadata XML file]");
			System.err.println("Users file, one user a line: company,user,password,firstName,lastName,email[,frontendId...]");
			System.exit(2);
		}
		List<String[]> userLines = new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] fields = line.split(",", -1);
			for (int i = 0; i < fields.length; i++) {
				fields[i] = fields[i].trim();
			}
			if (fields.length < 6) {
				System.err.println("Skipping user line with fewer than 6 fields: " + line);
				continue;
			}
			userLines.add(fields);
		}
		PlatformServer platformServer = new PlatformServer(args.length > 2 ? args[2] : "127.0.0.1", Integer.parseInt(args[0]));
		if (args.length == 4) {
			platformServer.deployApplication(Files.readString(Paths.get(args[3])));
		}
		for (String[] fields : userLines) {
			platformServer.addUser(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], Arrays.copyOfRange(fields, 6, fields.length));
		}
		System.out.println("Cynodex platform server replacement with " + userLines.size() + " user(s). Server URL: " + platformServer.getUrl());
	}

	/** Adds (or replaces) a user of a company; frontend ids are optional (more than one makes the client choose). */
	public void addUser(String company, String userId, String password, String firstName, String lastName, String email, String... frontendIds) {
		List<String> ids = new ArrayList<String>();
		for (String frontendId : frontendIds) {
			if (frontendId != null && !frontendId.isEmpty()) {
				ids.add(frontendId);
			}
		}
		users.put(userKey(company, userId), new User(company, userId, password, firstName, lastName, email, ids));
	}

	/**
	 * Deploys an application by its metadata XML (as the app bundles it): the GID fields of each header and item
	 * structure, and UID for the attachment items of an entity with attachments, by which submitted entities are kept.
	 */
	public void deployApplication(String metadataXml) {
		List<String> gids = null;
		for (Matcher element = METADATA_ELEMENT.matcher(metadataXml); element.find();) {
			Map<String, String> attributes = new HashMap<String, String>();
			for (Matcher attribute = ATTRIBUTE.matcher(element.group()); attribute.find();) {
				attributes.put(attribute.group(1), attribute.group(2));
			}
			String name = attributes.get("name");
			switch (element.group(1)) {
			case "BusinessEntity":
				if ("true".equalsIgnoreCase(attributes.get("attachments"))) {
					gidFields.put(name + "_ATTACHMENT", Collections.singletonList("UID"));
				}
				break;
			case "Field":
				if ("true".equalsIgnoreCase(attributes.get("isGid"))) {
					gids.add(name);
				}
				break;
			default:
				gids = new ArrayList<String>();
				gidFields.put(name, gids);
			}
		}
	}

	/** Adds (or replaces) a user of a backend system; the activation gives each company's devices one system, named as the company. */
	public void addBackendUser(String system, String userId, String password) {
		backendPasswords.put(userKey(system, userId), password);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The URL to type on the login screen, e.g. http://127.0.0.1:port/UMP. */
	public String getUrl() {
		InetAddress address = server.getAddress().getAddress();
		String host = address.isAnyLocalAddress() ? "127.0.0.1" : address.getHostAddress();
		if (address instanceof Inet6Address && !address.isAnyLocalAddress()) {
			host = "[" + host + "]";
		}
		return scheme() + host + ":" + getPort() + CONTEXT;
	}

	/** The last text the server would have e-mailed to the address (a login link or a reset token), or null. */
	public String mailTo(String address) {
		return mails.get(address);
	}

	/** Removes a user (as an administrator would); the user's devices are then told to reset (error 1). */
	public void removeUser(String company, String userId) {
		users.remove(userKey(company, userId));
	}

	/** Changes a user's password on the server (as an administrator would); the devices must then re-authenticate. */
	public void setPassword(String company, String userId, String password) {
		users.get(userKey(company, userId)).passwordMd5 = md5Hex(password);
	}

	/** The newest version of the application and where to download it, for the app-upgrade check (9000/1300). */
	public void setAppUpgrade(String version, String url) {
		upgradeVersion = version;
		upgradeUrl = url;
	}

	/** Marks the e-mail address of registered users as verified (what the link of the verification mail does). */
	public void verifyEmail(String address) {
		unverifiedUsers.removeIf(user -> user.email.equalsIgnoreCase(address));
	}

	/** How long a login link stays valid (default 5 minutes, the time the app waits for it). */
	public void setTokenLifetime(long millis) {
		tokenLifetimeMillis = millis;
	}

	/** Puts a file on the server, as an administrator would, and answers its GUID (the UID of an attachment item to download). */
	public String putFile(byte[] bytes) {
		return keepFile("", bytes);
	}

	/** The bytes kept under a GUID, or null. */
	public byte[] getFile(String guid) {
		StoredFile file = files.get(guid);
		return file == null ? null : file.bytes;
	}

	/** The GUIDs of the files uploaded with an ACTION (UPLOAD_ATTACHMENT, UPLOAD_LOG, UPLOAD_DATA), oldest first. */
	public List<String> getUploads(String action) {
		List<String> guids = new ArrayList<String>();
		synchronized (files) {
			for (Map.Entry<String, StoredFile> file : files.entrySet()) {
				if (file.getValue().action.equals(action)) {
					guids.add(file.getKey());
				}
			}
		}
		return guids;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	// ---- Requests ----

	private Reply ping(Request request) {
		return new Reply(200);
	}

	private Reply authenticate(Request request) {
		String type = request.get("MSG_TYPE") + "/" + request.get("MSG_SUB_TYPE");
		switch (type) {
		case "4000/200":
			return loginAndActivate(request);
		case "4000/100":
			return reAuthenticate(request);
		case "4000/700":
			return sendLoginLink(request);
		case "4000/600":
			return register(request);
		case "9000/800":
			if ("ADMIN_SERVICES".equals(request.get("FNC_ID"))) {
				return acknowledgeActivation(request);
			}
			break;
		default:
			break;
		}
		return new Reply(400).text("Unsupported authentication request " + type);
	}

	/** 4000/200: checks the user and answers with a frontend list (9000/810) or the activation data (9000/800). */
	private Reply loginAndActivate(Request request) {
		User user = checkedUser(request);
		if (user == null) {
			return infoMessage(4000, 200, "FAILURE", "Invalid credentials");
		}
		return activate(user, request);
	}

	/** The frontend list (9000/810) or the activation data (9000/800) for a user whose credentials were checked. */
	private Reply activate(User user, Request request) {
		String uid = request.get("UID");
		String deviceType = request.get("DEVICE_TYPE");
		if (user.frontendIds.size() > 1 && !user.frontendIds.contains(uid)) {
			StringBuilder xml = new StringBuilder("<Root type=\"9000\"><FRONTEND><FID_DESCRIPTION>")
					.append(escape(deviceType.isEmpty() ? "Frontend" : deviceType)).append("</FID_DESCRIPTION><UIDS>");
			for (String frontendId : user.frontendIds) {
				xml.append("<UID>").append(escape(frontendId)).append("</UID>");
			}
			xml.append("</UIDS></FRONTEND></Root>");
			return new Reply(200).header("X-CYNODEX-MESSAGE-TYPE", "9000").header("X-CYNODEX-MESSAGE-SUB-TYPE", "810").xml(xml.toString());
		}

		String feUserId;
		if (user.frontendIds.size() == 1) {
			feUserId = user.frontendIds.get(0);
		} else if (!uid.isEmpty()) {
			feUserId = uid;
		} else {
			feUserId = user.userId + "_" + deviceType;
		}
		byte[] aesKey = new byte[16];
		random.nextBytes(aesKey);
		StringBuilder secret = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			secret.append(BASE32.charAt(random.nextInt(BASE32.length())));
		}
		Activation activation = new Activation(UUID.randomUUID().toString(), user, feUserId, secret.toString(),
				Base64.getEncoder().encodeToString(aesKey));
		activations.put(activation.activationId, activation);

		String application = request.get("APPLICATION");
		String applicationId = applicationIds.computeIfAbsent(application, name -> String.valueOf(lastApplicationId.incrementAndGet()));
		String url = baseUrl(request);

		Map<String, String> settings = new LinkedHashMap<String, String>();
		settings.put("ACT_ID", activation.activationId);
		settings.put("FEUSERID", feUserId);
		settings.put("FID", deviceType);
		settings.put("FID_TYPE", deviceType);
		settings.put("FID_IDENTIFIER", uid);
		settings.put("ONE_TIME_SECRET", activation.oneTimeSecret);
		settings.put("SEC_KEY", activation.activationId + ":" + activation.secKey);
		settings.put("SEC_LEVEL", "100");
		settings.put("URL", url);
		settings.put("CSR_URL", "");
		settings.put("NAMESPACE", user.company);
		settings.put("COMPANY_ALIAS", user.company);
		settings.put("LOG_LEVEL", "8");
		settings.put("LOCAL_PASSWORD", "YES");
		settings.put("UNVIREDID", user.userId);
		settings.put("FIRST_NAME", user.firstName);
		settings.put("LAST_NAME", user.lastName);
		settings.put("EMAIL", user.email);
		settings.put("DATA_FORMAT", "XML");

		StringBuilder xml = new StringBuilder("<Root type=\"9000\"><ApplicationId>").append(escape(applicationId))
				.append("</ApplicationId><data subtype=\"800\">");
		for (Map.Entry<String, String> setting : settings.entrySet()) {
			element(xml, setting.getKey(), setting.getValue());
		}
		xml.append("<SYSTEMS><SYSTEM>");
		element(xml, "PORT_NAME", user.company);
		element(xml, "PORT_TYPE", "REST");
		element(xml, "PORT_DESCR", user.company + " backend");
		element(xml, "SYSTEM_DESCR", "Backend system of " + user.company);
		xml.append("</SYSTEM></SYSTEMS></data>");
		xml.append("<APPLICATION_SETTINGS><SETTING keyname=\"APPLICATION_NAME\">");
		element(xml, "VALUE", application);
		xml.append("</SETTING></APPLICATION_SETTINGS>");
		xml.append("<APPLICATION_USER_SETTINGS><SETTING keyname=\"EMAIL\">");
		element(xml, "DESCRIPTION", "E-mail address");
		element(xml, "DEFAULT", user.email);
		element(xml, "CURRENT", user.email);
		element(xml, "MANDATORY", "NO");
		element(xml, "SECURE", "NO");
		xml.append("</SETTING></APPLICATION_USER_SETTINGS></Root>");
		return withPassword(new Reply(200).header("X-CYNODEX-MESSAGE-TYPE", "9000").header("X-CYNODEX-MESSAGE-SUB-TYPE", "800")
				.xml(xml.toString()), request, user, aesKey);
	}

	/** A token login knows no password: the token is used up and the device gets the MD5 password, encrypted with its key. */
	private Reply withPassword(Reply reply, Request request, User user, byte[] key) {
		if (loginTokens.remove(request.get("X-ONE-TIME-LOGIN-TOKEN")) != null) {
			reply.header("X-CYNODEX-NEW-PASSWORD", encryptAES(key, user.passwordMd5));
		}
		return reply;
	}

	/** 9000/800 from ADMIN_SERVICES: the client confirms the activation whose ACT_ID is in MSG. */
	private Reply acknowledgeActivation(Request request) {
		User user = users.get(userKey(request.get("COMPANY_ALIAS"), request.get("MUSID")));
		if (user == null) {
			return new Reply(200).header("X_CYNODEX_SYSTEM_ERROR", "1");
		}
		if (!credentialsMatch(user, request)) {
			return new Reply(200).header("X_CYNODEX_SYSTEM_ERROR", "4");
		}
		Matcher matcher = ACT_ID_ELEMENT.matcher(request.get("MSG"));
		Activation activation = matcher.find() ? activations.get(matcher.group(1).trim()) : null;
		if (activation == null || activation.user != user || !activation.feUserId.equals(request.get("FEUSERID"))) {
			return new Reply(200).header("X_CYNODEX_SYSTEM_ERROR", "2");
		}
		if (unverifiedUsers.contains(user)) {
			return new Reply(200).header("X_CYNODEX_SYSTEM_ERROR", "17");
		}
		activation.confirmed = true;
		frontends.put(frontendKey(user, activation.feUserId), activation);
		return new Reply(200);
	}

	/** 4000/100: checks the user and password (or login token) again. */
	private Reply reAuthenticate(Request request) {
		User user = checkedUser(request);
		if (user == null) {
			return infoMessage(4000, 100, "FAILURE", "Invalid credentials");
		}
		Activation activation = frontends.get(frontendKey(user, request.get("FEUSERID")));
		Reply reply = infoMessage(4000, 100, "SUCCESS", null);
		return activation == null ? reply : withPassword(reply, request, user, Base64.getDecoder().decode(activation.secKey));
	}

	/** The inbox: the oldest message queued for the device with the number waiting after it, or -1 when none is. */
	private Reply getMessage(Request request) {
		Activation activation = postingActivation(request);
		if (activation == null) {
			return refusal(request);
		}
		List<QueuedMessage> inbox = inbox(activation.activationId);
		synchronized (inbox) {
			if (inbox.isEmpty()) {
				return new Reply(200).header("X-CYNODEX-NUMBER-OF-PENDING-MESSAGES", "-1");
			}
			QueuedMessage message = inbox.get(0);
			Reply reply = new Reply(200).header("X-CYNODEX-NUMBER-OF-PENDING-MESSAGES", String.valueOf(inbox.size() - 1))
					.header("X-CYNODEX-CONVERSATION-ID", message.conversationId)
					.header("X-CYNODEX-MESSAGE-TYPE", String.valueOf(message.type))
					.header("X-CYNODEX-MESSAGE-SUB-TYPE", String.valueOf(message.subType))
					.header("X-CYNODEX-APPLICATION-ID", applicationIds.getOrDefault(request.get("APPLICATION"), ""))
					.header("X-CYNODEX-APPLICATION-NAME", request.get("APPLICATION"));
			if (message.requestType != null) {
				reply.header("REQUEST_TYPE", message.requestType);
			}
			return reply.xml(message.body);
		}
	}

	/** The device acknowledges a delivered message (CONVID): it leaves the queue. */
	private Reply notifyMessage(Request request) {
		Activation activation = postingActivation(request);
		if (activation == null) {
			return refusal(request);
		}
		List<QueuedMessage> inbox = inbox(activation.activationId);
		synchronized (inbox) {
			for (QueuedMessage message : inbox) {
				if (message.conversationId.equals(request.get("CONVID"))) {
					inbox.remove(message);
					break;
				}
			}
		}
		return new Reply(200);
	}

	// ---- Messages ----

	/**
	 * Queues a message for an activation's inbox, as a server admin or a backend does: its type and sub-type
	 * (e.g. 9000/100 a ping, 8000/600 business data, 8000/700 custom data, 5000 a wipe), the request type of data
	 * messages (else null) and the body. A null conversation id gets a new one. Returns the conversation id.
	 */
	public String queueMessage(String activationId, String conversationId, int type, int subType, String requestType, String body) {
		if (!activations.containsKey(activationId)) {
			throw new IllegalArgumentException("No activation " + activationId);
		}
		QueuedMessage message = new QueuedMessage(conversationId == null ? UUID.randomUUID().toString() : conversationId,
				type, subType, requestType, body);
		inbox(activationId).add(message);
		return message.conversationId;
	}

	/** The number of messages queued for an activation that it has not acknowledged yet. */
	public int pendingMessages(String activationId) {
		return inbox(activationId).size();
	}

	/** The form fields of every message post taken from an activation, oldest first, and its wipe confirmation. */
	public List<Map<String, String>> messagesFrom(String activationId) {
		return new ArrayList<Map<String, String>>(taken(activationId));
	}

	/**
	 * A message post from an activated device: the backend-credential test (4000/300), forgot and reset password
	 * (4000/500, 4000/400), the app-upgrade check (9000/1300), business data (8000) or an admin message (9000), which is kept.
	 */
	private Reply message(Request request) {
		Activation activation = postingActivation(request);
		if (activation == null) {
			return refusal(request);
		}
		switch (request.get("MSG_TYPE") + "/" + request.get("MSG_SUB_TYPE")) {
		case "4000/300":
			return testBackendCredentials(request, activation);
		case "4000/500":
			return forgotPassword(request);
		case "4000/400":
			return resetPassword(request);
		case "9000/1300":
			return appUpgrade(request);
		default:
			break;
		}
		switch (request.get("MSG_TYPE")) {
		case "8000":
			return dataMessage(activation, request);
		case "9000":
			taken(activation.activationId).add(new LinkedHashMap<String, String>(request.form));
			return new Reply(200);
		default:
			return new Reply(400).text("Unsupported message type " + request.get("MSG_TYPE"));
		}
	}

	/**
	 * Business data, answered with the entities sent: at once (SYNC), or through the inbox under a new conversation
	 * id (ASYNC; a CLIENT_MSG_ID already taken is refused as a duplicate).
	 */
	private Reply dataMessage(Activation activation, Request request) {
		boolean async = "ASYNC".equals(request.get("SYNC"));
		String clientMessageKey = activation.activationId + "\n" + request.get("CLIENT_MSG_ID");
		if (async && asyncConversations.containsKey(clientMessageKey)) {
			return new Reply(200).header("X_CYNODEX_SYSTEM_ERROR", "9");
		}
		taken(activation.activationId).add(new LinkedHashMap<String, String>(request.form));
		QueuedMessage reply = dataReply(activation.user.company, request, async ? UUID.randomUUID().toString() : "");
		if (!async) {
			Reply answer = new Reply(200).header("X-CYNODEX-MESSAGE-TYPE", "8000")
					.header("X-CYNODEX-MESSAGE-SUB-TYPE", String.valueOf(reply.subType)).xml(reply.body);
			return reply.requestType.isEmpty() ? answer : answer.header("REQUEST_TYPE", reply.requestType);
		}
		asyncConversations.put(clientMessageKey, reply.conversationId);
		inbox(activation.activationId).add(reply);
		return new Reply(200).header("X-CYNODEX-CONVERSATION-ID", reply.conversationId);
	}

	/**
	 * The reply to business data: custom data (700, 900) comes back as it was sent; otherwise the business entities
	 * sent come back in a Root (with a Meta naming them for a PULL; as kept now for a RQST), or a FAILURE info message
	 * when none was sent.
	 */
	private QueuedMessage dataReply(String company, Request request, String conversationId) {
		int subType = Integer.parseInt(request.get("MSG_SUB_TYPE"));
		String requestType = request.get("REQUEST_TYPE");
		String sent = request.get("MSG");
		if (subType == 700 || subType == 900) {
			return new QueuedMessage(conversationId, 8000, subType, requestType, sent);
		}
		StringBuilder xml = new StringBuilder("<Root>");
		Matcher entities = BUSINESS_ENTITIES.matcher(sent);
		if (entities.find()) {
			if ("PULL".equals(requestType)) {
				xml.append("<Meta d=\"false\">");
				for (Matcher name = BE_NAME.matcher(entities.group()); name.find();) {
					element(xml, "BEName", name.group(1));
				}
				xml.append("</Meta>");
			}
			xml.append("RQST".equals(requestType) ? submitted(company, entities.group()) : entities.group());
		} else {
			xml.append("<InfoMessage>");
			element(xml, "category", "FAILURE");
			element(xml, "message", "No business entity sent to " + request.get("FNC_ID"));
			xml.append("</InfoMessage>");
		}
		return new QueuedMessage(conversationId, 8000, 600, requestType, xml.append("</Root>").toString());
	}

	/**
	 * The submitted entities as they now stand: an entity of a deployed application is kept by company, business entity
	 * and header GID; the header and items sent replace the kept ones of the same structure and GID, the others stay
	 * (the client sends only its changed items). Others come back as sent.
	 */
	private String submitted(String company, String sent) {
		StringBuilder xml = new StringBuilder();
		for (Matcher entity = BUSINESS_ENTITY.matcher(sent); entity.find();) {
			Map<String, String> structures = new LinkedHashMap<String, String>();
			for (Matcher structure = STRUCTURE.matcher(entity.group(3)); structure.find();) {
				structures.put(gidKey(structure.group(2), structure.group()), structure.group());
			}
			if (structures.isEmpty() || structures.containsKey(null)) {
				xml.append(entity.group());
				continue;
			}
			Map<String, String> kept = keptEntities.computeIfAbsent(company + "\n" + entity.group(2) + "\n" + structures.keySet().iterator().next(),
					key -> new LinkedHashMap<String, String>());
			synchronized (kept) {
				kept.putAll(structures);
				xml.append(entity.group(1)).append(String.join("", kept.values())).append("</BE>");
			}
		}
		return xml.toString();
	}

	/** The name and GID values of a structure element (H or I), or null for a structure of no deployed application. */
	private String gidKey(String structureName, String element) {
		List<String> gids = gidFields.get(structureName);
		if (gids == null) {
			return null;
		}
		Map<String, String> fields = new HashMap<String, String>();
		for (Matcher field = FIELD.matcher(element); field.find();) {
			fields.put(field.group(1), field.group(2));
		}
		StringBuilder key = new StringBuilder(structureName);
		for (String gid : gids) {
			key.append('\n').append(fields.getOrDefault(gid, ""));
		}
		return key.toString();
	}

	/** The GET a wiped device sends to the URL of its wipe message (ACT_ID in the query): the confirmation is kept. */
	private Reply wipeConfirmation(Request request) {
		String query = request.exchange.getRequestURI().getRawQuery();
		Matcher actId = WIPED_ACT_ID.matcher(query == null ? "" : query);
		Activation activation = actId.find() ? activations.get(URLDecoder.decode(actId.group(1), StandardCharsets.UTF_8)) : null;
		if (activation == null) {
			return new Reply(404).text("No such activation");
		}
		Map<String, String> confirmation = new LinkedHashMap<String, String>();
		confirmation.put("WIPE_CONFIRMED", activation.activationId);
		taken(activation.activationId).add(confirmation);
		return new Reply(200);
	}

	/** 4000/300: BACKEND_LOGIN_LOGIN_1 is "PORT~!~USER~!~PASSWORD", AES-encrypted with the activation's key; checked against the backend users. */
	private Reply testBackendCredentials(Request request, Activation activation) {
		String[] credential = decryptAes(activation.secKey, request.get("BACKEND_LOGIN_LOGIN_1")).split("~!~", 3);
		if (credential.length < 3) {
			return infoMessage(4000, 300, "FAILURE", "No backend credentials received");
		}
		if (credential[2].equals(backendPasswords.get(userKey(credential[0], credential[1])))) {
			return infoMessage(4000, 300, "SUCCESS", "Logged in to " + credential[0] + " as " + credential[1]);
		}
		return infoMessage(4000, 300, "FAILURE", "Cannot log in to " + credential[0] + " as " + credential[1]);
	}

	/**
	 * Attachments of an activated device: a multipart upload (ACTION UPLOAD_ATTACHMENT, UPLOAD_LOG or UPLOAD_DATA) is kept
	 * under a new GUID; DOWNLOAD_ATTACHMENT answers the bytes kept under GUID. X_ATTACHMENT_STATUS says SUCCESS or ERROR,
	 * an ERROR with its reason as the body.
	 */
	private Reply attachment(Request request) {
		String action = request.get("ACTION");
		if (checkedUser(request) == null) {
			return new Reply(200).header("X_ATTACHMENT_STATUS", "ERROR").text("Invalid credentials");
		}
		if ("DOWNLOAD_ATTACHMENT".equals(action)) {
			StoredFile file = files.get(request.get("GUID"));
			if (file == null) {
				return new Reply(200).header("X_ATTACHMENT_STATUS", "ERROR").text("No attachment with GUID " + request.get("GUID"));
			}
			Reply reply = new Reply(200).header("X_ATTACHMENT_STATUS", "SUCCESS");
			reply.body = file.bytes;
			return reply;
		}
		if (action.startsWith("UPLOAD_") && request.file != null) {
			return new Reply(200).header("X_ATTACHMENT_STATUS", "SUCCESS").header("X_ATTACHMENT_GUID", keepFile(action, request.file));
		}
		return new Reply(400).text("Unsupported attachment request " + action);
	}

	private String keepFile(String action, byte[] bytes) {
		String guid = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
		files.put(guid, new StoredFile(action, bytes));
		return guid;
	}

	// ---- Message path: the sub-types of the login variants ----

	/** 4000/500 from an activated device: mails the user a token to set a new password with (4000/400). */
	private Reply forgotPassword(Request request) {
		User user = checkedUser(request);
		String token = newToken();
		resetTokens.put(token, user);
		mails.put(user.email, token);
		return infoMessage(4000, 500, "SUCCESS", "A token to reset the password was sent to " + user.email);
	}

	/** 4000/400: the token of 4000/500 (once) sets the password X-CYNODEX-NEW-PASSWORD of its user. */
	private Reply resetPassword(Request request) {
		User user = checkedUser(request);
		if (!resetTokens.remove(request.get("X-CYNODEX-FORGOT-TOKEN"), user) || request.get("X-CYNODEX-NEW-PASSWORD").isEmpty()) {
			return infoMessage(4000, 400, "FAILURE", "Invalid token");
		}
		user.passwordMd5 = md5Hex(request.get("X-CYNODEX-NEW-PASSWORD"));
		return infoMessage(4000, 400, "SUCCESS", "The password was changed");
	}

	/** 9000/1300: the newest version (setAppUpgrade) and its download URL; without one, the version the app has. */
	private Reply appUpgrade(Request request) {
		Matcher current = CURRENT_VERSION_ELEMENT.matcher(request.get("MSG"));
		StringBuilder xml = new StringBuilder("<Root type=\"9000\"><data subtype=\"1300\">");
		element(xml, "NewVersion", upgradeVersion != null ? upgradeVersion : current.find() ? current.group(1) : "");
		element(xml, "URL", upgradeUrl != null ? upgradeUrl : "");
		xml.append("</data></Root>");
		return new Reply(200).header("X-CYNODEX-MESSAGE-TYPE", "9000").header("X-CYNODEX-MESSAGE-SUB-TYPE", "1300").xml(xml.toString());
	}

	// ---- Register ----

	/**
	 * 4000/600: creates the user (PWD is the MD5 of the password; the e-mail address is not verified until
	 * verifyEmail) and answers with the activation, which is confirmed once the address is verified.
	 */
	private Reply register(Request request) {
		String company = request.get("COMPANY_ALIAS");
		String userId = request.get("MUSID");
		if (users.containsKey(userKey(company, userId))) {
			return infoMessage(4000, 600, "FAILURE", "User " + userId + " already exists");
		}
		User user = new User(company, userId, "", request.get("X-REGISTER-FIRST-NAME"), request.get("X-REGISTER-LAST-NAME"),
				request.get("EMAIL"), new ArrayList<String>());
		user.passwordMd5 = request.get("PWD");
		unverifiedUsers.add(user);
		users.put(userKey(company, userId), user);
		return activate(user, request);
	}

	// ---- Password-less login and single sign-on ----

	/** 4000/700 (no password, no token): mails the user a login link with a one-time token; the answer has no body. */
	private Reply sendLoginLink(Request request) {
		String company = request.get("COMPANY_ALIAS");
		String name = request.get("MUSID");
		User user = users.get(userKey(company, name));
		if (user == null) {
			user = users.values().stream().filter(other -> other.company.equalsIgnoreCase(company) && other.email.equalsIgnoreCase(name))
					.findFirst().orElse(null);
		}
		if (user == null) {
			return infoMessage(4000, 700, "FAILURE", "Unknown user");
		}
		String token = newToken();
		loginTokens.put(token, new LoginToken(user, System.currentTimeMillis() + tokenLifetimeMillis));
		mails.put(user.email, "cynodex://?action=login&token=" + token + "&ump=" + encode(baseUrl(request))
				+ "&company=" + encode(user.company) + "&email=" + encode(user.email));
		return new Reply(200).header("X-CYNODEX-MESSAGE-TYPE", "4000").header("X-CYNODEX-MESSAGE-SUB-TYPE", "700");
	}

	/** The user of a login link token, until the login with it is answered; an expired or unknown one gives null. */
	private User loginTokenUser(String token) {
		LoginToken loginToken = loginTokens.get(token);
		return (loginToken == null || loginToken.expires < System.currentTimeMillis()) ? null : loginToken.user;
	}

	/**
	 * The SSO (SAML2) address: a login form for user and password; right ones redirect to the app's link
	 * cynodex://?action=login&company=..&token=.., the token the app then sends as JWT_TOKEN.
	 */
	private Reply ssoLogin(Request request) {
		String company = queryParameter(request, "company");
		boolean posted = "POST".equals(request.exchange.getRequestMethod());
		if (posted) {
			User user = users.get(userKey(company, request.get("user")));
			if (user != null && user.passwordMd5.equals(md5Hex(request.get("password")))) {
				String token = newToken();
				ssoTokens.put(token, user);
				return new Reply(302).header("Location", "cynodex://?action=login&company=" + encode(user.company) + "&token=" + token);
			}
		}
		String form = "<html><body><form method=\"post\"><p>" + (posted ? "Invalid credentials" : "Sign in to " + escape(company))
				+ "</p><input name=\"user\"/><input name=\"password\" type=\"password\"/><input type=\"submit\"/></form></body></html>";
		return new Reply(posted ? 401 : 200).text(form).header("Content-Type", "text/html; charset=UTF-8");
	}

	// ---- Helpers ----

	/** As the client's PasscodeGenerator: HMAC-SHA1 (key: one-time secret + FEUSERID) over the minute of the message time, 6 digits. */
	private static String oneTimePin(Activation activation, String messageTime) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			long step = format.parse(messageTime).getTime() / 60000L;
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((activation.oneTimeSecret + activation.feUserId).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
			int offset = hash[hash.length - 1] & 0x0f;
			return String.format(Locale.US, "%06d", (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff) % 1000000);
		} catch (ParseException e) {
			return "";
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** AES/ECB/PKCS5 with the activation's key, of Base64 text as the client's Security.encryptAES writes it (with line breaks). */
	private static String decryptAes(String base64Key, String base64Text) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(base64Key), "AES"));
			return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64Text)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return "";
		}
	}

	/** The confirmed activation of the posting frontend (FEUSERID) if MUSID, PWD and its one-time pin are right, else null. */
	private Activation postingActivation(Request request) {
		User user = checkedUser(request);
		Activation activation = user == null ? null : frontends.get(frontendKey(user, request.get("FEUSERID")));
		return activation != null && activation.confirmed
				&& oneTimePin(activation, request.get("X-CYNODEX-MESSAGE-TIME")).equals(request.get("ONE_TIME_TOKEN")) ? activation : null;
	}

	/** The platform error for a device that postingActivation refused: 1 user unknown, 4 password changed, 2 frontend unknown. */
	private Reply refusal(Request request) {
		User user = users.get(userKey(request.get("COMPANY_ALIAS"), request.get("MUSID")));
		String code = user == null ? "1" : !credentialsMatch(user, request) ? "4" : "2";
		return new Reply(200).header("X_CYNODEX_SYSTEM_ERROR", code);
	}

	private List<QueuedMessage> inbox(String activationId) {
		return inboxes.computeIfAbsent(activationId, id -> Collections.synchronizedList(new ArrayList<QueuedMessage>()));
	}

	private List<Map<String, String>> taken(String activationId) {
		return takenMessages.computeIfAbsent(activationId, id -> Collections.synchronizedList(new ArrayList<Map<String, String>>()));
	}

	private static String frontendKey(User user, String feUserId) {
		return userKey(user.company, user.userId) + "\n" + feUserId;
	}

	/** The user named by COMPANY_ALIAS and MUSID if PWD is right (or the user of a login link or SSO token), else null. */
	private User checkedUser(Request request) {
		if (!request.get("X-ONE-TIME-LOGIN-TOKEN").isEmpty()) {
			return loginTokenUser(request.get("X-ONE-TIME-LOGIN-TOKEN"));
		}
		if (!request.get("JWT_TOKEN").isEmpty()) {
			return ssoTokens.get(request.get("JWT_TOKEN"));
		}
		User user = users.get(userKey(request.get("COMPANY_ALIAS"), request.get("MUSID")));
		return (user != null && passwordMatches(user, request)) ? user : null;
	}

	/** The password (PWD) is right, or the device logged in by SSO and sends the user's token (JWT_TOKEN). */
	private boolean credentialsMatch(User user, Request request) {
		return passwordMatches(user, request) || ssoTokens.get(request.get("JWT_TOKEN")) == user;
	}

	/** PWD must be md5hex(md5hex(password) + X-CYNODEX-MESSAGE-TIME), as the client's MD5Encryption computes it. */
	private static boolean passwordMatches(User user, Request request) {
		String expected = md5Hex(user.passwordMd5 + request.get("X-CYNODEX-MESSAGE-TIME"));
		return expected.equalsIgnoreCase(request.get("PWD"));
	}

	private static String md5Hex(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private String scheme() {
		return server instanceof HttpsServer ? "https://" : "http://";
	}

	/** The server URL as the client addressed it (its Host header), e.g. http://127.0.0.1:8080/UMP. */
	private String baseUrl(Request request) {
		String host = request.exchange.getRequestHeaders().getFirst("Host");
		if (host == null || host.isEmpty()) {
			host = getUrl().substring(scheme().length(), getUrl().length() - CONTEXT.length());
		}
		return scheme() + host + CONTEXT;
	}

	private String newToken() {
		StringBuilder token = new StringBuilder();
		for (int i = 0; i < 12; i++) {
			token.append(BASE32.charAt(random.nextInt(BASE32.length())));
		}
		return token.toString();
	}

	/** Base64(AES/ECB/PKCS5(key, text)), as the client's Security.decryptAES reads it with the Base64 key of SEC_KEY. */
	private static String encryptAES(byte[] key, String text) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String queryParameter(Request request, String name) {
		String query = request.exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return "";
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static Reply infoMessage(int type, int subType, String category, String message) {
		StringBuilder xml = new StringBuilder("<Response><InfoMessage>");
		element(xml, "category", category);
		if (message != null) {
			element(xml, "message", message);
		}
		xml.append("</InfoMessage></Response>");
		return new Reply(200).header("X-CYNODEX-MESSAGE-TYPE", String.valueOf(type))
				.header("X-CYNODEX-MESSAGE-SUB-TYPE", String.valueOf(subType)).xml(xml.toString());
	}

	private static void element(StringBuilder xml, String name, String value) {
		xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	private static String userKey(String company, String userId) {
		return company.toUpperCase(Locale.ROOT) + "\n" + userId.toUpperCase(Locale.ROOT);
	}

	// ---- HTTP plumbing ----

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Route route = routes.get(exchange.getRequestURI().getPath().substring(CONTEXT.length()));
			Reply reply;
			if (route == null) {
				reply = new Reply(404).text("Not found: " + exchange.getRequestURI().getPath());
			} else {
				try {
					reply = route.handle(new Request(exchange));
				} catch (RuntimeException e) {
					System.err.println("PlatformServer: error on " + exchange.getRequestURI() + ": " + e);
					reply = new Reply(500).text("Server error: " + e);
				}
			}
			exchange.getResponseHeaders().set("X-CYNODEX-SERVER-ID", serverId);
			for (Map.Entry<String, String> header : reply.headers.entrySet()) {
				exchange.getResponseHeaders().set(header.getKey(), header.getValue());
			}
			exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
			if (reply.body.length > 0) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(reply.body);
				}
			}
		} finally {
			exchange.close();
		}
	}

	private interface Route {
		Reply handle(Request request) throws IOException;
	}

	/** A request and, for a form post (plain or gzip) or a multipart upload, its fields (and the uploaded file). */
	private static final class Request {
		final HttpExchange exchange;
		final Map<String, String> form = new HashMap<String, String>();
		byte[] file;

		Request(HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			InputStream in = exchange.getRequestBody();
			if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
				in = new GZIPInputStream(in);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			byte[] body = bytes.toByteArray();
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			if (contentType == null || contentType.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
				for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
					if (!pair.isEmpty()) {
						int equals = pair.indexOf('=');
						String name = equals < 0 ? pair : pair.substring(0, equals);
						String value = equals < 0 ? "" : pair.substring(equals + 1);
						form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
					}
				}
			} else if (contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
				readParts(body, contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()));
			}
		}

		/** The parts of a multipart form: the client URL-encodes the text values; the part named "file" is the file. */
		private void readParts(byte[] body, String boundary) {
			for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
				int headersEnd = part.indexOf("\r\n\r\n");
				Matcher name = PART_NAME.matcher(headersEnd < 0 ? "" : part.substring(0, headersEnd));
				if (!name.find()) {
					continue;
				}
				byte[] content = part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
				if ("file".equals(name.group(1))) {
					file = content;
				} else {
					form.put(name.group(1), URLDecoder.decode(new String(content, StandardCharsets.UTF_8), StandardCharsets.UTF_8));
				}
			}
		}

		/** A form field, "" when absent. */
		String get(String name) {
			String value = form.get(name);
			return value == null ? "" : value;
		}
	}

	private static final class Reply {
		final int status;
		final Map<String, String> headers = new LinkedHashMap<String, String>();
		byte[] body = new byte[0];

		Reply(int status) {
			this.status = status;
		}

		Reply header(String name, String value) {
			headers.put(name, value);
			return this;
		}

		Reply xml(String xml) {
			headers.put("Content-Type", "text/xml; charset=UTF-8");
			body = xml.getBytes(StandardCharsets.UTF_8);
			return this;
		}

		Reply text(String text) {
			headers.put("Content-Type", "text/plain; charset=UTF-8");
			body = text.getBytes(StandardCharsets.UTF_8);
			return this;
		}
	}

	private static final class User {
		final String company;
		final String userId;
		volatile String passwordMd5;
		final String firstName;
		final String lastName;
		final String email;
		final List<String> frontendIds;

		User(String company, String userId, String password, String firstName, String lastName, String email, List<String> frontendIds) {
			this.company = company;
			this.userId = userId;
			this.passwordMd5 = md5Hex(password);
			this.firstName = firstName;
			this.lastName = lastName;
			this.email = email;
			this.frontendIds = frontendIds;
		}
	}

	private static final class StoredFile {
		final String action;
		final byte[] bytes;

		StoredFile(String action, byte[] bytes) {
			this.action = action;
			this.bytes = bytes;
		}
	}

	/** A message waiting in an activation's inbox. */
	private static final class QueuedMessage {
		final String conversationId;
		final int type;
		final int subType;
		final String requestType;
		final String body;

		QueuedMessage(String conversationId, int type, int subType, String requestType, String body) {
			this.conversationId = conversationId;
			this.type = type;
			this.subType = subType;
			this.requestType = requestType;
			this.body = body;
		}
	}

	private static final class LoginToken {
		final User user;
		final long expires;

		LoginToken(User user, long expires) {
			this.user = user;
			this.expires = expires;
		}
	}

	private static final class Activation {
		final String activationId;
		final User user;
		final String feUserId;
		final String oneTimeSecret;
		final String secKey;
		volatile boolean confirmed;

		Activation(String activationId, User user, String feUserId, String oneTimeSecret, String secKey) {
			this.activationId = activationId;
			this.user = user;
			this.feUserId = feUserId;
			this.oneTimeSecret = oneTimeSecret;
			this.secKey = secKey;
		}
	}
}
