/*
 * STAND-IN part of the Talvatia cloud stand-in (see StandInCloud): device protection. The console
 * that commands devices is not rebuilt; an action is queued by a plain Java call, queueAction.
 */
package cloud;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class StandInProtection {
	/** The action pending per device, as {ActionName, Event}; a new one replaces it. */
	public final Map<String, String[]> pending = new ConcurrentHashMap<>();
	/** The name each device was saved under. */
	public final Map<String, String> names = new ConcurrentHashMap<>();

	StandInProtection(StandInCloud cloud) {
		cloud.actions.put("GetIoTDeviceStatus", (body, exchange) -> {
			if (!cloud.projectID.equals(exchange.getRequestHeaders().getFirst("appkey")))
				throw new StandInCloud.Refusal("R007", "Invalid app key");
			if (!cloud.appName.equals(body.optString("appname")) || !cloud.devices.containsKey(body.optString("DeviceID")))
				throw new StandInCloud.Refusal("R004", "Unknown app or device");
			String[] action = pending.get(body.getString("DeviceID"));
			if (action == null)
				return StandInCloud.ok("No action for this device", null);
			return StandInCloud.ok(StandInCloud.RULE_MESSAGE, new JSONObject().put("ActionName", action[0]).put("Event", action[1]));
		});
		cloud.actions.put("CleanProtectionActions", (body, exchange) -> {
			StandInCloud.Device device = cloud.deviceOf(body, exchange);
			String[] action = pending.get(device.id);
			if (action == null || !action[0].equals(body.optString("actionname")))
				throw new StandInCloud.Refusal("R004", "No such action pending");
			pending.remove(device.id);
			return StandInCloud.ok("Action cleaned", null);
		});
		cloud.actions.put("SaveDevice", (body, exchange) -> {
			StandInCloud.Device device = cloud.deviceOf(body, exchange);
			if (body.optString("name").isEmpty())
				throw new StandInCloud.Refusal("R003", "Name is required");
			names.put(device.id, body.getString("name"));
			return StandInCloud.ok("Device saved", null);
		});
	}

	public void queueAction(String deviceID, String actionName, String event) {
		pending.put(deviceID, new String[] { actionName, event });
	}
}
