/*
 * Gives every test a freshly started cloud server and a prepared Activity, and records each event
 * the SDK delivers so that tests can wait for it. Before each test, startCloud clears the SDK's
 * static helpers, starts a StandInCloud for the app "demo", sets the Activity's ANDROID_ID to
 * DEVICE, grants READ_PHONE_STATE and registers a Recorder. Tests then call initialize and
 * awaitEvent, which keep running the main looper until the event they expect shows up. The events
 * list and initResult are state shared between the callbacks and the test, and the helpers either
 * reset or consume them.
 */
package com.Talvatia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import cloud.StandInCloud;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the stand-in cloud and an Activity that holds READ_PHONE_STATE, and records the events
 * the SDK hands to the host's delegate.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTestCase {
	/**
	 * This ANDROID_ID is written in startCloud, so the cloud sees the test as this device.
	 * Subclasses use the same value as the sender, the inbox key and the device being looked up.
	 */
	static final String DEVICE = "device-1";
	protected StandInCloud cloud;
	protected String baseURL;
	protected Activity activity;
	/**
	 * An event stays here until awaitEvent removes it, so events that no test checks remain in the
	 * list until the test instance is gone.
	 */
	protected final List<TalvaTiaEvent> events = new ArrayList<TalvaTiaEvent>();
	/** The outcome handed to the last OnInitListener: "success: ..." or "failed: ...". */
	protected String initResult;

	protected class Recorder implements TalvaTiaEventDelegate {
		@Override
		public void onEventReceived(TalvaTiaEvent event) {
			events.add(event);
		}
	}

	protected final Talvatia.OnInitListener initListener = new Talvatia.OnInitListener() {
		public void onSuccess(String response) {
			initResult = "success: " + response;
		}

		public void onFailed(String message) {
			initResult = "failed: " + message;
		}
	};

	@Before
	public void startCloud() throws Exception {
		// These static fields outlive a single test, because JUnit runs many tests in the same
		// JVM. Clearing them means nothing held there carries over from an earlier test.
		TalvaTiaPush.internalPush = null;
		TalvaTiaCloudSecure.internalSecure = null;
		TalvaTiaEncryptor.encryptor = null;
		useCloud("1", true);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// The recorder is registered before any initialize call, so the PLUGIN_INITIALIZE event
		// that initialize waits for is always caught.
		Talvatia.Init().addEventListener(new Recorder());
	}

	@After
	public void stopCloud() {
		cloud.stop();
	}

	/** Starts the stand-in cloud of the app "demo" with these settings, in place of a running one. */
	protected void useCloud(String securityLevel, boolean secureDataAllowed) throws Exception {
		// A test may call useCloud after startCloud has already started a server. Stopping that
		// one first leaves only a single server running, and baseURL is replaced so that later
		// initialize calls reach the new one.
		if (cloud != null)
			cloud.stop();
		cloud = new StandInCloud("demo", "project-1", "ldap-user", "ldap-pass", "open sesame", securityLevel, secureDataAllowed);
		baseURL = cloud.start();
	}

	/** Initializes against the stand-in and waits for the outcome. */
	protected Talvatia initialize(String ldapPass) {
		// initResult is cleared so that a caller can tell the outcome of this call apart from one
		// left by an earlier call.
		initResult = null;
		Talvatia.Init().initializeApp(activity, "demo", "project-1", baseURL, "ldap-user", ldapPass, initListener);
		// The wait is on the event, not on initResult, so a failed initialization returns as well.
		// The caller then reads initResult.
		awaitEvent(EventConstants.PLUGIN_INITIALIZE);
		return Talvatia.Init();
	}

	protected Talvatia initialize() {
		initialize("ldap-pass");
		// The password the cloud was started with is used here. Any failure stops the test at once
		// and shows the failure message, so callers can assume a working SDK.
		if (!initResult.startsWith("success"))
			fail(initResult);
		return Talvatia.Init();
	}

	/** Runs the UI thread until the condition holds. */
	protected void await(BooleanSupplier condition) {
		// The deadline is 20 seconds. On each pass the loop runs the queued main-looper tasks and
		// then sleeps 5 ms, which gives work on other threads time to post its results back.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			// Callbacks posted to the main looper only run when it is idled here. Without this
			// call the condition could stay false until the timeout.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits for the next event of the type and takes it from the record. */
	protected TalvaTiaEvent awaitEvent(String type) {
		// A one-element array is used because the lambda can only capture effectively final
		// locals, yet it must hand back the match.
		TalvaTiaEvent[] found = new TalvaTiaEvent[1];
		await(() -> {
			for (TalvaTiaEvent event : events)
				if (event.type.equals(type)) {
					found[0] = event;
					return true;
				}
			return false;
		});
		// Only the first matching event is removed. Two events of the same type are therefore
		// returned by two calls, in the order they were recorded.
		events.remove(found[0]);
		return found[0];
	}
}
