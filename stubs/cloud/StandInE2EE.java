/*
 * STAND-IN part of the Talvatia cloud stand-in (see StandInCloud): its E2EE calls. It lists the
 * app's devices with their public keys, keeps what each device was sent (messages and files, as
 * the sender encrypted them) and serves the files' encrypted bytes under /e2ee/.
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInE2EE {
	/** A second device of the app, with a key pair of its own, that never initializes here. */
	public static final String PEER = "peer-device";

	private final StandInCloud cloud;
	/** What each receiving device was sent, in the form GetE2EEData lists it. */
	public final Map<String, List<JSONObject>> inbox = new ConcurrentHashMap<>();
	/** The uploaded files by file id: receiver, sender, its public key, aeskey, signature, bytes. */
	private final Map<String, JSONObject> files = new ConcurrentHashMap<>();

	StandInE2EE(StandInCloud cloud) throws Exception {
		this.cloud = cloud;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		cloud.devices.put(PEER, new StandInCloud.Device(PEER,
				Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded())));

		cloud.actions.put("GetE2EEUsers", (body, exchange) -> {
			cloud.deviceOf(body, exchange);
			JSONArray users = new JSONArray();
			for (StandInCloud.Device device : cloud.devices.values())
				users.put(new JSONObject().put("deviceid", device.id).put("publickey", device.publicKey));
			return StandInCloud.ok("Users fetched", new JSONObject().put("E2EEUsers", users));
		});
		cloud.actions.put("SendE2EEMessage", (body, exchange) -> {
			StandInCloud.Device sender = cloud.deviceOf(body, exchange);
			inboxOf(body, "message", "aeskey", "signature").add(sent(sender).put("message", body.getString("message"))
					.put("aeskey", body.getString("aeskey")).put("signature", body.getString("signature"))
					.put("publickey", sender.publicKey));
			return StandInCloud.ok("Message sent", null);
		});
		cloud.actions.put("SendE2EEFile", (body, exchange) -> {
			StandInCloud.Device sender = cloud.deviceOf(body, exchange);
			List<JSONObject> receiverInbox = inboxOf(body, "filename", "file", "aeskey", "signature");
			String id = UUID.randomUUID().toString();
			files.put(id, new JSONObject(body, new String[] { "receiverdeviceid", "filename", "file", "aeskey", "signature" })
					.put("senderdeviceid", sender.id).put("publickey", sender.publicKey));
			receiverInbox.add(sent(sender).put("filename", body.getString("filename")).put("fileid", id));
			return StandInCloud.ok("File sent", null);
		});
		cloud.actions.put("GetE2EEData", (body, exchange) -> {
			StandInCloud.Device device = cloud.deviceOf(body, exchange);
			return StandInCloud.ok("Data fetched",
					new JSONObject().put("E2EEMessages", new JSONArray(inbox.getOrDefault(device.id, List.of()))));
		});
		cloud.actions.put("GetE2EEFile", (body, exchange) -> {
			StandInCloud.Device device = cloud.deviceOf(body, exchange);
			String id = body.optString("fileid");
			JSONObject file = files.get(id);
			if (file == null || !device.id.equals(file.getString("receiverdeviceid")))
				throw new StandInCloud.Refusal("R004", "File not found");
			String name = URLEncoder.encode(file.getString("filename"), StandardCharsets.UTF_8).replace("+", "%20");
			return StandInCloud.ok("File found", new JSONObject().put("E2EEFile",
					new JSONObject(file, new String[] { "aeskey", "signature", "senderdeviceid", "publickey" }).put("filepath",
							"http://" + exchange.getRequestHeaders().getFirst("Host") + "/e2ee/" + id + "/" + name)));
		});
	}

	/** The inbox of the call's receiver, once it is a device of the app and the fields are given. */
	private List<JSONObject> inboxOf(JSONObject body, String... fields) throws StandInCloud.Refusal {
		for (String field : fields)
			if (body.optString(field).isEmpty())
				throw new StandInCloud.Refusal("R003", field + " is required");
		String receiver = body.optString("receiverdeviceid");
		if (!cloud.devices.containsKey(receiver))
			throw new StandInCloud.Refusal("R004", "Unknown receiver device " + receiver);
		return inbox.computeIfAbsent(receiver, r -> new ArrayList<>());
	}

	private static JSONObject sent(StandInCloud.Device sender) throws Exception {
		return new JSONObject().put("senderdeviceid", sender.id).put("sentdate", Instant.now().toString());
	}

	/** GET /e2ee/<fileid>/<name>: the encrypted bytes, for the receiving device's token only. */
	void download(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		JSONObject file = path.length > 2 ? files.get(path[2]) : null;
		StandInCloud.Device receiver = file == null ? null : cloud.devices.get(file.optString("receiverdeviceid"));
		byte[] bytes = new byte[0];
		int status = 404;
		if (receiver != null && receiver.token.equals(exchange.getRequestHeaders().getFirst("token"))) {
			bytes = Base64.getMimeDecoder().decode(file.optString("file"));
			status = 200;
		}
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
