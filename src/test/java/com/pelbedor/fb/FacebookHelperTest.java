/*
 * Robolectric tests with no Facebook or Messenger app installed, each starting from Host.start
 * with no current token or profile. They drive FacebookHelper's login, share, challenge, send,
 * invite, profile getters, logout and event logging. They check the activities started, toasts,
 * listener outcomes and SDK log lines. Login answers are built with LoginResults.answer and dialog
 * answers with Host.answer, and both pass through FacebookHelper.onActivityResult as a host
 * activity would forward them.
 */
package com.pelbedor.fb;

import static com.pelbedor.fb.Host.answer;
import static com.pelbedor.fb.Host.dialogArgs;
import static com.pelbedor.fb.Host.results;
import static com.pelbedor.fb.Host.started;
import static com.pelbedor.fb.Host.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl.RequestCodeOffset;
import com.facebook.internal.NativeProtocol;
import com.facebook.login.LoginResults;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The calls that need no Facebook or Messenger app, and the dialogs' fallbacks when neither is installed. */
@RunWith(RobolectricTestRunner.class)
public class FacebookHelperTest {
	private Activity activity;

	@Before
	public void setUp() {
		activity = Host.start();
		// Current token and profile are process-wide SDK values; clearing them stops one test's
		// login state from leaking into the next.
		AccessToken.setCurrentAccessToken(null);
		Profile.setCurrentProfile(null);
	}

	/**
	 * Pops the next started activity and asserts it is FacebookActivity with the login request
	 * code.
	 */
	private IntentForResult startedLogin() {
		final IntentForResult started = started(activity);
		assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(RequestCodeOffset.Login.toRequestCode(), started.requestCode);
		return started;
	}

	private void loginAnswers(final AccessToken token) {
		final IntentForResult started = startedLogin();
		// A non-null token answers with a token result; a null token answers with an error result
		// carrying "denied", which the challenge test expects.
		FacebookHelper.onActivityResult(started.requestCode, Activity.RESULT_OK, LoginResults.answer(started.intent, token, "denied"));
	}

	@Test
	public void setDataLinkReachesTheFeedDialog() throws Exception {
		FacebookHelper.setData(new JSONObject().put("link", "https://example.com/game"));
		FacebookHelper.share(new Host.Share());
		assertEquals("https://example.com/game", dialogArgs(started(activity)).getString("link"));

		// With no data set, the feed link falls back to the store page for the host package.
		FacebookHelper.setData(null);
		FacebookHelper.share(new Host.Share());
		assertEquals("market://details?id=" + activity.getPackageName(), dialogArgs(started(activity)).getString("link"));
	}

	@Test
	public void profileGettersReadTheCurrentProfile() {
		Profile.setCurrentProfile(new Profile("42", "Ann", null, "Lee", "Ann Lee", Uri.parse("https://example.com/ann")));
		// A profile alone is not enough: without a current token, getId gives "" and the other
		// getters give null.
		assertEquals("", FacebookHelper.getId());
		assertNull(FacebookHelper.getName());
		assertNull(FacebookHelper.getLink());
		assertNull(FacebookHelper.getIcon());

		AccessToken.setCurrentAccessToken(token("public_profile"));
		assertEquals("42", FacebookHelper.getId());
		assertEquals("Ann Lee", FacebookHelper.getName());
		assertEquals("https://example.com/ann", FacebookHelper.getLink());
		// The icon URL carries the id 42 and a 64 by 64 size, accepted in either parameter order.
		assertTrue(FacebookHelper.getIcon().matches(".*/42/picture\\?.*(height=64.*width=64|width=64.*height=64).*"));
	}

	@Test
	public void loginAsksForPublishPermission() {
		Profile.setCurrentProfile(new Profile("42", null, null, null, "Ann Lee", null));
		final Host.Login login = new Host.Login();
		FacebookHelper.login(login);
		final IntentForResult started = startedLogin();
		FacebookHelper.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
		assertEquals("cancel", login.heard);

		FacebookHelper.login(login);
		loginAnswers(token("publish_actions"));
		// A token with publish_actions yields success carrying the current profile's id, 42.
		assertEquals("success:42", login.heard);

		// A current token: success at once, and no login activity.
		FacebookHelper.login(login);
		assertEquals("success:", login.heard);
		// A null here shows that no activity was started.
		assertNull(started(activity));

		AccessToken.setCurrentAccessToken(null);
		FacebookHelper.login(login);
		loginAnswers(token("public_profile"));
		// A login whose token lacks publish_actions is reported as an error, not a success.
		assertEquals("error:Facebook no access token", login.heard);
	}

	@Test
	public void logoutClearsTokenAndProfile() {
		AccessToken.setCurrentAccessToken(token("publish_actions"));
		Profile.setCurrentProfile(new Profile("42", null, null, null, "Ann Lee", null));
		FacebookHelper.logout();
		assertNull(AccessToken.getCurrentAccessToken());
		// With the token gone, getId is "" even though the profile was set.
		assertEquals("", FacebookHelper.getId());
	}

	@Test
	public void shareShowsTheFeedDialog() {
		final Host.Share share = new Host.Share();
		FacebookHelper.share("Title", "Message", "https://example.com/a", "https://example.com/a.png", share);
		IntentForResult started = started(activity);
		assertEquals(RequestCodeOffset.Share.toRequestCode(), started.requestCode);
		assertEquals("feed", NativeProtocol.getMethodArgumentsFromIntent(started.intent).getString("action"));
		assertEquals("https://example.com/a", dialogArgs(started).getString("link"));
		answer(started, results("completionGesture", "post"));
		assertEquals("success:", share.heard);

		FacebookHelper.share("Title", "Message", "https://example.com/a", null, share);
		// A completionGesture of "cancel" reaches the listener as a cancel, not a success.
		answer(started(activity), results("completionGesture", "cancel"));
		assertEquals("cancel", share.heard);
	}

	@Test
	public void withoutTheAppsDialogsFallBack() {
		final Host.Share share = new Host.Share();
		FacebookHelper.send("Title", "Message", "https://example.com/a", null, share);
		final String noMessenger = "Native send message requires the Facebook messager for Android application.";
		// The same text is shown as a toast and passed to the listener's error.
		assertEquals(noMessenger, ShadowToast.getTextOfLatestToast());
		assertEquals("error:" + noMessenger, share.heard);

		FacebookHelper.send("/sdcard/tree.png", share);
		// Without Messenger, the image send opens the Messenger store page with a plain
		// startActivity, so it is read with getNextStartedActivity.
		assertEquals("market://details?id=com.facebook.orca", shadowOf(activity).getNextStartedActivity().getDataString());

		AccessToken.setCurrentAccessToken(token("publish_actions"));
		final Host.Invite invite = new Host.Invite();
		FacebookHelper.invite("https://example.com/a", null, invite);
		assertEquals("Cannot present App Invite Dialog.", ShadowToast.getTextOfLatestToast());
		assertEquals("error:Cannot present App Invite Dialog.", invite.heard);
	}

	@Test
	public void challengeShowsTheGameRequestDialog() {
		final Host.Challenge challenge = new Host.Challenge();
		FacebookHelper.challenge("Beat me", "Level 3", challenge);
		// Without a token the challenge starts login first, and the login error reaches the
		// challenge listener.
		loginAnswers(null);
		assertEquals("error:denied", challenge.heard);

		AccessToken.setCurrentAccessToken(token("publish_actions"));
		FacebookHelper.challenge("Beat me", "Level 3", challenge);
		final IntentForResult started = started(activity);
		assertEquals(RequestCodeOffset.GameRequest.toRequestCode(), started.requestCode);
		assertEquals("Beat me", dialogArgs(started).getString("title"));
		assertEquals("Level 3", dialogArgs(started).getString("message"));
		// Any request result here is heard as success with empty data.
		answer(started, results("request", "7"));
		assertEquals("success:", challenge.heard);
	}

	/**
	 * The SDK log lines for created events, in logging order.
	 */
	private static List<String> appEvents() {
		return ShadowLog.getLogsForTag("FacebookSDK.AppEvents").stream()
				.map(log -> log.msg).filter(msg -> msg.contains("Created app event")).collect(Collectors.toList());
	}

	@Test
	public void logEventReachesTheAppEventsLogger() {
		FacebookSdk.setIsDebugEnabled(true);
		// Debug mode plus the APP_EVENTS behaviour make the SDK log each event it creates, which
		// appEvents reads.
		FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
		FacebookHelper.logEvent("started");
		FacebookHelper.logEvent("scored", 2.5);
		// The trailing "mode" has no value and is left out of the logged parameters.
		FacebookHelper.logEvent("level_up", "level", "3", "mode");
		// A single extra string with no value creates no event, so five calls give four events.
		FacebookHelper.logEvent("ignored", "solo");
		FacebookHelper.logEvent("won", 4.0, "level", "3");
		final List<String> events = appEvents();
		assertEquals(4, events.size());
		assertTrue(events.get(0).contains("\"_eventName\":\"started\""));
		assertTrue(events.get(1).contains("\"_eventName\":\"scored\"") && events.get(1).contains("\"_valueToSum\":2.5"));
		assertTrue(events.get(2).contains("\"level\":\"3\"") && !events.get(2).contains("mode"));
		assertTrue(events.get(3).contains("\"_eventName\":\"won\"") && events.get(3).contains("\"_valueToSum\":4")
				&& events.get(3).contains("\"level\":\"3\""));
	}

	@Test
	public void logPurchaseReachesTheAppEventsLogger() {
		FacebookSdk.setIsDebugEnabled(true);
		FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
		FacebookHelper.logPurchase(9.99, "EUR");
		// With no currency given, the purchase is logged in USD.
		FacebookHelper.logPurchase(1.5);
		final List<String> events = appEvents();
		assertTrue(events.get(0).contains("\"_valueToSum\":9.99") && events.get(0).contains("\"fb_currency\":\"EUR\""));
		assertTrue(events.get(1).contains("\"_valueToSum\":1.5") && events.get(1).contains("\"fb_currency\":\"USD\""));
	}
}
