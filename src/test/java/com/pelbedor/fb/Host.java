package com.pelbedor.fb;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.internal.NativeProtocol;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Test helper: the host activity that drives FacebookHelper, the Facebook and Messenger apps that
 * answer the SDK's dialogs, and listeners that record the outcome they hear.
 */
final class Host {
	static final String APP_ID = "1234567890";

	/** A host activity after its onCreate and onResume have reached FacebookHelper. */
	static Activity start() {
		final Application app = RuntimeEnvironment.getApplication();
		// The SDK trusts the Facebook apps' signatures only on an emulator's debuggable build.
		ShadowBuild.setBrand("generic");
		app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		// The host app's manifest: the INTERNET permission and com.facebook.FacebookActivity.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(app, FacebookActivity.class));
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FacebookSdk.setApplicationId(APP_ID);
		FacebookSdk.setAutoLogAppEventsEnabled(true);
		FacebookHelper.onCreate(activity);
		FacebookHelper.onResume();
		return activity;
	}

	static AccessToken token(final String... permissions) {
		return new AccessToken("token", APP_ID, "42", Arrays.asList(permissions), null, null, null, null);
	}

	static IntentForResult started(final Activity activity) {
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** The web dialog parameters, or the native dialog's method arguments, of a started dialog. */
	static Bundle dialogArgs(final IntentForResult started) {
		final Bundle args = NativeProtocol.getMethodArgumentsFromIntent(started.intent);
		return args.containsKey(NativeProtocol.WEB_DIALOG_PARAMS) ? args.getBundle(NativeProtocol.WEB_DIALOG_PARAMS) : args;
	}

	/** The dialog's app returns these results, as the host activity forwards them. */
	static void answer(final IntentForResult started, final Bundle results) {
		FacebookHelper.onActivityResult(started.requestCode, Activity.RESULT_OK,
				NativeProtocol.createProtocolResultIntent(started.intent, results, null));
	}

	static Bundle results(final String key, final String value) {
		final Bundle results = new Bundle();
		results.putString(key, value);
		return results;
	}

	/**
	 * Installs a stand-in for a Facebook app: an activity taking the platform protocol and, under
	 * each authority, a provider of the protocol versions it speaks.
	 */
	static void installApp(final String packageName, final String... authorities) {
		final ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		final ComponentName platformActivity = new ComponentName(packageName, packageName + ".PlatformActivity");
		packageManager.addActivityIfNotPresent(platformActivity);
		final IntentFilter filter = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		packageManager.addIntentFilterForActivity(platformActivity, filter);
		for (final String authority : authorities) {
			final ProviderInfo provider = packageManager.addProviderIfNotPresent(new ComponentName(packageName, authority));
			provider.authority = authority;
			packageManager.addOrUpdateProvider(provider);
			Robolectric.setupContentProvider(Versions.class, authority);
		}
	}

	public static final class Versions extends ContentProvider {
		@Override
		public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] args, final String order) {
			final MatrixCursor cursor = new MatrixCursor(new String[] { "version" });
			for (final int version : new int[] { 20140204, 20140701, 20150314, 20170417 }) {
				cursor.addRow(new Object[] { version });
			}
			return cursor;
		}

		@Override
		public boolean onCreate() { return true; }
		@Override
		public String getType(final Uri uri) { return null; }
		@Override
		public Uri insert(final Uri uri, final ContentValues values) { return null; }
		@Override
		public int delete(final Uri uri, final String selection, final String[] args) { return 0; }
		@Override
		public int update(final Uri uri, final ContentValues values, final String selection, final String[] args) { return 0; }
	}

	/** Records the last outcome a listener heard: "success:data", "error:msg" or "cancel". */
	static class Outcome {
		String heard;

		public void onSuccess(final String data) { heard = "success:" + data; }
		public void onError(final String msg) { heard = "error:" + msg; }
		public void onCancel() { heard = "cancel"; }
	}

	static final class Login extends Outcome implements FacebookHelper.ILoginListener {}
	static final class Share extends Outcome implements FacebookHelper.IShareListener {}
	static final class Invite extends Outcome implements FacebookHelper.IInviteListener {}
	static final class Challenge extends Outcome implements FacebookHelper.IChallengeListener {}
}
