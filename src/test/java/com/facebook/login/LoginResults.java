package com.facebook.login;

import android.content.Intent;

import com.facebook.AccessToken;

/**
 * Test helper: what the Facebook login activity hands back for the login request that started it.
 * LoginClient's result factories are package-private, hence this package.
 */
public final class LoginResults {
	/** A token result, or with a null token an error result carrying errorMessage. */
	public static Intent answer(final Intent started, final AccessToken token, final String errorMessage) {
		final LoginClient.Request request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
		return new Intent().putExtra("com.facebook.LoginFragment:Result", token != null
				? LoginClient.Result.createTokenResult(request, token)
				: LoginClient.Result.createErrorResult(request, errorMessage, null));
	}
}
