/*
 * Runs one SDK initialization end to end inside Robolectric. A StandInCloud is started and its URL
 * is passed as the config URL. The Activity is given an ANDROID_ID and READ_PHONE_STATE, and then
 * initializeApp is called. The init callback writes result, and Printer sets initialized when the
 * PLUGIN_INITIALIZE event arrives. The loop pumps the main looper so that those UI-thread posts
 * actually run. The cloud is stopped before the assertion, so a failing check still leaves it
 * stopped.
 */
package host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.Talvatia.EventConstants;
import com.Talvatia.TalvaTiaEvent;
import com.Talvatia.TalvaTiaEventDelegate;
import com.Talvatia.Talvatia;

import cloud.StandInCloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example host app, run under Robolectric: it starts the stand-in cloud, initializes the SDK
 * from an Activity and prints every event and the result.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
	private String result;
	/**
	 * Set once a PLUGIN_INITIALIZE event has been seen; the polling loop below stops on it.
	 */
	private boolean initialized;

	public class Printer implements TalvaTiaEventDelegate {
		@Override
		public void onEventReceived(TalvaTiaEvent event) {
			System.out.println("Event " + event.type + " " + event.properties);
			// The |= keeps the flag true once it is set, so events of other types arriving later
			// cannot clear it.
			initialized |= EventConstants.PLUGIN_INITIALIZE.equals(event.type);
		}
	}

	@Test
	public void run() throws Exception {
		StandInCloud cloud = new StandInCloud("demo", "project-1", "ldap-user", "ldap-pass", "open sesame", "1", true);
		String configURL = cloud.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The controller reads ANDROID_ID as its device id, so the value has to be in place before
		// initializeApp runs.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);

		Talvatia talvatia = Talvatia.Init();
		talvatia.addEventListener(new Printer());
		talvatia.initializeApp(activity, "demo", "project-1", configURL, "ldap-user", "ldap-pass",
				new Talvatia.OnInitListener() {
					public void onSuccess(String response) {
						result = "initialized: " + response;
					}

					public void onFailed(String message) {
						result = "failed: " + message;
					}
				});
		// This allows up to 2000 rounds of 10 ms, about 20 seconds. Each idle runs the
		// runOnUiThread posts queued by the SDK's worker thread. The report post is queued before
		// the event post, so once initialized is true, result has already been set.
		for (int i = 0; i < 2000 && !initialized; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		System.out.println("Result: " + result);
		cloud.stop();
		assertTrue(result, result.startsWith("initialized"));
	}
}
