/*
 * Checks that Host.start initializes the SDK and that a cancelled login result forwarded to
 * onActivityResult reaches the helper's login callback, seen only through its log line.
 */
package com.pelbedor.fb;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl.RequestCodeOffset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
	@Test
	public void attachesToHostActivityAndForwardsResults() {
		Host.start();
		assertTrue(FacebookSdk.isInitialized());

		// A cancelled login result forwarded by the host reaches the helper's login callback.
		FacebookHelper.onActivityResult(RequestCodeOffset.Login.toRequestCode(), Activity.RESULT_CANCELED, null);
		assertTrue(ShadowLog.getLogsForTag("FacebookHelper").stream()
				.anyMatch(log -> log.msg.contains("ILoginListener onCancel")));
		// The pause and destroy calls run last, and the test only requires that they complete.
		FacebookHelper.onPause();
		FacebookHelper.onDestroy();
	}
}
