/*
 * A one-shot permission check: goWithPermission captures the activity, the permission and the
 * listener, and start gives the listener exactly one callback per call.
 */
package com.Talvatia;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Runs the listener's granted branch when the activity holds the permission; otherwise asks for
 * it and reports the denial at once.
 */
public class PermissionHelper {

	public interface PermissionListener {
		void onPermissionGranted();

		void onPermissionDenied();
	}

	public static class Builder {
		private final Activity activity;
		private final String permission;
		private final PermissionListener listener;

		private Builder(Activity activity, String permission, PermissionListener listener) {
			this.activity = activity;
			this.permission = permission;
			this.listener = listener;
		}

		public static Builder goWithPermission(Activity activity, String permission, PermissionListener listener) {
			return new Builder(activity, permission, listener);
		}

		public void start() {
			if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
				listener.onPermissionGranted();
			} else {
				// The request code is always 0. The outcome of the system dialog is not waited
				// for, so the denial reported next only means the permission was not held at the
				// time of the call.
				activity.requestPermissions(new String[] { permission }, 0);
				listener.onPermissionDenied();
			}
		}
	}
}
