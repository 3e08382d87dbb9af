/*
 * Wraps the Facebook Android SDK in static calls for login, link sharing, Messenger sending, app
 * invites, game requests and analytics logging. onCreate must run first with the host activity. It
 * initializes the SDK, builds the dialogs and registers their callbacks on one CallbackManager,
 * and the activity must forward its results to onActivityResult so those callbacks fire. Each
 * public action adds its listener to a pending list for its kind; the SDK callback for that kind
 * later notifies every pending listener of the outcome and empties the list. Invites and game
 * requests first run login through an internal login listener and open their dialog only after
 * login succeeds. The one-argument share, send, invite and challenge variants take their text and
 * links from the JSON passed to setData.
 */
package com.pelbedor.fb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;

import org.json.JSONObject;

/**
 * All state is static, so there is one setup per process, and a later onCreate with another
 * activity replaces it.
 */
public final class FacebookHelper {
	private static final boolean DEBUG_MODE = false;
	public static final boolean valid = true;

	private static final String ADDITIONAL_PERMISSIONS = "publish_actions";
	private static final String GOOGLE_MARKET = "market://details?id=";
	private static final String TAG = "FacebookHelper";

	private static final String PENDING_PUBLISH_KEY = "pending_publish";
	private static final String IMPLICIT_PUBLISH_KEY = "implicitly_publish";
	
	/**
	 * Shared by the login manager and all four dialogs. onCreate creates it and onActivityResult
	 * feeds it; without both, no listener of any kind is ever notified.
	 */
	private static CallbackManager callbackManager;
	private static AccessTokenTracker accessTokenTracker;
	private static AppEventsLogger logger;
	
	private static GameRequestDialog gameRequestDialog;
	private static ShareDialog shareDialog;
	private static AppInviteDialog appInviteDialog;
	private static MessageDialog messageDialog;

	/**
	 * Toggled by onPause and onResume, and read only inside the token tracker callback.
	 */
	private static boolean isResumed = false;
	private static boolean pendingPublish;
	private static boolean shouldImplicitlyPublish = true;
	
	/**
	 * Assigned only in onCreate, just before the dialogs are built, so the public methods treat a
	 * non-null value as a sign that setup has run.
	 */
	private static Activity _context = null;
	/**
	 * Stays null until setData is called. While it is null, the one-argument share, send, invite
	 * and challenge calls return without registering or notifying their listener.
	 */
	private static JSONObject data = null;

	/////////////////////////////////////////////////////////
	/// Callback
	/////////////////////////////////////////////////////////
	private interface BaseListener {
		/**
		 * The payload differs by kind: login passes the profile id or an empty string, invite
		 * passes the didComplete value as a decimal string, and share and challenge pass an empty
		 * string.
		 */
		void onSuccess(final String data);
		void onError(final String msg);
		void onCancel();
	}

	public interface ILoginListener extends BaseListener {
	}

	public interface IShareListener extends BaseListener {
	}

	public interface IInviteListener extends BaseListener {
	}

	public interface IChallengeListener extends BaseListener {
	}

	/**
	 * Pending listeners, one list per outcome kind. handleSuccess, handleError and handleCancel
	 * notify a whole list and then clear it, so each registration hears at most one outcome.
	 */
	private final static ArrayList<ILoginListener> _loginListeners = new ArrayList<ILoginListener>();
	private final static ArrayList<IShareListener> _shareListeners = new ArrayList<IShareListener>();
	private final static ArrayList<IInviteListener> _inviteListeners = new ArrayList<IInviteListener>();
	private final static ArrayList<IChallengeListener> _challengeListeners = new ArrayList<IChallengeListener>();

	/**
	 * A listener goes only into the first list whose interface it implements, checked in login,
	 * share, invite, challenge order. A listener already pending, compared by equals, is not added
	 * twice, and null is ignored.
	 */
	private static void addListener(final BaseListener listener) {
		if (listener != null) {
			if (listener instanceof ILoginListener) {
				if (!_loginListeners.contains(listener))
					_loginListeners.add((ILoginListener) listener);
			} else if (listener instanceof IShareListener) {
				if (!_shareListeners.contains(listener))
					_shareListeners.add((IShareListener) listener);
			} else if (listener instanceof IInviteListener) {
				if (!_inviteListeners.contains(listener))
					_inviteListeners.add((IInviteListener) listener);
			} else if (listener instanceof IChallengeListener) {
				if (!_challengeListeners.contains(listener))
					_challengeListeners.add((IChallengeListener) listener);
			}
		}
	}

	/**
	 * Dispatches on the interface class token; a class that matches none of the four only produces
	 * the log line.
	 */
	private static void handleCancel(final Class<?> clasz) {
		if (clasz == ILoginListener.class) {
			for (final ILoginListener listener : _loginListeners) {
				listener.onCancel();
			}
			_loginListeners.clear();
		} else if (clasz == IShareListener.class) {
			for (final IShareListener listener : _shareListeners) {
				listener.onCancel();
			}
			_shareListeners.clear();
		} else if (clasz == IInviteListener.class) {
			for (final IInviteListener listener : _inviteListeners) {
				listener.onCancel();
			}
			_inviteListeners.clear();
		} else if (clasz == IChallengeListener.class) {
			for (final IChallengeListener listener : _challengeListeners) {
				listener.onCancel();
			}
			_challengeListeners.clear();
		}
		Log.w(TAG, clasz.getName() + " onCancel ");
	}

	/**
	 * Same dispatch as handleCancel: every pending listener of the kind gets the payload, then the
	 * list is emptied so a later action starts with no stale listeners.
	 */
	private static void handleSuccess(final Class<?> clasz, final String data) {
		if (clasz == ILoginListener.class) {
			for (final ILoginListener listener : _loginListeners) {
				listener.onSuccess(data);
			}
			_loginListeners.clear();
		} else if (clasz == IShareListener.class) {
			for (final IShareListener listener : _shareListeners) {
				listener.onSuccess(data);
			}
			_shareListeners.clear();
		} else if (clasz == IInviteListener.class) {
			for (final IInviteListener listener : _inviteListeners) {
				listener.onSuccess(data);
			}
			_inviteListeners.clear();
		} else if (clasz == IChallengeListener.class) {
			for (final IChallengeListener listener : _challengeListeners) {
				listener.onSuccess(data);
			}
			_challengeListeners.clear();
		}
		Log.w(TAG, clasz.getName() + " onSuccess : " + data);
	}

	/**
	 * Mirrors handleSuccess for failures. msg can be null when the SDK exception carries no
	 * message, because getLocalizedMessage may return null.
	 */
	private static void handleError(final Class<?> clasz, final String msg) {
		if (clasz == ILoginListener.class) {
			for (final ILoginListener listener : _loginListeners) {
				listener.onError(msg);
			}
			_loginListeners.clear();
		} else if (clasz == IShareListener.class) {
			for (final IShareListener listener : _shareListeners) {
				listener.onError(msg);
			}
			_shareListeners.clear();
		} else if (clasz == IInviteListener.class) {
			for (final IInviteListener listener : _inviteListeners) {
				listener.onError(msg);
			}
			_inviteListeners.clear();
		} else if (clasz == IChallengeListener.class) {
			for (final IChallengeListener listener : _challengeListeners) {
				listener.onError(msg);
			}
			_challengeListeners.clear();
		}
		Log.w(TAG, clasz.getName() + " onError : " + msg);
	}

	public static void setData(final JSONObject data) {
		// Null is replaced by an empty object, so after setData(null) the share getters return
		// their defaults instead of the one-argument actions doing nothing.
		FacebookHelper.data = data != null ? data : new JSONObject();
		Log.w(TAG, "FacebookHelper setData : " + FacebookHelper.data.toString());
	}

	/////////////////////////////////////////////////////////
	/// Private Methods & Interface
	/////////////////////////////////////////////////////////
	// Computes the Base64 SHA key hash of the first signing certificate
	private static String getKeyHash(final Activity context) {
		try {
			// Only the first signature is hashed, because the loop returns on its first pass; an
			// empty array or any exception gives null. In onCreate the logged hash is the only
			// visible effect.
			final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			for (final Signature signature : info.signatures) {
				final MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				final String sign = Base64.encodeToString(md.digest(), Base64.DEFAULT);
				Log.w(TAG, "KeyHash : " + sign);
				return sign;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/////////////////////////////////////////////////////////
	/// Callbacks
	/////////////////////////////////////////////////////////
    private static final FacebookCallback<GameRequestDialog.Result> requestCallback = new FacebookCallback<GameRequestDialog.Result>() {
		@Override
        public void onCancel() {
            Log.w(TAG, "Facebook Request Canceled");
			handleCancel(IChallengeListener.class);
        }

		@Override
		public void onError(final FacebookException error) {
			Log.w(TAG, String.format("Facebook Request Error: %s", error.toString()));
			handleError(IChallengeListener.class, error.getLocalizedMessage());
		}

		@Override
		public void onSuccess(final GameRequestDialog.Result result) {
			Log.w(TAG, "Facebook Request Success!");
			// Success passes an empty string; nothing from the result is forwarded to the
			// challenge listeners.
			handleSuccess(IChallengeListener.class, "");
		}
    };

	private static final FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {
		@Override
		public void onSuccess(final LoginResult loginResult) {
			final AccessToken accessToken = AccessToken.getCurrentAccessToken();

			// Login counts as successful only when the granted permissions include
			// publish_actions. A login without it is reported as an error, which also clears both
			// publish flags.
			if (accessToken.getPermissions().contains(ADDITIONAL_PERMISSIONS)) {
				// getId returns an empty string whenever the current profile is still null at this
				// point.
				handleSuccess(ILoginListener.class, getId());
			} else {
				_handleError("Facebook no access token");
			}
		}

		@Override
		public void onCancel() {
			handleCancel(ILoginListener.class);
		}

		@Override
		public void onError(final FacebookException exception) {
			_handleError(exception.getLocalizedMessage());
		}

		// Used by both the permission check and SDK errors, so both paths reset the publish flags
		// before notifying the login listeners.
		private void _handleError(final String msg) {
			shouldImplicitlyPublish = false;
			pendingPublish = false;
			handleError(ILoginListener.class, msg);
		}
	};

	/**
	 * Registered on both the share dialog and the message dialog in onCreate, so share listeners
	 * cannot tell which of the two produced a result.
	 */
	private static final FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
		@Override
		public void onCancel() {
			Log.w(TAG, "Facebook Share Canceled");
			handleCancel(IShareListener.class);
		}

		@Override
		public void onError(final FacebookException error) {
			Log.w(TAG, String.format("Facebook Share Error: %s", error.toString()));
			handleError(IShareListener.class, error.getLocalizedMessage());
		}

		@Override
		public void onSuccess(final Sharer.Result result) {
			Log.w(TAG, "Facebook Share Success!");
			handleSuccess(IShareListener.class, "");
		}
	};

	private static final FacebookCallback<AppInviteDialog.Result> appInviteCallback = new FacebookCallback<AppInviteDialog.Result>() {
		@Override
		public void onSuccess(final AppInviteDialog.Result result) {
			Log.w(TAG, "Facebook Invite Success!");
			// The result bundle reports a failure through an "error" key; when that key is
			// present, its "error_description" becomes the error message.
			if (result.getData().getString("error") != null) {
				handleError(IInviteListener.class, result.getData().getString("error_description"));
			} else {
				// didComplete defaults to 0 when absent, so a result without it is reported as a
				// success with "0".
				handleSuccess(IInviteListener.class, "" + result.getData().getInt("didComplete", 0));
			}
		}
		@Override
		public void onCancel() {
			Log.w(TAG, "Facebook Invite Canceled");
			handleCancel(IInviteListener.class);
		}
		@Override
		public void onError(final FacebookException error) {
			Log.w(TAG, String.format("Facebook Invite Error: %s", error.toString()));
			handleError(IInviteListener.class, error.getLocalizedMessage());
		}
	};

	/////////////////////////////////////////////////////////
	/// Public Methods & Interface
	/////////////////////////////////////////////////////////
	public static void onCreate(final Activity context) {
		// Setup runs once per distinct non-null activity. Calling again with the same activity
		// does nothing, while a different activity rebuilds the logger, tracker, CallbackManager
		// and all dialogs around it.
		if (_context != context && context != null) {
			Log.w(TAG, "FacebookHelper onCreate : " + context);
			
			getKeyHash(context);

			_context = context;
			// The SDK is initialized before the logger, tracker, CallbackManager and dialogs below
			// are created, because those objects need an initialized SDK.
			FacebookSdk.sdkInitialize(_context.getApplicationContext());
			logger = AppEventsLogger.newLogger(_context);
			
			accessTokenTracker  = new AccessTokenTracker() {
				@Override
				protected void onCurrentAccessTokenChanged(
						final AccessToken oldAccessToken,
						final AccessToken currentAccessToken) {
					if (isResumed && currentAccessToken == null) {
					}
				}
			};
			accessTokenTracker.startTracking();
			
			callbackManager = CallbackManager.Factory.create();
			
			// LoginManager is a singleton; this routes its results through the CallbackManager
			// just created, which onActivityResult feeds.
			LoginManager.getInstance().registerCallback(callbackManager, loginCallback);
			
			gameRequestDialog = new GameRequestDialog(_context);
			gameRequestDialog.registerCallback(callbackManager, requestCallback);
			
			shareDialog = new ShareDialog(_context);
			shareDialog.registerCallback(callbackManager, shareCallback);
			messageDialog = new MessageDialog(_context);
			messageDialog.registerCallback(callbackManager, shareCallback);
			
			appInviteDialog = new AppInviteDialog(_context);
			appInviteDialog.registerCallback(callbackManager, appInviteCallback);

			AccessToken.getCurrentAccessToken();
		}
	}

	public static void onPause() {
		// App activation logging is skipped until onCreate has set an activity; only the flag is
		// updated.
		isResumed = false;
		if (_context != null)
			AppEventsLogger.deactivateApp(_context);
	}

	public static void onResume() {
		isResumed = true;
		if (_context != null)
			AppEventsLogger.activateApp(_context);
	}

	/**
	 * Only token tracking stops; the activity, dialogs and pending listeners are all kept.
	 */
	public static void onDestroy() {
		if (accessTokenTracker != null) {
			accessTokenTracker.stopTracking();
		}
	}

	public static void onActivityResult(final int req, final int res, final Intent data) {
		// Results that arrive before onCreate, or before the SDK is initialized, are dropped, so
		// the listeners waiting on that flow stay pending.
		if (FacebookSdk.isInitialized() && callbackManager != null) {
			callbackManager.onActivityResult(req, res, data);
		}
	}
	
	/////////////////////////////////////////////////////////
	/// Facebook Methods & Interface
	/////////////////////////////////////////////////////////
	public static String getId() {
		// A profile counts only when an access token also exists. When logged out, this returns an
		// empty string, while getName, getLink and getIcon return null.
		final boolean loggedIn = AccessToken.getCurrentAccessToken() != null;
		final Profile profile = Profile.getCurrentProfile();
		return (loggedIn && profile != null) ? profile.getId() : "";
    }

    public static String getName() {
    	final boolean loggedIn = AccessToken.getCurrentAccessToken() != null;
    	final Profile profile = Profile.getCurrentProfile();
		return (loggedIn && profile != null) ? profile.getName() : null;
    }

    public static String getLink() {
    	final boolean loggedIn = AccessToken.getCurrentAccessToken() != null;
    	final Profile profile = Profile.getCurrentProfile();
		return (loggedIn && profile != null) ? profile.getLinkUri().toString() : null;
    }

    public static String getIcon() {
    	final boolean loggedIn = AccessToken.getCurrentAccessToken() != null;
    	final Profile profile = Profile.getCurrentProfile();
		// Requests the URI of a 64 by 64 pixel profile picture.
		return (loggedIn && profile != null) ? profile.getProfilePictureUri(64, 64).toString() : null;
    }

	public static void login(final ILoginListener listener) {
		Log.w(TAG, "FacebookHelper login : " + (_context != null));
		
		// With no activity the passed listener is not registered, so only login listeners that are
		// already pending receive this error.
		if (_context == null) {
			handleError(ILoginListener.class, "Cannot login facebook, context is null!");
			return;
		}
		
		try {
			addListener(listener);
			
			final boolean loggedIn = AccessToken.getCurrentAccessToken() != null;
			// An existing token succeeds at once with an empty string, not with the profile id
			// that loginCallback passes.
			if (loggedIn){
				handleSuccess(ILoginListener.class, "");
			} else {
				shouldImplicitlyPublish = true;
				pendingPublish = true;
				// Requests publish_actions with a friends audience. The outcome comes back through
				// loginCallback once onActivityResult forwards the activity result.
				LoginManager.getInstance().setDefaultAudience(DefaultAudience.FRIENDS);
				LoginManager.getInstance().logInWithPublishPermissions(
						_context,
						Arrays.asList(ADDITIONAL_PERMISSIONS));
				Log.w(TAG, "FacebookHelper login ... ");
			}
		} catch (final Exception e) {
			e.printStackTrace();
			handleError(ILoginListener.class, e.getLocalizedMessage());
		}
	}
	
	public static void logout() {
		LoginManager.getInstance().logOut();
	}
	
	private static String getShareTitle() {
		return data.optString("title", null);
	}
	
	private static String getShareDesc() {
		return data.optString("description", null);
	}
	
	private static String getShareLink() {
		return (_context == null) ? "" : data.optString("link", "").length() < 1 ? (GOOGLE_MARKET + _context.getPackageName()) : data.optString("link", "");
	}
	
	private static String getShareBanner() {
		return data.optString("banner", null);
	}
	
	public static void share(final IShareListener listener) {
		if (data != null) {
			share(getShareTitle(), getShareDesc(), getShareLink(), getShareBanner(), listener);
		}
	}

	public static void share(final String title, final String msg, final String url, final String imgUrl, final IShareListener listener) {
		if (_context == null) {
			handleError(IShareListener.class, "Cannot present App Share Dialog.");
			return;
		}
		try {
			addListener(listener);
			
			final ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
			// A null title falls back to the application info's name field, and a null
			// description, URL or image is simply left unset on the builder.
			builder.setContentTitle(title != null ? title : _context.getApplicationInfo().name);
			if (msg != null) {
				builder.setContentDescription(msg);
			}
			if (url != null) {
				builder.setContentUrl(Uri.parse(url));
			}
			if (imgUrl != null) {
				builder.setImageUrl(Uri.parse(imgUrl));
			}

			final ShareLinkContent content = builder.build();
			// When the dialog cannot show this content, the user sees a toast and the share
			// listeners get the same text as an error, instead of waiting for a callback that will
			// not come.
			if (shareDialog.canShow(content)) {
			    shareDialog.show(content);
			} else {
				toast("Native sharing requires the Facebook for Android application.");
				handleError(IShareListener.class, "Native sharing requires the Facebook for Android application.");
			}
		} catch (final Exception e) {
			e.printStackTrace();
			handleError(IShareListener.class, "Cannot present App Share Dialog.");
		}
	}
	
	public static void send(final IShareListener listener) {
		if (data != null) {
			send(getShareTitle(), getShareDesc(), getShareLink(), getShareBanner(), listener);
		}
	}

	public static void send(final String title, final String msg, final String url, final String imgUrl, final IShareListener listener) {
		if (_context == null) {
			handleError(IShareListener.class, "Cannot present App Messenger Dialog.");
			return;
		}
		try {
			addListener(listener);
			
			// Builds the same link content as share but presents it through the Messenger message
			// dialog, whose result also reaches shareCallback.
			final ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
			builder.setContentTitle(title != null ? title : _context.getApplicationInfo().name);
			if (msg != null) {
				builder.setContentDescription(msg);
			}
			if (url != null) {
				builder.setContentUrl(Uri.parse(url));
			}
			if (imgUrl != null) {
				builder.setImageUrl(Uri.parse(imgUrl));
			}

			final ShareLinkContent content = builder.build();
			if (messageDialog.canShow(content)) {
				messageDialog.show(content);
			} else {
				toast("Native send message requires the Facebook messager for Android application.");
				handleError(IShareListener.class, "Native send message requires the Facebook messager for Android application.");
			}
		} catch (final Exception e) {
			e.printStackTrace();
			handleError(IShareListener.class, "Cannot present App Messenger Dialog.");
		}
	}
	
	public static void send(final String imgPath, final IShareListener listener) {
		try {
			// A failure, such as a null path or no activity, reaches the share listeners as an
			// error. Once Messenger is started, the listener stays pending until a later share
			// result reaches the share listeners.
			addListener(listener);
			final Uri uri = Uri.fromFile(new File(imgPath));
			final ShareToMessengerParams shareToMessengerParams = 
					ShareToMessengerParams.newBuilder(uri, "image/*")
					.setMetaData("{ \"image\" : \"tree\" }")
					.build();
			MessengerUtils.shareToMessenger(
					_context,
					1,
					shareToMessengerParams);
		} catch (final Exception e) {
			e.printStackTrace();
			handleError(IShareListener.class, "Cannot present App Messenger Dialog.");
		}
	}

	public static void invite(final IInviteListener listener) {
		if (data != null) {
			invite(getShareLink(), getShareBanner(), listener);
		}
	}

	public static void invite(final String applinkUrl, final String previewImageUrl, final IInviteListener listener) {
		// The invite listener is registered before login so that login failures and cancels,
		// forwarded by the inner listener below, reach it.
		addListener(listener);
		if (_context != null) {
			// If a token already exists, login succeeds during this call and the invite dialog
			// opens right away; otherwise the dialog opens after the login result arrives.
			login(new ILoginListener() {
				@Override
				public void onSuccess(final String data) {
					_invite(applinkUrl, previewImageUrl);
				}

				@Override
				public void onError(final String msg) {
					handleError(IInviteListener.class, msg);
				}

				@Override
				public void onCancel() {
					handleCancel(IInviteListener.class);
				}
			});
		} else {
			handleError(IInviteListener.class, "Cannot present App Invite Dialog.");
		}
	}
	
	private static void _invite(final String applinkUrl, final String previewImageUrl) {
		if (AppInviteDialog.canShow()) {
			final AppInviteContent.Builder builder = new AppInviteContent.Builder();
			// A null app link falls back to the store page URL built from the package name.
			builder.setApplinkUrl(applinkUrl != null ? applinkUrl : (GOOGLE_MARKET + _context.getPackageName()));
			if (previewImageUrl != null) {
				builder.setPreviewImageUrl(previewImageUrl);
			}
			final AppInviteContent content = builder.build();
			AppInviteDialog.show(_context, content);
		} else {
			toast("Cannot present App Invite Dialog.");
			handleError(IInviteListener.class, "Cannot present App Invite Dialog.");
		}
	}
	
	public static void challenge(final IChallengeListener listener) {
		if (data != null) {
			challenge(getShareTitle(), getShareDesc(), listener);
		}
	}

	public static void challenge(final String title, final String msg, final IChallengeListener listener) {
		// Same login-first flow as invite, with outcomes reported to the challenge listeners.
		addListener(listener);
		if (_context != null) {
			login(new ILoginListener() {
				@Override
				public void onSuccess(final String data) {
					_challenge(title, msg);
				}

				@Override
				public void onError(final String msg) {
					handleError(IChallengeListener.class, msg);
				}

				@Override
				public void onCancel() {
					handleCancel(IChallengeListener.class);
				}
			});
		} else {
			handleError(IChallengeListener.class, "Cannot present App challenge Dialog.");
		}
	}
	
	private static void _challenge(final String title, final String msg) {
		// With no activity this returns without a word, so pending challenge listeners are not
		// notified.
		if (_context != null) {
			if (GameRequestDialog.canShow()) {
				final GameRequestContent newGameRequestContent = new GameRequestContent.Builder()
				    .setTitle(title != null ? title : _context.getApplicationInfo().name)
				    .setMessage(msg != null ? msg : "")
				    .build();
				GameRequestDialog.show(_context, newGameRequestContent);
			} else {
				handleError(IChallengeListener.class, "Cannot present App challenge Dialog.");
			}
		}
	}
	
	/////////////////////////////////////////////////////////
	/// Analytics events
	/////////////////////////////////////////////////////////
	public static void logEvent(final String eventName) {
		if (logger != null) {
			logger.logEvent(eventName);
		}
	}
	public static void logEvent(final String eventName, final double value) {
		if (logger != null) {
			logger.logEvent(eventName, value);
		}
	}
	public static void logEvent(final String eventName, final String ... params) {
		// params are read as key/value pairs. With fewer than two params nothing is logged at all,
		// and an odd trailing key is dropped; for example, ("level","3","mode") logs only level=3.
		if (logger != null && params != null && params.length > 1) {
			final Bundle parameters = new Bundle();
			for (int i = 0; i + 1 < params.length; i += 2) {
				parameters.putString(params[i], params[i + 1]);
			}
			logger.logEvent(eventName, parameters);
		}
	}
	public static void logEvent(final String eventName, final double value, final String ... params) {
		// Same pairing as above; with fewer than two params neither the event nor its value is
		// logged.
		if (logger != null && params != null && params.length > 1) {
			final Bundle parameters = new Bundle();
			for (int i = 0; i + 1 < params.length; i += 2) {
				parameters.putString(params[i], params[i + 1]);
			}
			logger.logEvent(eventName, value, parameters);
		}
	}
	public static void logPurchase(final double value) {
		// Defaults the currency to US dollars.
		logPurchase(value, "USD");
	}
	public static void logPurchase(final double value, final String currencyCode) {
		if (logger != null) {
			// BigDecimal.valueOf goes through the double's shortest decimal string, so 0.99 is
			// logged as 0.99. Currency.getInstance throws for a code that is not an ISO 4217
			// currency.
			logger.logPurchase(BigDecimal.valueOf(value), Currency.getInstance(currencyCode));
		}
	}
	
	private static void toast(final String msg)
	{
		if (_context != null) {
			// Posted to the UI thread so the toast can be shown whichever thread called this.
			// Without an activity only the log line below is written.
			_context.runOnUiThread(new Runnable() {
				@SuppressLint("ShowToast")
				@Override
				public void run() {
					Toast.makeText(_context, msg, Toast.LENGTH_LONG).show();
				}
			});
		}
		Log.w(TAG, msg);
	}
}
