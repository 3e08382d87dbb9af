package com.pelbedor.fb;

import static com.pelbedor.fb.Host.answer;
import static com.pelbedor.fb.Host.dialogArgs;
import static com.pelbedor.fb.Host.results;
import static com.pelbedor.fb.Host.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.internal.CallbackManagerImpl.RequestCodeOffset;
import com.facebook.share.widget.AppInviteDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The calls that the Facebook and Messenger apps answer. */
@RunWith(RobolectricTestRunner.class)
public class AppsTest {
	/**
	 * The host activity from Host.start; started(activity) pops the next activity it started for
	 * result, so each call consumes one.
	 */
	private Activity activity;

	@Before
	public void setUp() {
		activity = Host.start();
		// With a current publish_actions token, invite goes straight to its dialog; the last part
		// of the invite test clears it to reach the login path.
		AccessToken.setCurrentAccessToken(Host.token("publish_actions"));
	}

	@Test
	public void inviteShowsTheAppInviteDialog() throws Exception {
		// Without this app the invite ends in the "Cannot present App Invite Dialog." error
		// instead, as FacebookHelperTest shows.
		Host.installApp("com.facebook.katana", "com.facebook.katana.provider.PlatformProvider");
		// The SDK reads the Facebook app's protocol versions in the background.
		for (int i = 0; i < 100 && !AppInviteDialog.canShow(); i++) {
			// At most 100 polls of 50 ms, about 5 seconds; if canShow never turns true, the loop
			// just ends and the assertions below fail.
			Thread.sleep(50);
		}
		final Host.Invite invite = new Host.Invite();
		FacebookHelper.invite("https://example.com/app", "https://example.com/a.png", invite);
		IntentForResult started = started(activity);
		assertEquals(RequestCodeOffset.AppInvite.toRequestCode(), started.requestCode);
		assertEquals("https://example.com/app", dialogArgs(started).getString("app_link_url"));
		assertEquals("https://example.com/a.png", dialogArgs(started).getString("preview_image_url"));
		final Bundle completed = new Bundle();
		completed.putInt("didComplete", 1);
		// A result of didComplete 1 reaches the listener as success with data "1".
		answer(started, completed);
		assertEquals("success:1", invite.heard);

		FacebookHelper.invite("https://example.com/app", null, invite);
		// The listener hears the error_description text, not the "invalid" error code.
		final Bundle failed = results("error", "invalid");
		failed.putString("error_description", "Invites are off");
		answer(started(activity), failed);
		assertEquals("error:Invites are off", invite.heard);

		// Without a token the login runs first, and its cancel reaches the invite listener.
		AccessToken.setCurrentAccessToken(null);
		FacebookHelper.invite("https://example.com/app", null, invite);
		started = started(activity);
		assertEquals(RequestCodeOffset.Login.toRequestCode(), started.requestCode);
		// A cancelled login with no data intent is reported to the invite listener as a cancel.
		FacebookHelper.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
		assertEquals("cancel", invite.heard);
	}

	@Test
	public void sendLinkShowsTheMessageDialog() {
		Host.installApp("com.facebook.orca", "com.facebook.orca.provider.PlatformProvider");
		final Host.Share share = new Host.Share();
		FacebookHelper.send("Title", "Message", "https://example.com/a", null, share);
		final IntentForResult started = started(activity);
		assertEquals(RequestCodeOffset.Message.toRequestCode(), started.requestCode);
		assertEquals("com.facebook.orca", started.intent.getPackage());
		assertEquals("https://example.com/a", dialogArgs(started).getString("LINK"));
		// A completionGesture of "post" counts as success, here with empty data.
		answer(started, results("completionGesture", "post"));
		assertEquals("success:", share.heard);
	}

	@Test
	public void sendImageGoesToMessenger() {
		// The image path is checked against the MessengerPlatformProvider authority rather than
		// the PlatformProvider used for links.
		Host.installApp("com.facebook.orca", "com.facebook.orca.provider.MessengerPlatformProvider");
		final Host.Share share = new Host.Share();
		FacebookHelper.send("/sdcard/tree.png", share);
		final Intent sent = started(activity).intent;
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.facebook.orca", sent.getPackage());
		assertEquals("image/*", sent.getType());
		// The plain path comes back as a file URI in the stream extra.
		assertEquals(Uri.parse("file:///sdcard/tree.png"), sent.getParcelableExtra(Intent.EXTRA_STREAM));
		// Sending an image started a plain send intent and reported nothing to the listener.
		assertNull(share.heard);
	}
}
