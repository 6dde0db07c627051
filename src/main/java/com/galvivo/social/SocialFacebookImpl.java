/*
 * Wraps the Facebook Android SDK in one eagerly created instance that logs users in, runs Graph
 * API requests and opens share and game-request dialogs, turning SDK outcomes into ResultAPI
 * values and JSON reply strings for the caller's listener. Most public operations follow the same
 * path: check that initialization has happened, call isConnected() to test and cache the current
 * token, then either send a Graph request on the main thread or launch a HiveUiActivity whose
 * lifecycle hosts a dialog. When not connected they call connect() and, after a successful login,
 * call themselves again with the same arguments. A single CallbackManager is shared by the login
 * flow and the dialogs, and host activities pass their activity results into it. Requests that
 * read currentAccessToken rely on isConnected() having just refreshed it.
 */
package com.galvivo.social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.FacebookServiceException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.WebDialog;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.FacebookOperationCanceledException;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.SocialFacebook;
import com.galvivo.SocialHive;
import com.galvivo.auth.AuthImpl;
import com.galvivo.base.Android;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.logger.LoggerImpl;
import com.galvivo.standalone.HiveLifecycle;
import com.galvivo.ui.HiveUiActivity;
import com.galvivo.ui.OnActivityLifecycle;

import com.facebook.share.Sharer;

import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds shared SDK state (the callback manager and a cached token), so every caller works through
 * the one object that getInstance() returns; the private constructor keeps it that way.
 */
public class SocialFacebookImpl {

	/**
	 * Written as the "service" field of the JSON replies and used as the provider key when
	 * getPermissions() reads the provider config; requestConnect() sends it as "service_type".
	 */
	public static final String SERVICE_NAME = "facebook";
	private static final String TAG = SocialFacebookImpl.class.getSimpleName();
	/**
	 * Created when the class is initialized, so facebookSdkInitialize() runs on first use of the
	 * class and needs Configuration.getContext() to be ready by then.
	 */
	private static final SocialFacebookImpl socialFacebookImpl = new SocialFacebookImpl();

	/**
	 * Shared by the login flow and the share and game-request dialogs: each registers its callback
	 * here, and host activities pass their onActivityResult data into it so the SDK can route the
	 * outcome to the matching callback. Created once in facebookSdkInitialize().
	 */
	private CallbackManager callbackManager;
	/**
	 * Cache of the SDK's current token, overwritten by isConnected() and getAccessToken(). The
	 * Graph requests in getFriends, getMyProfile, requestReceivedInvite and
	 * requestUserProfileImage use it right after isConnected() returned true, so it holds the
	 * token that just passed the expiry checks.
	 */
	private AccessToken currentAccessToken;

	private SocialFacebookImpl() {
		// Runs at class initialization because the static instance is created eagerly.
		facebookSdkInitialize();
	}

	/**
	 * First match wins. FacebookOperationCanceledException maps to -6 "user canceled",
	 * FacebookServiceException to -1 with its request error text, and anything else to -6 with the
	 * exception message.
	 */
	private ResultAPI exceptionToResultAPI(FacebookException exception) {
		if (exception instanceof FacebookOperationCanceledException)
			return new ResultAPI(-6, ResultAPI.Code.SocialFacebookOperationException, "user canceled");
		if (exception instanceof FacebookServiceException) {
			// The request error's message becomes the ResultAPI text, so the caller sees the Graph
			// error message rather than the exception text.
			FacebookRequestError error = ((FacebookServiceException) exception).getRequestError();
			return new ResultAPI(-1, ResultAPI.Code.SocialFacebookServiceException, error.getErrorMessage());
		}
		return new ResultAPI(-6, ResultAPI.Code.SocialFacebookException, exception.getLocalizedMessage());
	}

	/**
	 * Each SDK switch (auto init, automatic app-event logging, advertiser ID collection) is turned
	 * on only if it is currently off, so repeat calls change nothing. Turning on auto init is
	 * paired with fullyInitialize(); sdkInitialize() runs only while the SDK still reports itself
	 * uninitialized.
	 */
	private void facebookSdkInitialize() {
		LoggerImpl.INSTANCE.i("SocialFacebookImpl facebookSdkInitialize");
		if (!FacebookSdk.getAutoInitEnabled()) {
			FacebookSdk.setAutoInitEnabled(true);
			FacebookSdk.fullyInitialize();
		}
		if (!FacebookSdk.getAutoLogAppEventsEnabled()) FacebookSdk.setAutoLogAppEventsEnabled(true);
		if (!FacebookSdk.getAdvertiserIDCollectionEnabled()) FacebookSdk.setAdvertiserIDCollectionEnabled(true);
		if (!FacebookSdk.isInitialized()) {
			LoggerImpl.INSTANCE.i("SocialFacebookImpl facebookSdkInitialize start");
			// Set before sdkInitialize so web dialogs created afterwards use this theme.
			WebDialog.setWebDialogTheme(android.R.style.Theme_Black_NoTitleBar);
			// Nothing here waits for this callback; it only logs.
			FacebookSdk.sdkInitialize(Configuration.getContext(), new FacebookSdk.InitializeCallback() {
				@Override
				public void onInitialized() {
					LoggerImpl.INSTANCE.i("FacebookSdk-onInitialized!");
				}
			});
		}

		// The null check keeps one CallbackManager for the life of the instance, so callbacks
		// registered on it are never split across two managers.
		if (callbackManager == null) {
			callbackManager = CallbackManager.Factory.create();
		}
	}

	private List<String> getFacebookPermissions() {
		// May return null or an empty list; getPermissions() checks both before using it.
		// setPermissions() writes the same list.
		return com.galvivo.core.Configuration.INSTANCE.getFacebookPermissionList();
	}

	public static SocialFacebookImpl getInstance() {
		return socialFacebookImpl;
	}

	/**
	 * Linear scan with equals, so the match is exact and case-sensitive; an empty list yields
	 * false. queryWithParams uses it on the list from getPermissions().
	 */
	private boolean hasPermission(List<String> permissions, String permission) {
		for (String perm : permissions) {
			if (perm.equals(permission)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True for any non-null AccessToken.getCurrentAccessToken(), without the isExpired() /
	 * isDataAccessExpired() checks that isConnected() applies.
	 */
	public static boolean isLogin() {
		return AccessToken.getCurrentAccessToken() != null;
	}

	/**
	 * Returns true only when the "method" value, upper-cased with the default locale, is exactly
	 * POST. Examples: {"method":"post"} gives true; {"method":"get"} or no "method" key leaves GET
	 * or an empty string and gives false; a null object gives false.
	 */
	private boolean isPublishQuery(JSONObject requestParams) {
		String method = "";

		if (requestParams == null) return false;

		try {
			if (requestParams.has("method")) {
				method = (String) requestParams.get("method");
			}
			method = method.toUpperCase(Locale.getDefault());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return method.equals("POST");
	}

	/**
	 * Translates a request object into one Graph call: "query" is the path, "method" picks GET,
	 * POST or DELETE, and each entry of "params" becomes a string in the Bundle. Missing keys keep
	 * their defaults (empty path, empty method, no params). The reply always carries a Success
	 * ResultAPI; Graph failures are reported inside the JSON string. Example:
	 * {"query":"/me/feed","method":"post","params":{"message":"hi","n":3}} issues POST /me/feed
	 * with message="hi" and n="3".
	 */
	private void runQueryWithParams(final JSONObject requestParams, final SocialFacebook.SocialRequestListener responseCallback) {
		JSONObject paramsJObj = null;
		String path = "";
		String method = "";
		Bundle params = new Bundle();

		try {
			if (requestParams.has("query")) {
				path = (String) requestParams.get("query");
			}

			if (requestParams.has("method")) {
				method = (String) requestParams.get("method");
			}

			if (requestParams.has("params")) {
				paramsJObj = requestParams.getJSONObject("params");
				Iterator<String> keysIter = paramsJObj.keys();

				while (keysIter.hasNext()) {
					String key = keysIter.next();
					// Values are stringified with toString(), so numbers and nested JSON objects
					// or arrays reach the Graph API as their text form.
					params.putString(key, paramsJObj.get(key).toString());
				}
			}
		} catch (JSONException e) {
			// A JSONException stops parsing at that point but keeps what was read before it; a
			// "params" value that is not an object still sends the request with the path and
			// method already read and an empty Bundle.
			e.printStackTrace();
		}

		HttpMethod httpMethod;
		// Matching ignores case, so "Delete" and "DELETE" both map to DELETE.
		if (method.equalsIgnoreCase("get")) {
			httpMethod = HttpMethod.GET;
		} else if (method.equalsIgnoreCase("post")) {
			httpMethod = HttpMethod.POST;
		} else if (method.equalsIgnoreCase("delete")) {
			httpMethod = HttpMethod.DELETE;
		} else {
			httpMethod = HttpMethod.GET;
		}

		httpMethod.equals(HttpMethod.POST);
		// Captured for the callback so the reply echoes the caller's "params" object; when none
		// was given the value is null and put() leaves the "params" key out.
		final JSONObject paramsJObjFinal = paramsJObj;
		// the request is issued with the method that was given, GET when none matches
		final GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), path, params, httpMethod, new GraphRequest.Callback() {
			public void onCompleted(GraphResponse response) {
				// Reply shape: service, type social/query, the echoed params, then either
				// error_code 2003 with the error's toString() text or error_code 0 with the
				// response JSON under "result".
				JSONObject resultObject = new JSONObject();

				try {
					resultObject.put("service", SocialFacebookImpl.SERVICE_NAME);
					resultObject.put("type", "social/query");
					resultObject.put("params", paramsJObjFinal);
					if (response.getError() != null) {
						resultObject.put("error_code", 2003);
						resultObject.put("error_msg", response.getError().toString());
					} else {
						resultObject.put("error_code", 0);
						resultObject.put("result", response.getJSONObject());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The ResultAPI is Success even when error_code is 2003, so callers must read
				// error_code from the JSON string to detect a failed query.
				responseCallback.onComplete(new ResultAPI(0, ResultAPI.Code.Success, ""), resultObject.toString());
			}
		});
		// The request is built on the calling thread, but executeAsync() is started from the main
		// thread through Android.INSTANCE.runOnMainThread, as the other Graph calls in this class
		// do.
		Android.INSTANCE.runOnMainThread(new Runnable() {
			public void run() {
				request.executeAsync();
			}
		});
	}

	/**
	 * Copies uid, id, name and the nested picture.data.url into a new object and sets country to
	 * JSON null. get() throws on a missing key and the catch keeps whatever was put before it;
	 * since uid is read first, a source without "uid" yields an empty object {}.
	 */
	private JSONObject userFromResult(JSONObject source) {
		JSONObject result = new JSONObject();

		try {
			result.put("uid", source.get("uid"));
			result.put("id", source.get("id"));
			result.put("name", source.get("name"));
			result.put("picture", source.getJSONObject("picture").getJSONObject("data").getString("url"));
			result.put("country", JSONObject.NULL);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Maps each element of the response's "data" array through userFromResult. A JSONException
	 * partway through keeps the users added so far; if "data" itself is missing, the list is never
	 * created.
	 */
	private JSONArray usersFromResponse(GraphResponse response) {
		List<JSONObject> result = null;
		try {
			JSONArray frobj = response.getJSONObject().getJSONArray("data");
			int length = frobj.length();
			result = new ArrayList(length);
			for (int i = 0; i < length; i++) {
				result.add(userFromResult(frobj.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return new JSONArray(result);
	}

	/**
	 * Starts the SDK read-permission login inside a HiveUiActivity launched for a result with the
	 * SDK's login request code. When the current token already passes isConnected(), it only
	 * starts an async token refresh and returns without calling responseCallback; every call to
	 * connect in this class is made after isConnected() returned false, so those callers reach the
	 * login path.
	 */
	public void connect(final FacebookCallback<LoginResult> responseCallback) {
		if (isConnected()) {
			AccessToken.refreshCurrentAccessTokenAsync();
			LoggerImpl.INSTANCE.i("Facebook session is already opened!");
			return;
		}

		// The request code the SDK assigns to login; the host activity is launched with it and
		// onActivityResult passes any other code to the default handling, so only the login result
		// reaches callbackManager.
		final int RC = CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();
		HiveUiActivity.Companion.launchForResult(HiveActivity.INSTANCE.getRecentActivity(), null, RC, new OnActivityLifecycle() {
			// Stays true until the login result arrives; onDestroy reads it to report a cancel if
			// the activity dies before then.
			private boolean isInProgress = true;

			@Override
			public void onCreate(@NotNull Activity activity, @Nullable Bundle savedInstanceState) {
				super.onCreate(activity, savedInstanceState);
				// Read through the singleton, which is this same instance; the list mixes the
				// fixed, configured and provider permissions built by getPermissions().
				List<String> permissions = SocialFacebookImpl.getInstance().getPermissions();
				// The callback is registered before the login starts so the result that
				// callbackManager dispatches reaches responseCallback.
				LoginManager.getInstance().registerCallback(SocialFacebookImpl.this.callbackManager, responseCallback);
				LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
				LoggerImpl.INSTANCE.i("socialFacebookImpl-conncet-openForRead()");
			}

			@Override
			public void onActivityResult(@NotNull Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
				if (requestCode != RC) {
					super.onActivityResult(activity, requestCode, resultCode, data);
					return;
				}
				isInProgress = false;
				// Hands the result to callbackManager, which calls the LoginManager callback
				// registered in onCreate; the activity is then finished since its only job was
				// hosting the login.
				SocialFacebookImpl.this.callbackManager.onActivityResult(requestCode, resultCode, data);
				activity.finish();
			}

			@Override
			public void onDestroy(@NotNull Activity activity) {
				// Destroyed with no login result: a RESULT_CANCELED with null data is fed to
				// callbackManager under the login request code, so responseCallback hears a cancel
				// instead of nothing.
				if (isInProgress) {
					SocialFacebookImpl.this.callbackManager.onActivityResult(RC, Activity.RESULT_CANCELED, null);
				}
				super.onDestroy(activity);
			}
		});
	}

	/**
	 * Logs the SDK user out. Exceptions and NoClassDefFoundError, which the runtime raises when a
	 * needed class cannot be loaded, are caught and only logged as warnings, so neither escapes
	 * this call.
	 */
	public void disconnect() {
		try {
			LoginManager.getInstance().logOut();
		} catch (Exception e) {
			LoggerImpl.INSTANCE.w("Facebook disconnect exception : " + e.toString());
		} catch (NoClassDefFoundError e) {
			LoggerImpl.INSTANCE.w("Facebook disconnect error : " + e.toString());
		}
	}

	public String getAccessToken() {
		// Also refreshes the cached currentAccessToken; returns the token string, or null when no
		// token exists. No expiry check is made here, unlike isConnected().
		currentAccessToken = AccessToken.getCurrentAccessToken();
		if (currentAccessToken != null)
			return currentAccessToken.getToken();
		else
			return null;
	}

	public String getApplicationId() {
		return FacebookSdk.getApplicationId();
	}

	/**
	 * Returns -9 before SDK setup and 0 otherwise; the friend list arrives later through
	 * profileListener. Uses HiveLifecycle's setup check rather than AuthImpl's, as getMyProfile
	 * does. When connected the token must carry the user_friends grant; when not, it logs in and
	 * calls itself again.
	 */
	public int getFriends(final SocialFacebook.ProfileListener profileListener) {
		if (!HiveLifecycle.INSTANCE.isSdkSetup()) {
			if (profileListener != null)
				profileListener.onProfile(new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, ""), null);
    		return -9;
		}

		if (isConnected()) {
			// Checks the permissions granted to the token, not the configured list; without
			// user_friends the listener gets -6 with an empty list rather than null, and no
			// request is sent.
			if(!AccessToken.getCurrentAccessToken().getPermissions().contains("user_friends")) {
				LoggerImpl.INSTANCE.i("SocialFacebookImpl getFriends, not included user_friends permission");
				profileListener.onProfile(new ResultAPI(-6, ResultAPI.Code.SocialFacebookResponseFailGetFriends, ""), new ArrayList<SocialFacebook.ProfileFacebook>());
				return 0;
			}

			LoggerImpl.INSTANCE.i("SocialFacebookImpl getFriends, included user_friends permission");
			// Built with currentAccessToken, which the isConnected() call above has just
			// refreshed.
			final GraphRequest request = GraphRequest.newMyFriendsRequest(this.currentAccessToken, new GraphRequest.GraphJSONArrayCallback() {

				@Override
				public void onCompleted(JSONArray object, GraphResponse response) {
					GraphRequest requestNextPage;
					ResultAPI resultAPI = null;
					List<SocialFacebook.ProfileFacebook> arrProfiles = null;
					if( response.getError() == null )
					{
						arrProfiles = new ArrayList<SocialFacebook.ProfileFacebook>();
						boolean bFinished = false;
						// Collects ids page by page: each pass adds the current page's entries,
						// then follows the NEXT paging request with executeAndWait() until the
						// response has none. Example: pages of 5000, 5000 and 120 friends give
						// 10120 profiles and a single listener call.
						while (!bFinished) {
							int nArrayLen = object.length();
							for (int i = 0; i < nArrayLen; i++) {
								SocialFacebook.ProfileFacebook profile = new SocialFacebook.ProfileFacebook();
								JSONObject jsonObj = object.optJSONObject(i);
								// Only uid is filled, from "id", because the request asks for the
								// id field alone; other profile fields keep their defaults.
								profile.uid = jsonObj.optString("id");
								arrProfiles.add(profile);
							}

							if ((requestNextPage = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT)) == null) {
								bFinished = true;
								resultAPI = new ResultAPI();
							} else {
								response = requestNextPage.executeAndWait();
								JSONObject pageObj = response.getJSONObject();
								// A page response without a "data" array contributes nothing to
								// the list.
								object = (pageObj != null && pageObj.optJSONArray("data") != null) ? pageObj.optJSONArray("data") : new JSONArray();
							}
						}
					}
					else
					{
						// An error carrying an exception is mapped by exceptionToResultAPI.
						// Otherwise the caller gets -1 with the response.getRawResponse() text.
						if( response.getError().getException() != null ) {
							resultAPI = exceptionToResultAPI(response.getError().getException());
						}
						else {
							resultAPI = new ResultAPI(-1, ResultAPI.Code.SocialFacebookResponseFailGetFriends, response.getRawResponse());
						}
					}
					// Called once per request: with Success and the collected list, or with an
					// error ResultAPI and a null list.
					profileListener.onProfile(resultAPI, arrProfiles);
				}
			});

			Bundle params = new Bundle();
			// Asks only for ids, up to 5000 per page; further pages are fetched by the loop in the
			// callback.
			params.putString("fields", "id");
			params.putString("limit", "5000");
			request.setParameters(params);

			Android.INSTANCE.runOnMainThread(
					new Runnable() {
						@Override
						public void run() {
							request.executeAsync();
						}
					});
		}
		else
		{
			// Login cancel and error reach the listener as -6 and -99 with a null list.
			connect(new FacebookCallback<LoginResult>() {

				@Override
				public void onCancel() {
					LoggerImpl.INSTANCE.i("Facebook getFriends(LoginResult)-onCancel");
					ResultAPI err = new ResultAPI(-6, ResultAPI.Code.SocialFacebookCancelGetFriends, "Login is canceled!");
					profileListener.onProfile(err, null);
				}

				@Override
				public void onError(FacebookException exception) {
					LoggerImpl.INSTANCE.i("Facebook getFriends(LoginResult)-onError(FacebookException:" + exception + ")");
					ResultAPI err = new ResultAPI(-99, ResultAPI.Code.SocialFacebookResponseFailGetFriends, "Login failed! : " + exception.getMessage());
					profileListener.onProfile(err, null);
				}

				@Override
				public void onSuccess(LoginResult loginResult) {
					LoggerImpl.INSTANCE.i("Facebook getFriends(LoginResult)-onSuccess(result:" + loginResult + ")");
					// When loginResult.getAccessToken() is null, the listener is not called and no retry
					// happens.
					if (loginResult.getAccessToken() != null) {
						getFriends(profileListener);
					}
				}
			});
		}
		return 0;
	}

	/**
	 * Before SDK setup the listener, if given, gets -7 and the method returns -9. When not
	 * connected, it logs in first and then retries, even if loginResult.getAccessToken() is null.
	 */
	public int getMyProfile(final SocialFacebook.ProfileListener profileListener) {

		if (!HiveLifecycle.INSTANCE.isSdkSetup()) {
			LoggerImpl.INSTANCE.i("SocialFacebookImpl getMyProfile, not initialized");
			if( profileListener != null )
				profileListener.onProfile(new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, ""), null);
			return -9;
		}

		// currentAccessToken, refreshed by this isConnected() call, authorizes the /me request
		// below.
		if (isConnected()) {
			LoggerImpl.INSTANCE.i("SocialFacebookImpl getMyProfile, isConnected true");
			Bundle parameters = new Bundle();
			// picture{url} nests the URL as picture.data.url, which is where the callback reads
			// it.
			parameters.putString("fields", "id,email,name,picture{url}");
			final GraphRequest request = new GraphRequest(currentAccessToken, "/me", parameters, HttpMethod.GET, new GraphRequest.Callback() {

				@Override
				public void onCompleted(GraphResponse response) {
					List<SocialFacebook.ProfileFacebook> arrProfiles = null;
					ResultAPI resultAPI = null;
					if (response.getError() == null) {
						SocialFacebook.ProfileFacebook profile = new SocialFacebook.ProfileFacebook();
						JSONObject responseObj = response.getJSONObject();
						// optString returns an empty string for a missing field, so an email that
						// was not granted becomes empty rather than an error.
						profile.uid = responseObj.optString("id");
						profile.email = responseObj.optString("email");
						profile.username = responseObj.optString("name");
						try {
							JSONObject jsonPicObj = responseObj.getJSONObject("picture");
							JSONObject jsonDataObj = jsonPicObj.getJSONObject("data");
							profile.profileImageUrl = jsonDataObj.getString("url");
						} catch (JSONException e) {
							e.printStackTrace();
							profile.profileImageUrl = "";
						}
						arrProfiles = new ArrayList<SocialFacebook.ProfileFacebook>();
						arrProfiles.add(profile);
						// Success carries a one-element list; on error the list stays null.
						resultAPI = new ResultAPI();
					} else {
						if( response.getError().getException() != null ) {
							resultAPI = exceptionToResultAPI(response.getError().getException());
						}
						else {
							resultAPI = new ResultAPI(-1, ResultAPI.Code.AuthV4FacebookInvalidResponseData, response.getRawResponse());
						}
					}
					// The listener is called here without a null check, unlike the setup-failure
					// path above.
					profileListener.onProfile(resultAPI, arrProfiles);
				}
			});
			Android.INSTANCE.runOnMainThread(
					new Runnable() {
						@Override
						public void run() {
							request.executeAsync();
						}
					});
		} else {
			LoggerImpl.INSTANCE.i("SocialFacebookImpl getMyProfile, isConnected false");
			connect(new FacebookCallback<LoginResult>() {

				@Override
				public void onCancel() {
					LoggerImpl.INSTANCE.i("Facebook getMyProfile(LoginResult)-onCancel");
					ResultAPI err = new ResultAPI(-6, ResultAPI.Code.SocialFacebookCancelGetProfile, "Login is canceled!");
					profileListener.onProfile(err, null);
				}

				@Override
				public void onError(FacebookException exception) {
					LoggerImpl.INSTANCE.i("Facebook getMyProfile(LoginResult)-onError(FacebookException:" + exception + ")");
					ResultAPI err = new ResultAPI(-99, ResultAPI.Code.SocialFacebookResponseFailGetProfile, "Login failed! : " + exception.getMessage());
					profileListener.onProfile(err, null);
				}

				@Override
				public void onSuccess(LoginResult loginResult) {
					LoggerImpl.INSTANCE.i("Facebook getMyProfile(LoginResult)-onSuccess(result:" + loginResult + ")");
					loginResult.getAccessToken();
					getMyProfile(profileListener);
				}
			});
		}
		return 0;
	}

	public List<String> getPermissions() {
		List<String> permissions = new ArrayList<>(Arrays.asList(
				"public_profile",
				"email"));

		List<String> predefinedPermissions = getFacebookPermissions();
		if(predefinedPermissions != null && !predefinedPermissions.isEmpty())
			permissions.addAll(predefinedPermissions);

		try {
			JSONObject providerJson = ConfigurationImpl.INSTANCE.getProviderFromHiveConfig(SERVICE_NAME);
			JSONObject permissionsJson = providerJson.optJSONObject("permissions");
			if( permissionsJson != null ){
				JSONArray permissionList = null;
				// "permission" may be an array or a single object; a single object is wrapped into
				// a one-element array, and anything else yields an empty array that adds nothing.
				if( permissionsJson.optJSONArray("permission") != null ) {
					permissionList = permissionsJson.optJSONArray("permission");
				}
				else if( permissionsJson.optJSONObject("permission") != null ) {
					permissionList = new JSONArray().put(permissionsJson.optJSONObject("permission"));
				}
				else {
					permissionList = new JSONArray();
				}

				if( permissionList != null && permissionList.length() > 0 ){
					List<String> _permissions = new ArrayList<>();
					for( int i=0; i < permissionList.length(); i++ ) {
						// getJSONObject throws for a non-object entry; names are gathered in
						// _permissions and added only after the loop, so one bad entry drops every
						// provider name while the first two layers stay.
						JSONObject permission = permissionList.getJSONObject(i);
						// An entry without "@name" adds an empty string.
						_permissions.add(permission.optString("@name"));
					}

					permissions.addAll(_permissions);
				}
			}
		} catch (Exception e) {
			// a missing or malformed provider config is ignored
		}

		return permissions;
	}

	/**
	 * Because isConnected() implies a non-null token, is_authorized is 0 only when AccessToken.getCurrentAccessToken()
	 * is null. A token that isConnected() rejects still reports 1. The ResultAPI is always
	 * Success.
	 */
	public int isAuthorized(SocialFacebook.SocialRequestListener responseCallback) {
		AccessToken session = AccessToken.getCurrentAccessToken();
		JSONObject res = new JSONObject();
		try {
			if (session == null && !isConnected()) {
				res.put("is_authorized", 0);
			} else {
				res.put("is_authorized", 1);
			}

			res.put("service", SERVICE_NAME);
			res.put("type", "social/is_authorized");
			res.put("error_code", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The reply is built and delivered synchronously, before the method returns 0.
		responseCallback.onComplete(new ResultAPI(0, ResultAPI.Code.Success, ""), res.toString());
		return 0;
	}

	/**
	 * Side effect: refreshes currentAccessToken. A non-null token still counts as disconnected
	 * when either isExpired() or isDataAccessExpired() is true.
	 */
	public boolean isConnected() {
		currentAccessToken = AccessToken.getCurrentAccessToken();
		boolean isConnected = (currentAccessToken != null);
		if (isConnected && (currentAccessToken.isExpired() || currentAccessToken.isDataAccessExpired())) {
			isConnected = false;
		}

		return isConnected;
	}

	/**
	 * Calls disconnect() when any token exists and reports result 1; with no token it reports 0.
	 * Because isConnected() needs a non-null token, an expired token still counts and is logged
	 * out. The reply is synchronous with a Success ResultAPI.
	 */
	public int logout(SocialFacebook.SocialRequestListener responseCallback) {
		AccessToken session = AccessToken.getCurrentAccessToken();
		JSONObject res = new JSONObject();
		try {
			if (session == null && !isConnected()) {
				res.put("result", 0);
			} else {
				disconnect();
				res.put("result", 1);
			}

			res.put("service", SERVICE_NAME);
			res.put("type", "social/logout");
			res.put("error_code", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		responseCallback.onComplete(new ResultAPI(0, ResultAPI.Code.Success, ""), res.toString());
		return 0;
	}

	/**
	 * Shares contentURL through the SDK ShareDialog in a HiveUiActivity. Returns -9 when AuthImpl
	 * is not initialized or, once connected, when contentURL is empty; otherwise 0, with the
	 * outcome delivered later. When not connected it logs in first and calls itself again, so the
	 * empty-URL check runs only after login.
	 */
	public int postFacebook(final String contentURL, final SocialFacebook.PostFacebookListener responseCallback) {

		if (!AuthImpl.INSTANCE.isInitialize()) {
			if (responseCallback != null)
				responseCallback.onPostFacebook(new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, ""));
			return -9;
		}

		if (this.isConnected()) {

			if (contentURL.isEmpty()) {
				responseCallback.onPostFacebook(new ResultAPI(-1, ResultAPI.Code.SocialFacebookInvalidParamPost, "contentURL is empty"));
				return -9;
			}

			HiveUiActivity.Companion.launch(HiveActivity.INSTANCE.getRecentActivity(), new OnActivityLifecycle() {

				// True until onActivityResult or the unsupported-content path clears it; onDestroy
				// uses it to report -99 if the activity dies first.
				private boolean isInProgress = true;
				private ShareDialog shareDialog;

				@Override
				public void onCreate(@NotNull Activity activity, @Nullable Bundle savedInstanceState) {
					super.onCreate(activity, savedInstanceState);
					ShareLinkContent linkContent = new ShareLinkContent.Builder()
							.setContentUrl(Uri.parse(contentURL))
							.build();

					// The share dialog opens only when canShow accepts the content class. Otherwise
					// the caller gets -2 "client not supported".
					if (ShareDialog.canShow(linkContent.getClass())) {
						shareDialog = new ShareDialog(activity);
						// Registered on the shared callbackManager so the result that
						// onActivityResult forwards reaches this callback.
						shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
							@Override
							public void onSuccess(Sharer.Result result) {
								String postId = result.getPostId();
								ResultAPI error;
								// Success unless the token holds publish_actions and no post id
								// came back, which is reported as a cancel. Example: without
								// publish_actions and a null postId the caller gets Success with a
								// null message; with publish_actions and postId "123" it gets
								// Success "123".
								if (!AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions") || postId != null) {
									error = new ResultAPI(0, ResultAPI.Code.Success, postId);
								} else {
									error = new ResultAPI(-6, ResultAPI.Code.SocialFacebookCancelPost, "user canceled");
								}
								responseCallback.onPostFacebook(error);
								activity.finish();
							}

							@Override
							public void onCancel() {
								ResultAPI error = new ResultAPI(-6, ResultAPI.Code.SocialFacebookCancelPost, "user canceled");
								responseCallback.onPostFacebook(error);
								activity.finish();
							}

							@Override
							public void onError(FacebookException exception) {
								ResultAPI error = exceptionToResultAPI(exception);
								responseCallback.onPostFacebook(error);
								activity.finish();
							}
						});
						shareDialog.show(linkContent);
					} else {
						// Cleared so onDestroy, reached after finish(), does not send a second
						// result after this -2.
						isInProgress = false;
						ResultAPI error = new ResultAPI(-2, ResultAPI.Code.SocialFacebookResponseFailPost, "client not supported");
						responseCallback.onPostFacebook(error);
						activity.finish();
					}
				}

				@Override
				public void onActivityResult(@NotNull Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
					// Every request code is forwarded here, unlike connect(), which filters on the
					// login code.
					isInProgress = false;
					callbackManager.onActivityResult(requestCode, resultCode, data);
					activity.finish();
				}

				@Override
				public void onDestroy(@NotNull Activity activity) {
					// Destroyed before any result: the caller gets -99 "ShareDialog destroy". When
					// a result did arrive the flag is already false and no second call is made.
					if (isInProgress) {
						ResultAPI error = new ResultAPI(-99, ResultAPI.Code.SocialFacebookResponseFailPost, "ShareDialog destroy");
						responseCallback.onPostFacebook(error);
					}
					super.onDestroy(activity);
				}
			});
		} else {
			// Login cancel and error reach the caller as -6 and -99; success with a token reruns
			// postFacebook with the same URL.
			this.connect(new FacebookCallback<LoginResult>() {

				@Override
				public void onCancel() {
					LoggerImpl.INSTANCE.i("Facebook postFacebook(LoginResult)-onCancel");
					ResultAPI err = new ResultAPI(-6, ResultAPI.Code.SocialFacebookCancelPost, "Login is canceled!");
					responseCallback.onPostFacebook(err);
				}

				@Override
				public void onError(FacebookException exception) {
					LoggerImpl.INSTANCE.i("Facebook postFacebook(LoginResult)-onError(FacebookException:" + exception + ")");
					ResultAPI err = new ResultAPI(-99, ResultAPI.Code.SocialFacebookResponseFailPost, "Login failed! : " + exception.getMessage());
					responseCallback.onPostFacebook(err);
				}

				@Override
				public void onSuccess(LoginResult loginResult) {
					LoggerImpl.INSTANCE.i("Facebook postFacebook(LoginResult)-onSuccess(result:" + loginResult + ")");
					if (loginResult.getAccessToken() != null) {
						postFacebook(contentURL, responseCallback);
					}
				}
			});
		}

		return 0;
	}

	/**
	 * Runs a POST Graph query after three gates in order: AuthImpl initialized, the method is
	 * POST, then publish_actions. A non-POST or missing method is refused with the same -7
	 * AuthV4NotInitialized result as the uninitialized case. If publish_actions is configured the
	 * query runs directly; otherwise, when connected, a publish-permission login decides, and when
	 * not connected a read login runs and the method starts over.
	 */
	public void queryWithParams(final JSONObject requestParams, SocialFacebook.SocialRequestListener responseCallback) {
		getPermissions();
		if (!AuthImpl.INSTANCE.isInitialize()) {
			if (responseCallback != null) {
				responseCallback.onComplete(new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, ""), null);
			}
			return;
		}

		if (!isPublishQuery(requestParams)) {
			if (responseCallback != null) {
				responseCallback.onComplete(new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, ""), null);
			}
			return;
		}

		// Checks the configured permission list from getPermissions(), not what the token was
		// granted. After login, the permissions granted to the token decide between running the
		// query and answering "Permission denied.".
		if (hasPermission(getPermissions(), "publish_actions")) {
			runQueryWithParams(requestParams, responseCallback);
			return;
		}

		// Single-element list passed to logInWithPublishPermissions below.
		final List<String> publishPermission = Arrays.asList("publish_actions");
		if (isConnected()) {
			HiveUiActivity.Companion.launch(HiveActivity.INSTANCE.getRecentActivity(), new OnActivityLifecycle() {
				private boolean isInProgress = true;

				@Override
				public void onCreate(@NotNull Activity activity, @Nullable Bundle savedInstanceState) {
					super.onCreate(activity, savedInstanceState);
					FacebookCallback loginCallback = new FacebookCallback<LoginResult>() {

						@Override
						public void onSuccess(LoginResult loginResult) {
							if (loginResult.getAccessToken().getPermissions().contains("publish_actions")) {
								runQueryWithParams(requestParams, responseCallback);
							} else {
								// Declined grant: the JSON mirrors the error shape of
								// runQueryWithParams (error_code 2003), but the ResultAPI is -7
								// SocialHIVESocialRequestError rather than Success.
								JSONObject error = new JSONObject();
								try {
									error.put("service", SERVICE_NAME);
									error.put("type", "social/query");
									error.put("params", requestParams);
									error.put("error_code", 2003);
									error.put("error_msg", "Permission denied.");
								} catch (Exception e) {
									e.printStackTrace();
								}
								responseCallback.onComplete(new ResultAPI(-7, ResultAPI.Code.SocialHIVESocialRequestError, ""), error.toString());
							}
							activity.finish();
						}

						// Cancel and error use the same JSON shape, with "user cancelled" or the
						// exception text as error_msg.
						@Override
						public void onCancel() {
							JSONObject error = new JSONObject();
							try {
								error.put("service", SERVICE_NAME);
								error.put("type", "social/query");
								error.put("params", requestParams);
								error.put("error_code", 2003);
								error.put("error_msg", "user cancelled");
							} catch (Exception e) {
								e.printStackTrace();
							}
							responseCallback.onComplete(new ResultAPI(-7, ResultAPI.Code.SocialHIVESocialRequestError, ""), error.toString());
							activity.finish();
						}

						@Override
						public void onError(FacebookException exception) {
							JSONObject error = new JSONObject();
							try {
								error.put("service", SERVICE_NAME);
								error.put("type", "social/query");
								error.put("params", requestParams);
								error.put("error_code", 2003);
								error.put("error_msg", exception.toString());
							} catch (Exception e) {
								e.printStackTrace();
							}
							responseCallback.onComplete(new ResultAPI(-7, ResultAPI.Code.SocialHIVESocialRequestError, ""), error.toString());
							activity.finish();
						}
					};

					LoginManager.getInstance().registerCallback(
							SocialFacebookImpl.this.callbackManager,
							loginCallback);
					// publish_actions is requested through the publish-permission login call. The
					// result reaches loginCallback through the shared callbackManager.
					LoginManager.getInstance().logInWithPublishPermissions(activity, publishPermission);
				}

				@Override
				public void onDestroy(@NotNull Activity activity) {
					// No cancel is fed to callbackManager on destroy here, unlike the other host
					// activities; the flag is only cleared and finish() called.
					isInProgress = false;
					activity.finish();
					super.onDestroy(activity);
				}
			});
		} else {
			// After login the method runs again from the top, so the initialization, POST and
			// permission gates are all rechecked.
			this.connect(new FacebookCallback<LoginResult>() {

				@Override
				public void onCancel() {
					LoggerImpl.INSTANCE.i("Facebook queryWithParams(LoginResult)-onCancel");
					ResultAPI err = new ResultAPI(-6, ResultAPI.Code.SocialFacebookCancelSendMessage, "Login is canceled!");
					responseCallback.onComplete(err, null);
				}

				@Override
				public void onError(FacebookException exception) {
					LoggerImpl.INSTANCE.i("Facebook queryWithParams(LoginResult)-onError(FacebookException:" + exception + ")");
					ResultAPI err = new ResultAPI(-99, ResultAPI.Code.SocialFacebookResponseFailSendMessage, "Login failed! : " + exception.getMessage());
					responseCallback.onComplete(err, null);
				}

				@Override
				public void onSuccess(LoginResult loginResult) {
					LoggerImpl.INSTANCE.i("Facebook queryWithParams(LoginResult)-onSuccess(result:" + loginResult + ")");
					if (loginResult.getAccessToken() != null) {
						queryWithParams(requestParams, responseCallback);
					}
				}
			});
		}
	}

	/**
	 * Passes the current token, app id and service name to SocialHiveImpl.asyncRequest under
	 * "social/connect", logging in first when needed. Returns -9 when AuthImpl is not initialized
	 * or when building the request throws; otherwise 0.
	 */
	public int requestConnect(final SocialFacebook.SocialRequestListener responseCallback) {
		if (!AuthImpl.INSTANCE.isInitialize()) {
			if (responseCallback != null)
				responseCallback.onComplete(new ResultAPI(-7, ResultAPI.Code.AuthNotInitialized, ""), null);
			return -9;
		}

		if (isConnected()) {
			JSONObject param = new JSONObject();
			try {
				param.put("service_type", SERVICE_NAME);
				param.put("token", getAccessToken());
				param.put("appid", getApplicationId());

				SocialHiveImpl.INSTANCE.asyncRequest("social/connect", param, new SocialHive.AsyncRequestListener() {
					@Override
					public void onComplete(@NotNull ResultAPI resultAPI, @Nullable JSONObject result) {
						try {
							if (result != null) {
								result.put("service", SERVICE_NAME);
								responseCallback.onComplete(resultAPI, result.toString());
							} else {
								responseCallback.onComplete(resultAPI, null);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				return -9;
			}
		} else {
			this.connect(new FacebookCallback<LoginResult>() {

				@Override
				public void onCancel() {
					// Both login outcomes use AuthCanceled, with -6 for cancel and -99 for error.
					responseCallback.onComplete(new ResultAPI(-6, ResultAPI.Code.AuthCanceled), null);
				}

				@Override
				public void onError(FacebookException exception) {
					responseCallback.onComplete(new ResultAPI(-99, ResultAPI.Code.AuthCanceled), null);
				}

				@Override
				public void onSuccess(LoginResult loginResult) {
					// Retries without checking loginResult.getAccessToken(), unlike most other
					// login callbacks in this class.
					requestConnect(responseCallback);
				}
			});
		}
		return 0;
	}

	/**
	 * Runs with no initialization or connection check. The request is built with AccessToken.getCurrentAccessToken()
	 * at run time, and Graph errors come back as error_code 2003 under a Success ResultAPI.
	 */
	public void requestInvitationList(final SocialFacebook.SocialRequestListener responseCallback) {
		Android.INSTANCE.runOnMainThread(new Runnable() {
			public void run() {
				new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/invitable_friends", null, HttpMethod.GET, new GraphRequest.Callback() {
					public void onCompleted(GraphResponse response) {
						JSONObject res = new JSONObject();
						try {
							if (response.getError() != null) {
								res.put("error_code", 2003);
								res.put("error_msg", response.getError().getErrorMessage());
							} else {
								res.put("error_code", 0);
								// users is the "data" array mapped through usersFromResponse, each
								// entry holding uid, id, name, picture and a null country.
								res.put("users", usersFromResponse(response));
							}

							res.put("service", SERVICE_NAME);
							res.put("type", "social/request_invitation_list");
						} catch (Exception e) {
							e.printStackTrace();
						}

						responseCallback.onComplete(new ResultAPI(0, ResultAPI.Code.Success, ""), res.toString());
					}
				}).executeAsync();
			}
		});
	}

	/**
	 * Fetches the user's app requests from me/apprequests with a limit taken from requestParams.
	 * Returns -9 when AuthImpl is not initialized, otherwise 0; when not connected it logs in and
	 * calls itself again.
	 */
	public int requestReceivedInvite(final JSONObject requestParams, final SocialFacebook.SocialRequestListener responseCallback) {
		if (!AuthImpl.INSTANCE.isInitialize()) {
			if( responseCallback != null )
				responseCallback.onComplete(new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, ""), null);
			return -9;
		}

		if (isConnected()) {
			// Defaults to 1 and is replaced only by an integer above 1. Examples: no "limit", 0 or
			// -3 keep 1; 20 gives 20; a non-numeric value throws, is caught and keeps 1.
			int limit = 1;
			try {
				if( requestParams != null ) {
					if( requestParams.has("limit") && requestParams.getInt("limit") > 1)
					{
						limit = requestParams.getInt("limit");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Bundle params = new Bundle();
			params.putInt("limit", limit);

			final GraphRequest request = new GraphRequest(currentAccessToken, "me/apprequests", params, HttpMethod.GET, new GraphRequest.Callback() {

				public void onCompleted(GraphResponse response) {
					// Nothing is reported when responseCallback or response is null.
					if (responseCallback == null || response == null) return;

					JSONObject res = new JSONObject();
					try {

						res.put("service", SERVICE_NAME);
						res.put("type", "social/received_invite");
						if (response.getError() != null) {
							res.put("error_code", 2003);
							res.put("error_msg", response.getError().getErrorMessage());
						} else {
							// onComplete sits inside the try, so when a success response lacks a
							// "data" array the exception is caught and the callback is not
							// invoked.
							res.put("data", response.getJSONObject().getJSONArray("data"));
							res.put("error_code", 0);
						}
						responseCallback.onComplete(new ResultAPI(0, ResultAPI.Code.Success, ""), res.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			Android.INSTANCE.runOnMainThread(
					new Runnable() {
						@Override
						public void run() {
							request.executeAsync();
						}
					});
		}
		else
		{
			connect(new FacebookCallback<LoginResult>() {

				@Override
				public void onCancel() {
					LoggerImpl.INSTANCE.i("Facebook requestReceivedInvite(LoginResult)-onCancel");
					ResultAPI err = new ResultAPI(-6, ResultAPI.Code.SocialFacebookCancelSendMessage, "Login is canceled!");
					responseCallback.onComplete(err, null);
				}

				@Override
				public void onError(FacebookException exception) {
					LoggerImpl.INSTANCE.i("Facebook requestReceivedInvite(LoginResult)-onError(FacebookException:" + exception + ")");
					ResultAPI err = new ResultAPI(-99, ResultAPI.Code.SocialFacebookResponseFailSendMessage, "Login failed! : " + exception.getMessage());
					responseCallback.onComplete(err, null);
				}

				@Override
				public void onSuccess(LoginResult loginResult) {
					LoggerImpl.INSTANCE.i("Facebook requestReceivedInvite(LoginResult)-onSuccess(result:" + loginResult + ")");
					if (loginResult.getAccessToken() != null) {
						requestReceivedInvite(requestParams, responseCallback);
					}
				}
			});
		}
		return 0;
	}

	/**
	 * Looks up the picture data for requestParams' "user_id" through /{id}/picture. Returns -9
	 * when AuthImpl is not initialized or, once connected, when the id is missing; otherwise 0.
	 */
	public int requestUserProfileImage(final JSONObject requestParams, final SocialFacebook.SocialRequestListener responseCallback) {
		if (!AuthImpl.INSTANCE.isInitialize()) {
			if( responseCallback != null )
				responseCallback.onComplete(new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, ""), null);
			return -9;
		}

		// A missing "user_id" gives an empty string; a null requestParams throws inside the try
		// and leaves userId null. Both are rejected below once connected.
		String userId = null;
		try {
			if( requestParams.has("user_id") ) {
				userId = requestParams.getString("user_id");
			}
			else {
				userId = "";
			}
		} catch( Exception e) {
			e.printStackTrace();
		}

		if (isConnected()) {

			try {
				// An empty or null id gets a 2003 JSON error with a -7 AuthV4NotInitialized
				// ResultAPI, and no request is made.
				if( userId == null || userId.equalsIgnoreCase("")) {
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("service", SERVICE_NAME);
					jsonObj.put("type", "social/user_profile_image");
					jsonObj.put("error_code", 2003);
					jsonObj.put("error_msg", "'user_id' field is null");
					responseCallback.onComplete(new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, ""), jsonObj.toString());
					return -9;
				}
			} catch( Exception e ) {
				e.printStackTrace();
			}

			Bundle params = new Bundle();
			// With redirect=false the Graph API answers with JSON describing the picture instead
			// of redirecting to the image, so the callback can read its "data" object.
			params.putBoolean("redirect", false);

			// Example: user_id "1234" gives the path "/1234/picture".
			final GraphRequest request = new GraphRequest(currentAccessToken, "/" + userId + "/picture", params, HttpMethod.GET, new GraphRequest.Callback() {

				public void onCompleted(GraphResponse response) {
					if (responseCallback == null || response == null) return;

					JSONObject res = new JSONObject();
					try {
						if (response.getError() != null) {
							res.put("error_code", 2003);
							res.put("error_msg", response.getError().getErrorMessage());
						} else {
							res.put("data", response.getJSONObject().getJSONObject("data"));
							res.put("error_code", 0);
						}
						res.put("service", SERVICE_NAME);
						res.put("type", "social/user_profile_image");
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Called outside the try, so the caller receives a Success ResultAPI and
					// whatever JSON was built even if reading the response failed partway.
					responseCallback.onComplete(new ResultAPI(0, ResultAPI.Code.Success, ""), res.toString());
				}
			});

			Android.INSTANCE.runOnMainThread(
					new Runnable() {
						@Override
						public void run() {
							request.executeAsync();
						}
					});
		}
		else
		{
			connect(new FacebookCallback<LoginResult>() {

				@Override
				public void onCancel() {
					LoggerImpl.INSTANCE.i("Facebook requestUserProfileImage(LoginResult)-onCancel");
					ResultAPI err = new ResultAPI(-6, ResultAPI.Code.SocialFacebookCancelSendMessage, "Login is canceled!");
					responseCallback.onComplete(err, null);
				}

				@Override
				public void onError(FacebookException exception) {
					LoggerImpl.INSTANCE.i("Facebook requestUserProfileImage(LoginResult)-onError(FacebookException:" + exception + ")");
					ResultAPI err = new ResultAPI(-99, ResultAPI.Code.SocialFacebookResponseFailSendMessage, "Login failed! : " + exception.getMessage());
					responseCallback.onComplete(err, null);
				}

				@Override
				public void onSuccess(LoginResult loginResult) {
					LoggerImpl.INSTANCE.i("Facebook requestUserProfileImage(LoginResult)-onSuccess(result:" + loginResult + ")");
					if (loginResult.getAccessToken() != null) {
						requestUserProfileImage(requestParams, responseCallback);
					}
				}
			});
		}
		return 0;
	}

	/**
	 * Goes through getMyProfile, which logs in when needed, then replies with the token and app
	 * id. A profile failure, including getMyProfile's not-set-up case, becomes error_code -101;
	 * the ResultAPI is Success either way. Returns -9 only when AuthImpl is not initialized.
	 */
	public int requestUserTokenWithResponseCallback(final SocialFacebook.SocialRequestListener responseCallback) {
		if (!AuthImpl.INSTANCE.isInitialize()) {
			if (responseCallback != null) {
				responseCallback.onComplete(new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, ""), null);
			}
			return -9;
		}
		getMyProfile(new SocialFacebook.ProfileListener() {

			@Override
			public void onProfile(ResultAPI errorCode, List<SocialFacebook.ProfileFacebook> profileList) {
				JSONObject res = new JSONObject();
				try {
					res.put("service", SERVICE_NAME);
					res.put("type", "social/request_user_token");

					if( errorCode.isSuccess() == true) {
						// getAccessToken() also refreshes the cached token field.
						res.put("token", getAccessToken());
						res.put("appid", getApplicationId());
						res.put("error_code", 0);
					}
					else
					{
						res.put("error_code", -101);
					}
				}
				catch( Exception e)
				{
					e.printStackTrace();
				}
				responseCallback.onComplete(new ResultAPI(0, ResultAPI.Code.Success, ""), res.toString());
			}
		});
		return 0;
	}

	/**
	 * Opens a game-request dialog aimed at people who don't use the app, built from requestParams'
	 * "message", "title" and "data". When not connected it logs in and calls itself again; the
	 * outcome is reported as JSON with type social/send_app_invitation.
	 */
	public void sendAppInvitation(final JSONObject requestParams, final SocialFacebook.SocialRequestListener responseCallback) {
		if (!AuthImpl.INSTANCE.isInitialize()) {
			if( responseCallback != null )
				responseCallback.onComplete(new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, ""), null);
			return;
		}

		if (isConnected()) {
			HiveUiActivity.Companion.launch(HiveActivity.INSTANCE.getRecentActivity(), new OnActivityLifecycle() {

				private boolean isInProgress = true;
				private GameRequestDialog requestDialog;

				@Override
				public void onCreate(@NotNull Activity activity, @Nullable Bundle savedInstanceState) {
					super.onCreate(activity, savedInstanceState);

					FacebookCallback<GameRequestDialog.Result> loginCallback = new FacebookCallback<GameRequestDialog.Result>() {

						@Override
						public void onSuccess(GameRequestDialog.Result appRequestResult) {

							JSONObject res = new JSONObject();
							try
							{
								res.put("service", SERVICE_NAME);
								res.put("type", "social/send_app_invitation");
								res.put("error_code", 0);

								// The recipient ids become the "receivers" array; a null list
								// yields an empty array.
								List<String> members = appRequestResult.getRequestRecipients();
								JSONArray receivers = new JSONArray();
								if (members != null) {
									for (String member : members) {
										receivers.put(member);
									}
								}
								res.put("receivers", receivers);
							}
							catch( Exception e)
							{
								e.printStackTrace();
							}
							responseCallback.onComplete(new ResultAPI(0, ResultAPI.Code.Success, ""), res.toString());
							activity.finish();
						}

						@Override
						public void onCancel() {
							JSONObject res = new JSONObject();
							try
							{
								res.put("service", SERVICE_NAME);
								res.put("type", "social/send_app_invitation");
								res.put("error_code", 2001);
								res.put("error_msg", "user cancelled");
							}
							catch( Exception e)
							{
								e.printStackTrace();
							}
							// Cancel reports -6 with Code.Success and error_code 2001 in the JSON;
							// the error path below uses -6 with error_code 2003.
							responseCallback.onComplete(new ResultAPI(-6, ResultAPI.Code.Success, ""), res.toString());
							activity.finish();
						}

						@Override
						public void onError(FacebookException exception) {
							JSONObject res = new JSONObject();
							try
							{
								res.put("service", SERVICE_NAME);
								res.put("type", "social/send_app_invitation");
								res.put("error_code", 2003);
								res.put("error_msg", exception.toString());
							}
							catch( Exception e)
							{
								e.printStackTrace();
							}
							responseCallback.onComplete(new ResultAPI(-6, ResultAPI.Code.Success, ""), res.toString());
							activity.finish();
						}
					};

					this.requestDialog = new GameRequestDialog(activity);
					GameRequestContent content = null;
					GameRequestContent.Builder builder = null;
					// getString throws when a key is missing, so the first absent key skips every
					// later setter, including the filter. Example: {"message":"m"} sets the
					// message, fails on "title", and the dialog opens with only a message and no
					// filter.
					try {
						builder = new GameRequestContent.Builder();

						if (requestParams.getString("message") != null) {
							builder.setMessage(requestParams.getString("message"));
						}

						if (requestParams.getString("title") != null) {
							builder.setTitle(requestParams.getString("title"));
						}

						if (requestParams.getString("data") != null) {
							builder.setData(requestParams.getString("data"));
						}

						builder.setFilters(GameRequestContent.Filters.APP_NON_USERS).build();
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Built outside the try so the dialog still opens with whatever was set before
					// a failure.
					content = builder.build();

					requestDialog.registerCallback(SocialFacebookImpl.this.callbackManager, loginCallback);
					requestDialog.show(content);
				}

				@Override
				public void onActivityResult(@NotNull Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
					// Any activity result clears the flag and is forwarded to callbackManager,
					// which calls the dialog callback registered in onCreate.
					isInProgress = false;
					callbackManager.onActivityResult(requestCode, resultCode, data);
					activity.finish();
				}

				@Override
				public void onDestroy(@NotNull Activity activity) {
					// Destroyed before a result: a RESULT_CANCELED under the dialog's request code
					// is fed to callbackManager so the registered callback can report a cancel.
					if (isInProgress && requestDialog != null) {
						callbackManager.onActivityResult(requestDialog.getRequestCode(), Activity.RESULT_CANCELED, null);
					}
					super.onDestroy(activity);
				}
			});
		}
		else {
			connect(new FacebookCallback<LoginResult>() {

				@Override
				public void onCancel() {
					LoggerImpl.INSTANCE.i("Facebook sendAppInvitation(LoginResult)-onCancel");
					ResultAPI err = new ResultAPI(-6, ResultAPI.Code.SocialFacebookCancelSendMessage, "Login is canceled!");
					responseCallback.onComplete(err, null);
				}

				@Override
				public void onError(FacebookException exception) {
					LoggerImpl.INSTANCE.i("Facebook sendAppInvitation(LoginResult)-onError(FacebookException:" + exception + ")");
					ResultAPI err = new ResultAPI(-99, ResultAPI.Code.SocialFacebookResponseFailSendMessage, "Login failed! : " + exception.getMessage());
					responseCallback.onComplete(err, null);
				}

				@Override
				public void onSuccess(LoginResult loginResult) {
					LoggerImpl.INSTANCE.i("Facebook sendAppInvitation(LoginResult)-onSuccess(result:" + loginResult + ")");
					if (loginResult.getAccessToken() != null) {
						sendAppInvitation(requestParams, responseCallback);
					}
				}
			});
		}
	}

	/**
	 * Fetches /me/ids_for_business. When not connected, it logs in first and retries if
	 * loginResult.getAccessToken() is non-null.
	 */
	public void sendBusinessModel(final SocialFacebook.SocialRequestListener responseCallback) {

		if (!AuthImpl.INSTANCE.isInitialize()) {
			if( responseCallback != null )
				responseCallback.onComplete(new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, ""), null);
			return;
		}

		if (this.isConnected()) {
			final GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/ids_for_business", null, HttpMethod.GET, new GraphRequest.Callback() {
				@Override
				public void onCompleted(GraphResponse response) {
					// Stays the no-argument ResultAPI unless the response carries an error, which
					// is then mapped the same way getMyProfile maps its errors.
					ResultAPI responseError = new ResultAPI();
					JSONObject dataObj = new JSONObject();

					try {
						dataObj.put("service", SERVICE_NAME);
						dataObj.put("type", "social/business_model");

						if (response.getError() != null) {
							dataObj.put("error_code", 2003);
							// error_msg uses the FacebookRequestError's toString(), while the
							// ResultAPI text comes from the exception or the raw response.
							dataObj.put("error_msg", response.getError().toString());
							if( response.getError().getException() != null ) {
								responseError = exceptionToResultAPI(response.getError().getException());
							}
							else {
								responseError = new ResultAPI(-1, ResultAPI.Code.AuthV4FacebookInvalidResponseData, response.getRawResponse());
							}
						} else {
							// A success response without "data" throws here; the catch leaves
							// error_code unset and the callback still runs with the no-argument
							// ResultAPI.
							JSONArray rawResult = response.getJSONObject().getJSONArray("data");
							dataObj.put("error_code", 0);
							dataObj.put("data", rawResult);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					responseCallback.onComplete(responseError, dataObj.toString());
				}
			});

			Android.INSTANCE.runOnMainThread(
					new Runnable() {
						@Override
						public void run() {
							request.executeAsync();
						}
					});
		} else {
			this.connect(new FacebookCallback<LoginResult>() {

				@Override
				public void onCancel() {
					LoggerImpl.INSTANCE.i("Facebook sendBusinessModel(LoginResult)-onCancel");
					ResultAPI err = new ResultAPI(-6, ResultAPI.Code.SocialFacebookCancelSendMessage, "Login is canceled!");
					responseCallback.onComplete(err, null);
				}

				@Override
				public void onError(FacebookException exception) {
					LoggerImpl.INSTANCE.i("Facebook sendBusinessModel(LoginResult)-onError(FacebookException:" + exception + ")");
					ResultAPI err = new ResultAPI(-99, ResultAPI.Code.SocialFacebookResponseFailSendMessage, "Login failed! : " + exception.getMessage());
					responseCallback.onComplete(err, null);
				}

				@Override
				public void onSuccess(LoginResult loginResult) {
					LoggerImpl.INSTANCE.i("Facebook sendBusinessModel(LoginResult)-onSuccess(result:" + loginResult + ")");
					if (loginResult.getAccessToken() != null) {
						sendBusinessModel(responseCallback);
					}
				}
			});
		}
	}

	/**
	 * Sends a game request through GameRequestDialog inside a HiveUiActivity; the listener only
	 * gets a ResultAPI: Success, -6 on cancel, or the exceptionToResultAPI mapping on error. Logs
	 * in and calls itself again when not connected.
	 */
	public void sendMessageFacebook(final SocialFacebook.SocialFacebookMessage content, final SocialFacebook.SendMessageFacebookListener responseCallback) {

		if (!AuthImpl.INSTANCE.isInitialize()) {
			if( responseCallback != null )
				responseCallback.onSendMessageFacebook(new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, ""));
			return;
		}

		if (isConnected()) {
			HiveUiActivity.Companion.launch(HiveActivity.INSTANCE.getRecentActivity(), new OnActivityLifecycle() {

				private boolean isInProgress = true;
				private GameRequestDialog requestDialog;

				@Override
				public void onCreate(@NotNull Activity activity, @Nullable Bundle savedInstanceState) {
					super.onCreate(activity, savedInstanceState);

					this.requestDialog = new GameRequestDialog(activity);

					GameRequestContent.Filters toWho = GameRequestContent.Filters.APP_USERS;
					GameRequestContent.Builder opts = new GameRequestContent.Builder().setMessage(content.message).setTitle(content.dialogTitle).setData(content.data);
					// Explicit recipients, when any are given, target those users; otherwise the
					// APP_USERS filter lets the user pick among people who use the app.
					if( content.recipients != null && content.recipients.length > 0) {
						opts.setRecipients(Arrays.asList(content.recipients));
					}
					else {
						opts.setFilters(toWho);
					}
					GameRequestContent gameRequestContent = opts.build();

					requestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {

						@Override
						public void onSuccess(GameRequestDialog.Result appRequestResult) {
							String requestId = appRequestResult.getRequestId();
							List<String> requestRecipients = appRequestResult.getRequestRecipients();
							ResultAPI error = new ResultAPI(0, ResultAPI.Code.Success, "");
							responseCallback.onSendMessageFacebook(error);
							activity.finish();
						}

						@Override
						public void onCancel() {
							ResultAPI error = new ResultAPI(-6, ResultAPI.Code.SocialFacebookCancelSendMessage, "user canceled");
							responseCallback.onSendMessageFacebook(error);
							activity.finish();
						}

						@Override
						public void onError(FacebookException exception) {
							ResultAPI error = exceptionToResultAPI(exception);
							responseCallback.onSendMessageFacebook(error);
							activity.finish();
						}
					});
					requestDialog.show(gameRequestContent);
				}

				@Override
				public void onActivityResult(@NotNull Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
					isInProgress = false;
					callbackManager.onActivityResult(requestCode, resultCode, data);
					activity.finish();
				}

				@Override
				public void onDestroy(@NotNull Activity activity) {
					// Destroyed before a result: a RESULT_CANCELED is fed to callbackManager so
					// the caller can get -6 through onCancel.
					if (isInProgress && requestDialog != null) {
						callbackManager.onActivityResult(requestDialog.getRequestCode(), Activity.RESULT_CANCELED, null);
					}
					super.onDestroy(activity);
				}
			});
		} else {
			this.connect(new FacebookCallback<LoginResult>() {

				@Override
				public void onCancel() {
					LoggerImpl.INSTANCE.i("Facebook sendMessageFacebook(LoginResult)-onCancel");
					ResultAPI err = new ResultAPI(-6, ResultAPI.Code.SocialFacebookCancelSendMessage, "Login is canceled!");
					responseCallback.onSendMessageFacebook(err);
				}

				@Override
				public void onError(FacebookException exception) {
					LoggerImpl.INSTANCE.i("Facebook sendMessageFacebook(LoginResult)-onError(FacebookException:" + exception + ")");
					ResultAPI err = new ResultAPI(-99, ResultAPI.Code.SocialFacebookResponseFailSendMessage, "Login failed! : " + exception.getMessage());
					responseCallback.onSendMessageFacebook(err);
				}

				@Override
				public void onSuccess(LoginResult loginResult) {
					LoggerImpl.INSTANCE.i("Facebook sendMessageFacebook(LoginResult)-onSuccess(result:" + loginResult + ")");
					if (loginResult.getAccessToken() != null) {
						sendMessageFacebook(content, responseCallback);
					}
				}
			});
		}
	}

	/**
	 * Keeps the non-empty strings of requestParams' "permissions" array and stores them through
	 * AuthImpl.setFacebookPermission, not through setPermissions(). A missing key, null input or
	 * no usable entries give error_code 1201 "invalid data". Example: ["email",""] stores [email];
	 * [""] gives 1201. An exception leaves the reply without error_code, e.g. {} when
	 * "permissions" is not an array. The callback always gets a Success ResultAPI.
	 */
	public int setFacebookPermissions( JSONObject requestParams, SocialFacebook.SocialRequestListener responseCallback ) {
		JSONObject resObj = new JSONObject();
		if( requestParams != null )
		{
			try {
				if( requestParams.has( "permissions")) {
					JSONArray readPermissionArray = requestParams.getJSONArray("permissions");
					List<String> permissionList = new ArrayList<String>();
					for (int i = 0; i < readPermissionArray.length(); i++) {
						if( !TextUtils.isEmpty(readPermissionArray .getString(i)))
							permissionList.add(readPermissionArray.getString(i));
					}

					if( permissionList.size() > 0 ) {
						LoggerImpl.INSTANCE.i("SocialFacebookImpl setFacebookPermissions, set permissions (" + permissionList.toString() + ")");
						com.galvivo.auth.AuthImpl.INSTANCE.setFacebookPermission(permissionList);
						resObj.put("error_code", 0);
					}
					else
					{
						LoggerImpl.INSTANCE.i("SocialFacebookImpl setFacebookPermissions, permissionsList is empty");
						resObj.put("error_code", 1201);
						resObj.put("error_msg", "invalid data");
					}
				}
				else
				{
					LoggerImpl.INSTANCE.i("SocialFacebookImpl setFacebookPermissions, invalid json input");
					resObj.put("error_code", 1201);
					resObj.put("error_msg", "invalid data");
				}
			} catch (Exception e) {
				LoggerImpl.INSTANCE.w("SocialFacebookImpl setFacebookPermissions, exception_1 : " + e.toString());
			}
		}
		else
		{
			try {
				LoggerImpl.INSTANCE.i("SocialFacebookImpl setFacebookPermissions, json input is null");
				resObj.put("error_code", 1201);
				resObj.put("error_msg", "invalid data");
			} catch (Exception e) {
				LoggerImpl.INSTANCE.w("SocialFacebookImpl setFacebookPermissions, exception_2 : " + e.toString());
			}
		}

		responseCallback.onComplete(new ResultAPI(0, ResultAPI.Code.Success, ""), resObj.toString());
		return 0;
	}

	/**
	 * Replaces the core configuration list that getPermissions() merges in for later logins.
	 */
	public void setPermissions(List<String> permissions) {
		com.galvivo.core.Configuration.INSTANCE.setFacebookPermissionList(permissions);
	}

	/**
	 * Invites people who don't use the app through GameRequestDialog; success passes the recipient
	 * ids to the listener, cancel gives -6 with null, errors go through exceptionToResultAPI.
	 * Returns -9 when AuthImpl is not initialized, otherwise 0; logs in and calls itself again
	 * when not connected.
	 */
	public int showInvitationDialog(final SocialFacebook.SocialFacebookMessage content, final SocialFacebook.ShowInvitationDialogListener responseCallback) {

		if (!AuthImpl.INSTANCE.isInitialize()) {
			if( responseCallback != null )
				responseCallback.onShowInvitationDialog(new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, ""), null);
			return -9;
		}

		if (this.isConnected()) {
			HiveUiActivity.Companion.launch(HiveActivity.INSTANCE.getRecentActivity(), new OnActivityLifecycle() {

				private boolean isInProgress = true;
				private GameRequestDialog requestDialog;

				@Override
				public void onCreate(@NotNull Activity activity, @Nullable Bundle savedInstanceState) {
					super.onCreate(activity, savedInstanceState);

					this.requestDialog = new GameRequestDialog(activity);

					GameRequestContent gameRequestContent = new GameRequestContent.Builder().setMessage(content.message).setTitle(content.dialogTitle).setData(content.data).setFilters(GameRequestContent.Filters.APP_NON_USERS).build();

					requestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {

						@Override
						public void onSuccess(GameRequestDialog.Result appRequestResult) {
							List<String> requestRecipients = appRequestResult.getRequestRecipients();
							ResultAPI error = new ResultAPI(0, ResultAPI.Code.Success, "");
							responseCallback.onShowInvitationDialog(error, requestRecipients);
							activity.finish();
						}

						@Override
						public void onCancel() {
							ResultAPI error = new ResultAPI(-6, ResultAPI.Code.SocialFacebookCancelShowInvitation, "user canceled");
							responseCallback.onShowInvitationDialog(error, null);
							activity.finish();
						}

						@Override
						public void onError(FacebookException exception) {
							ResultAPI error = exceptionToResultAPI(exception);
							responseCallback.onShowInvitationDialog(error, null);
							activity.finish();
						}
					});
					requestDialog.show(gameRequestContent);
				}

				@Override
				public void onActivityResult(@NotNull Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
					isInProgress = false;
					callbackManager.onActivityResult(requestCode, resultCode, data);
					activity.finish();
				}

				@Override
				public void onDestroy(@NotNull Activity activity) {
					// Destroyed before any result: a RESULT_CANCELED under the dialog's request
					// code is fed to callbackManager so the listener can hear a cancel.
					if (isInProgress && requestDialog != null) {
						callbackManager.onActivityResult(requestDialog.getRequestCode(), Activity.RESULT_CANCELED, null);
					}
					super.onDestroy(activity);
				}
			});
		} else {
			// Login cancel and error reach the listener as -6 and -99 with a null list; success
			// with a token reopens the dialog with the same content.
			this.connect(new FacebookCallback<LoginResult>() {

				@Override
				public void onCancel() {
					LoggerImpl.INSTANCE.i("Facebook showInvitationDialog(LoginResult)-onCancel");
					ResultAPI err = new ResultAPI(-6, ResultAPI.Code.SocialFacebookCancelShowInvitation, "Login is canceled!");
					responseCallback.onShowInvitationDialog(err, null);
				}

				@Override
				public void onError(FacebookException exception) {
					LoggerImpl.INSTANCE.i("Facebook showInvitationDialog(LoginResult)-onError(FacebookException:" + exception + ")");
					ResultAPI err = new ResultAPI(-99, ResultAPI.Code.SocialFacebookResponseFailShowInvitation, "Login failed! : " + exception.getMessage());
					responseCallback.onShowInvitationDialog(err, null);
				}

				@Override
				public void onSuccess(LoginResult loginResult) {
					LoggerImpl.INSTANCE.i("Facebook showInvitationDialog(LoginResult)-onSuccess(result:" + loginResult + ")");
					if (loginResult.getAccessToken() != null) {
						showInvitationDialog(content, responseCallback);
					}
				}
			});
		}
		return 0;
	}
}
