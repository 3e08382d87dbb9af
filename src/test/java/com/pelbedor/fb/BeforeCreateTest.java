package com.pelbedor.fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Before any onCreate; in a JVM of its own, since FacebookHelper's statics outlive a test. */
@RunWith(RobolectricTestRunner.class)
public class BeforeCreateTest {
	@Test
	public void callsBeforeOnCreateReportOrDropTheirError() {
		final Host.Invite invite = new Host.Invite();
		FacebookHelper.invite("https://example.com/app", null, invite);
		assertEquals("error:Cannot present App Invite Dialog.", invite.heard);
		final Host.Challenge challenge = new Host.Challenge();
		FacebookHelper.challenge("Beat me", "Level 3", challenge);
		assertEquals("error:Cannot present App challenge Dialog.", challenge.heard);

		// login and share return before they add their listener: the error is only logged.
		final Host.Login login = new Host.Login();
		FacebookHelper.login(login);
		assertNull(login.heard);
		final Host.Share share = new Host.Share();
		FacebookHelper.share("Title", "Message", "https://example.com/a", null, share);
		assertNull(share.heard);
	}
}
