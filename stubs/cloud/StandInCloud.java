/*
 * STAND-IN for the Talvatia cloud, which can't be had here. A small working replacement on
 * com.sun.net.httpserver, started in-process on a free loopback port by the tests and the example.
 * It serves one app, keeps its state in memory, makes a real RSA key pair and AES key and IV, and
 * checks what it is sent: credentials, the device token, known users and devices.
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class StandInCloud {
	/** The rule message GetIoTDeviceStatus answers while an action is queued. */
	static final String RULE_MESSAGE = "Invalid action - device is protected for an alarm";

	/** One reply of a call: a code of the client's parser and a message, with data on success. */
	static class Refusal extends Exception {
		final String code;

		Refusal(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	interface Action {
		JSONObject handle(JSONObject body, HttpExchange exchange) throws Exception;
	}

	/** A device of the app, known once it initialized (or was added by addDevice). */
	public static class Device {
		public final String id;
		public final String publicKey;
		public final String token = UUID.randomUUID().toString();

		Device(String id, String publicKey) {
			this.id = id;
			this.publicKey = publicKey;
		}
	}

	public final String appName, projectID, ldapUser, ldapPass, passPhrase, securityLevel;
	public final boolean secureDataAllowed;
	final KeyPair serverKeys;
	final byte[] aesKey = new byte[16], aesIV = new byte[16];
	final Map<String, Action> actions = new HashMap<>();
	public final Map<String, Device> devices = new ConcurrentHashMap<>();
	private final Map<String, List<JSONObject>> received = new ConcurrentHashMap<>();
	private HttpServer server;
	public final StandInPush push;
	public final StandInSecure secure;
	public final StandInE2EE e2ee;
	public final StandInProtection protection;

	public StandInCloud(String appName, String projectID, String ldapUser, String ldapPass, String passPhrase,
			String securityLevel, boolean secureDataAllowed) throws Exception {
		this.appName = appName;
		this.projectID = projectID;
		this.ldapUser = ldapUser;
		this.ldapPass = ldapPass;
		this.passPhrase = passPhrase;
		this.securityLevel = securityLevel;
		this.secureDataAllowed = secureDataAllowed;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		serverKeys = generator.generateKeyPair();
		new SecureRandom().nextBytes(aesKey);
		new SecureRandom().nextBytes(aesIV);

		actions.put("InitializeApp", this::initializeApp);
		actions.put("ValidatePassPhrase", (body, exchange) -> {
			deviceOf(body, exchange);
			if (!passPhrase.equals(body.optString("passphrase")))
				throw new Refusal("R002", "Invalid passphrase");
			return ok("Passphrase accepted", null);
		});
		actions.put("RegisterOAuth", (body, exchange) -> {
			deviceOf(body, exchange);
			return ok("OAuth token registered", null);
		});
		actions.put("LogAppEvent", (body, exchange) -> {
			deviceOf(body, exchange);
			return ok("Event logged", null);
		});
		push = new StandInPush(this);
		secure = new StandInSecure(this);
		e2ee = new StandInE2EE(this);
		protection = new StandInProtection(this);
	}

	/** Starts on a free loopback port and returns the base config URL. */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::serve);
		server.createContext("/e2ee/", e2ee::download);
		server.start();
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The bodies of the calls of one action, in the order they came. */
	public List<JSONObject> received(String action) {
		return received.getOrDefault(action, new ArrayList<>());
	}

	private synchronized void serve(HttpExchange exchange) throws IOException {
		String reply;
		try {
			URI uri = exchange.getRequestURI();
			String action = uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1);
			JSONObject body = new JSONObject("POST".equals(exchange.getRequestMethod())
					? new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8) : "{}");
			if (uri.getQuery() != null)
				for (String pair : uri.getQuery().split("&"))
					body.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			received.computeIfAbsent(action, a -> new ArrayList<>()).add(body);
			Action handler = actions.get(action);
			if (handler == null)
				throw new Refusal("R001", "Invalid action " + action);
			reply = handler.handle(body, exchange).toString();
		} catch (Refusal refusal) {
			reply = failure(refusal.code, refusal.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			reply = failure("R005", String.valueOf(e));
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String failure(String code, String message) {
		return "{\"rtn_code\":\"" + code + "\",\"rtn\":\"fail\",\"message\":" + JSONObject.quote(message) + "}";
	}

	static JSONObject ok(String message, JSONObject data) throws Exception {
		JSONObject reply = new JSONObject().put("rtn_code", "R000").put("rtn", "ok").put("message", message);
		return data == null ? reply : reply.put("data", data);
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	/** The device the call names, once its app is this one and its token header is the device's. */
	Device deviceOf(JSONObject body, HttpExchange exchange) throws Refusal {
		if (!appName.equals(body.optString("appname")))
			throw new Refusal("R002", "Unknown app");
		Device device = devices.get(body.optString("deviceid"));
		if (device == null)
			throw new Refusal("R004", "Unknown device");
		if (!device.token.equals(exchange.getRequestHeaders().getFirst("token")))
			throw new Refusal("R007", "Invalid token");
		return device;
	}

	private JSONObject initializeApp(JSONObject body, HttpExchange exchange) throws Exception {
		if (!appName.equals(body.optString("appname")) || !projectID.equals(body.optString("appkey")))
			throw new Refusal("R002", "Unknown app or project ID");
		if (!ldapUser.equals(body.optString("ldapuser")) || !ldapPass.equals(body.optString("ldappass")))
			throw new Refusal("R002", "Invalid LDAP user or password");
		if (body.optString("deviceid").isEmpty() || body.optString("publickey").isEmpty())
			throw new Refusal("R003", "Device ID and public key are required");
		Device device = new Device(body.getString("deviceid"), body.getString("publickey"));
		devices.put(device.id, device);

		String keyText = Base64.getEncoder().encodeToString(aesKey);
		String ivText = Base64.getEncoder().encodeToString(aesIV);
		return ok("App initialized", new JSONObject()
				.put("rsaprivatekey", Base64.getEncoder().encodeToString(serverKeys.getPrivate().getEncoded()))
				.put("aeskey", rsaEncrypt(serverKeys.getPublic(), keyText.getBytes(StandardCharsets.UTF_8)))
				.put("aesiv", rsaEncrypt(serverKeys.getPublic(), ivText.getBytes(StandardCharsets.UTF_8)))
				.put("token", aesEncrypt(device.token))
				.put("securitylevel", securityLevel)
				.put("securitytype", "RSA")
				.put("securedataallowed", secureDataAllowed));
	}

	static String rsaEncrypt(PublicKey key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return Base64.getEncoder().encodeToString(cipher.doFinal(data));
	}

	static PublicKey publicKeyOf(String x509) throws Exception {
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(x509)));
	}

	/** AES/CBC with the app's key and IV, the way the client's encryptor reads it. */
	String aesEncrypt(String text) throws Exception {
		return Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	String aesDecrypt(String base64) throws Exception {
		return new String(aes(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
	}

	private Cipher aes(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(aesIV));
		return cipher;
	}
}
