/*
 * Exercises the Talvatia client against a cloud provided by CloudTestCase. Each test initializes,
 * either through initialize() or by calling initializeApp directly, then drives one module. It
 * checks two things: the result the listener reported and the request bodies the cloud recorded
 * per action. Cloud replies arrive asynchronously and are waited for with await or awaitEvent.
 * Refusals made inside the client are asserted at once, because the listener has already been
 * called when the call returns.
 */
package com.Talvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;

public class TalvatiaTest extends CloudTestCase {

	@Test
	public void initializeAppExchangesKeysAndSetsTheModules() {
		Talvatia talvatia = initialize();

		assertEquals("success: App initialized", initResult);
		assertNotNull(talvatia.notification);
		assertNotNull(talvatia.cloudSecure);
		assertNotNull(talvatia.e2ee);
		assertNotNull(talvatia.analytics);
		assertNotNull(talvatia.protection);
		assertNotNull(TalvaTiaEncryptor.encryptor.getRSAKeywithAlias(activity, "server-private"));
		assertEquals(2048, TalvaTiaEncryptor.encryptor.getRSAKeywithAlias(activity, "device-private").getModulus().bitLength());
		// The token kept by the encryptor must equal the one the cloud issued for DEVICE, so the
		// client read and stored the token from the init reply.
		assertEquals(cloud.devices.get(DEVICE).token, TalvaTiaEncryptor.encryptor.getToken(activity,
				TalvaTiaCloudController.sharedController.getSharedPreferences()));
	}

	@Test
	public void initializeAppReportsRefusalsAndDenials() {
		// The argument makes the cloud reject the LDAP login, and the cloud's message reaches the
		// listener prefixed with "failed: ".
		initialize("wrong");
		assertEquals("failed: Invalid LDAP user or password", initResult);

		// Without READ_PHONE_STATE, initialization stops in the client with its own message, not
		// one from the cloud.
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		Talvatia.Init().initializeApp(activity, "demo", "project-1", baseURL, "ldap-user", "ldap-pass", initListener);
		assertEquals("failed: Talvatia plugin initialization failed", initResult);
	}

	@Test
	public void passphraseIsCheckedByTheCloud() {
		Talvatia talvatia = initialize();

		talvatia.initializeAppWithPassphrase("open sesame", initListener);
		// Each passphrase check is awaited before the next call, because the next reply overwrites
		// initResult.
		await(() -> "success: Passphrase accepted".equals(initResult));
		talvatia.initializeAppWithPassphrase("guess", initListener);
		await(() -> "failed: Invalid passphrase".equals(initResult));
		// A blank passphrase is refused before any request is sent: the result is set at once, and
		// the count below stays 2, one for each earlier call.
		talvatia.initializeAppWithPassphrase("  ", initListener);
		assertEquals("failed: Passphrase cannot be empty", initResult);
		assertEquals(2, cloud.received("ValidatePassPhrase").size());
	}

	@Test
	public void oauthAndAnalyticsReachTheCloud() throws Exception {
		Talvatia talvatia = initialize();

		talvatia.registerOAuth("oauth-token", "google");
		talvatia.analytics.logCustomEvent("level", "3");
		// Waiting after each event keeps the LogAppEvent bodies in call order, so indexes 0, 1 and
		// 2 below are the custom, page and method events.
		await(() -> cloud.received("RegisterOAuth").size() == 1 && cloud.received("LogAppEvent").size() == 1);
		talvatia.analytics.logPageEvent("Home");
		await(() -> cloud.received("LogAppEvent").size() == 2);
		talvatia.analytics.logMethodEvent("onCreate");
		await(() -> cloud.received("LogAppEvent").size() == 3);

		assertEquals("google", cloud.received("RegisterOAuth").get(0).getString("provider"));
		assertEquals("oauth-token", cloud.received("RegisterOAuth").get(0).getString("oauthtoken"));
		assertEquals("3", cloud.received("LogAppEvent").get(0).getString("value"));
		assertEquals("PAGE_NAME", cloud.received("LogAppEvent").get(1).getString("key"));
		assertEquals("METHOD_NAME", cloud.received("LogAppEvent").get(2).getString("key"));
	}

	static class Inheriting extends Recorder {
		Inheriting(TalvatiaTest test) {
			// Recorder is an inner class, so the enclosing test instance must be supplied
			// explicitly to its constructor.
			test.super();
		}
	}

	@Test
	public void onlyADelegateDeclaringOnEventReceivedIsAccepted() {
		// Inheriting only inherits onEventReceived and does not declare it itself, and such a
		// delegate is refused.
		assertFalse(Talvatia.Init().addEventListener(new Inheriting(this)));
		assertTrue(Talvatia.Init().addEventListener(new Recorder()));
	}

	@Test
	public void lifecycleReportsInactivityAndChecksProtection() {
		initialize();

		Talvatia.onSuspend();
		assertEquals(true, awaitEvent(EventConstants.APP_INACTIVE).properties.get("success"));
		Talvatia.onContinue();
		// onContinue's protection check reaches the cloud asynchronously, and exactly one
		// GetIoTDeviceStatus call is expected.
		await(() -> cloud.received("GetIoTDeviceStatus").size() == 1);
	}
}
