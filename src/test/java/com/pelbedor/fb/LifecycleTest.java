package com.pelbedor.fb;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl.RequestCodeOffset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
	@Test
	public void attachesToHostActivityAndForwardsResults() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FacebookSdk.setApplicationId("1234567890");
		FacebookSdk.setAutoLogAppEventsEnabled(true);
		FacebookHelper.onCreate(activity);
		FacebookHelper.onResume();
		assertTrue(FacebookSdk.isInitialized());

		// A cancelled login result forwarded by the host reaches the helper's login callback.
		FacebookHelper.onActivityResult(RequestCodeOffset.Login.toRequestCode(), Activity.RESULT_CANCELED, null);
		assertTrue(ShadowLog.getLogsForTag("FacebookHelper").stream()
				.anyMatch(log -> log.msg.contains("ILoginListener onCancel")));
		FacebookHelper.onPause();
		FacebookHelper.onDestroy();
	}
}
