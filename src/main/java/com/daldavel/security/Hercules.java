/*
 * Java side of a native security library: it loads the "Hercules" native library if present,
 * declares its JNI entry points, and forwards pause, resume and destroy of the tracked activity's
 * class to native code. setAppGuardData records protection results in the shared mAppGuardData
 * JSON, keyed by code and stamped with mLastUpdated. Helpers report protection SDK versions by
 * reflection, proxy and VPN state through ConnectivityManager, and a persisted per-install ID. The
 * private initialize(Activity) sets mActivity and registers the callbacks, which lifecycle
 * forwarding needs; mContext must be set for the proxy and VPN checks.
 */
package com.daldavel.security;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.ProxyInfo;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class Hercules implements Application.ActivityLifecycleCallbacks {

	static {
		try
		{
			// A missing library is swallowed so the class still loads; the native methods would
			// then throw UnsatisfiedLinkError when called.
			System.loadLibrary("Hercules");
		} catch (java.lang.UnsatisfiedLinkError e) {
		}
	} // static

	/**
	 * Instances are made only inside initialize, which registers one as the lifecycle callback.
	 */
	private Hercules() {
	}

	/* JNI Part */

	public native static int initialize(Activity activity, String hive_guid);

	public native static void setDeviceId(String msg);

	public native static void setPlayerId(String msg);

	public native static void setDevBuild(String msg);

	private native static void onPause(boolean error, String serr);

	private native static void onResume(boolean error, String serr);

	private native static void onDestroy(boolean error, String serr);

	/* AppGuard Part */

	public static final JSONObject mAppGuardData = new JSONObject();
	/**
	 * Seconds since the epoch of the last setAppGuardData update; it stays 0 until the first one.
	 */
	public static long mLastUpdated = 0;

	/**
	 * The sign of code is a flag: positive adds "kill": 1, negative is flipped before decoding.
	 * Both map to the same key |code|, so a later report for a code replaces the earlier one. Zero
	 * is ignored.
	 */
	public static void setAppGuardData(int code, byte[] self, ResultDecoder decoder) {
		if (code == 0) return;

		try {

			boolean h = code > 0;
			if (!h) code = -code;

			JSONObject data = new JSONObject();

			data.put("time", System.currentTimeMillis() / 1000);
			if (h) data.put("kill", 1);

			// Skips a null, empty or single zero-byte payload; for example, {0} adds no data
			// field, while {0,0} is decoded.
			if (self != null && self.length > 0 && (self.length > 1 || self[0] != 0)) {
				Object[] result = null;
				try {
					// A non-String element or any decoder exception lands in the catch, and the
					// raw bytes are used below instead.
					result = decoder.decode(code, self);
					if (result != null && result.length > 0) {
						if (result.length == 1) {
							String temp = (String) result[0];
							data.put("data", temp);

						} else {
							JSONArray list = new JSONArray();
							for (int i = 0; i < result.length; ++i) {
								String temp = (String) result[i];
								list.put(temp);
							}
							data.put("data", list);
						} // else
					} // if
				} catch (Exception ex) {
					result = null;
				}

				if (result == null || result.length == 0) {
					try {
						// The raw fallback decodes the bytes with the platform default charset.
						String s = new String(self, 0, self.length);
						data.put("data", s);
					} catch (Exception ex) {
					}
				}

			} // if

			mAppGuardData.put(String.valueOf(Math.abs(code)), data);
			mLastUpdated = System.currentTimeMillis() / 1000;

		} catch (Exception ex) {
		}
	} // setAppGuardData

	public static String getAppGuardData() {
		return mAppGuardData.toString();
	}

	/**
	 * Calls setUserId on a new client instance only when the version class looked up first cannot
	 * be loaded; if it loads, nothing is set.
	 */
	public static void setAppguardUserId(String userId) {
		try {
			Class<?> version = Class.forName("com.inca.security.AppGuard.Sdk.Version");
			return;
		} catch (Exception ex) {
		}

		try {
			Class<?> client = Class.forName("com.inca.security.AppGuard.AppGuardClient");
			Method method = client.getDeclaredMethod("setUserId", String.class);
			method.invoke(client.newInstance(), userId);
		} catch (Exception ex) {
		}
	} // setAppguardUserId

	/**
	 * Returns the client's getVersion string, then appends the SDK and extra version constants in
	 * hex; for example, 0x1a2b gives " Sdk:1a2b". A failure in the second step keeps what was
	 * appended so far, while a failure reaching the client gives "".
	 */
	public static String getAppguardVersion() {
		String result = "";

		try {

			Class<?> client = Class.forName("com.inca.security.AppGuard.AppGuardClient");
			Method method = client.getDeclaredMethod("getVersion");
			result = (String) method.invoke(client.newInstance());

		} catch (Exception ex) {
			return "";
		}

		if (result == null) return "";

		try {

			Class<?> version = Class.forName("com.inca.security.AppGuard.Sdk.Version");
			Field field = version.getField("SDK_VERSION");
			int code = field.getInt(null);
			result = result + " Sdk:" + String.format("%x", code);

			version = Class.forName("com.inca.security.AppGuard.Extra.Version");
			field = version.getField("EXTRA_VERSION");
			code = field.getInt(null);
			result = result + " Extra:" + String.format("%x", code);

		} catch (Exception ex) {
		}

		return result;
	} // getAppguardVersion

	/* Xigncode Part */

	public static String getXigncodeVersion() {
		// Reads the singleton's private inner client by reflection and builds "Rev:<revision>
		// Sdk:<jar version>" in decimal. A missing inner client or a revision of zero or less
		// gives "". If only the jar version fails, "Rev:<revision>" alone is returned.
		String result = "";

		try {

			Class<?> client = Class.forName("com.wellbia.xigncode.XigncodeClient");
			Method method = client.getMethod("getInstance");
			Object instance = method.invoke(null);

			Field field = client.getDeclaredField("mXigncodeClient");
			field.setAccessible(true);

			Object self = field.get(instance);
			if (self == null) return "";

			client = self.getClass();

			method = client.getDeclaredMethod("ZCWAVE_GetRevision");
			method.setAccessible(true);

			int code = (int) method.invoke(self);
			if (code <= 0) return "";

			result = "Rev:" + code;

			field = client.getDeclaredField("JAR_VERSION");
			field.setAccessible(true);

			code = field.getInt(self);
			result = result + " Sdk:" + code;

		} catch (Exception ex) {
		}

		return result;
	} // getXigncodeVersion

	/* Proxy Part */

	public static boolean getProxyConnStatus() {
		// True only when the default proxy reports a non-empty host; any exception, including one
		// from a null mContext, gives false.
		try {
			ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

			ProxyInfo info = manager.getDefaultProxy();
			if (info == null) return false;

			String host = info.getHost();
			if (host == null || host.isEmpty()) return false;

		} catch (Exception ex) {
			return false;
		}

		return true;
	} // getProxyConnStatus

	/**
	 * Requires a connected Wi-Fi or WiMAX network and a non-empty http.proxyHost system property.
	 * Without a try block, a null mContext throws instead of returning false.
	 */
	private static boolean getProxyConnStatus_Lollipop() {
		ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo network = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo wimax = manager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

		if ((network == null || !network.isConnected()) && (wimax == null || !wimax.isConnected())) return false;
		String host = java.lang.System.getProperty("http.proxyHost");
		if (host == null || host.isEmpty()) return false;

		return true;
	} // getProxyConnStatus_Lollipop

	/* VPN Part */

	public static boolean getVPNConnStatus() {
		try {
			ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Any exception or missing capabilities make the method return false.
			NetworkCapabilities caps = manager.getNetworkCapabilities(manager.getActiveNetwork());
			if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return true;
		} catch (Exception ex) {
		}
		return false;
	} // getVPNConnStatus

	/* Device Id Part */

	public static String getUniqueInstanceId(Activity context) {

		// The value comes from the cache first, then SharedPreferences, and is generated only when
		// both are empty, so it stays fixed across launches until app data is cleared.
		if (mUniqueUserId == null || mUniqueUserId.isEmpty()) {
			SharedPreferences pref = context.getSharedPreferences("HerculesPreferences", Context.MODE_PRIVATE);
			mUniqueUserId = pref.getString("unique-instance-id", "");

			if (mUniqueUserId == null || mUniqueUserId.isEmpty()) {
				UUID uuid = UUID.randomUUID();
				final String uuids = uuid.toString();

				// Takes the first 12 hex digits of a random UUID, skipping the dash at index 8,
				// then keeps the last 12 decimal digits. For example, id 123456789 formats as
				// "000123456789" and becomes "0001-2345-6789".
				String hex = uuids.substring(0, 8) + uuids.substring(9, 13);
				long id = Long.parseLong(hex, 16) % 1000_000_000_000L;
				id = Math.abs(id);
				String token = String.format(Locale.US, "%012d", id);
				mUniqueUserId = token.substring(0, 4) + "-" + token.substring(4, 8) + "-" + token.substring(8, 12);

				pref.edit().putString("unique-instance-id", mUniqueUserId).apply();
			}
		}
		return mUniqueUserId;
	}

	/* Activity and Callback Part */

	public static Activity mActivity = null;
	public static Context mContext = null;
	/**
	 * An empty string means the ID has not yet been loaded or generated.
	 */
	public static String mUniqueUserId = "";

	/**
	 * Stores the activity whose class the callbacks match against, registers a new instance on the
	 * application, and returns the install ID.
	 */
	private static String initialize(Activity context) {
		mActivity = context;

		context.getApplication().registerActivityLifecycleCallbacks(new Hercules());

		return getUniqueInstanceId(context);
	} // initialize

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	} // onActivityCreated

	@Override
	public void onActivityStarted(Activity activity) {
	} // onActivityStarted

	@Override
	public void onActivityResumed(Activity activity) {
		try {
			// Only activities of the same class as mActivity are forwarded, along with the class
			// name; a null mActivity instead reports an error with an empty string.
			if (mActivity.getClass() == activity.getClass()) this.onResume(false, activity.getClass().toString());
		} catch (Exception ex) {
			this.onResume(true, "");
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		try {
			// Same class match and error path as onActivityResumed.
			if (mActivity.getClass() == activity.getClass()) this.onPause(false, activity.getClass().toString());
		} catch (Exception ex) {
			this.onPause(true, "");
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
	} // onActivityStopped

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	} // onActivitySaveInstanceState

	@Override
	public void onActivityDestroyed(Activity activity) {
		try {
			// Same class match and error path as onActivityResumed.
			if (mActivity.getClass() == activity.getClass()) this.onDestroy(false, activity.getClass().toString());
		} catch (Exception ex) {
			this.onDestroy(true, "");
		}
	}

	/**
	 * Sends data as an octet-stream POST body, or a GET when data is null, and returns the whole
	 * response body. It returns null on any failure, including an error status that makes
	 * getInputStream throw.
	 */
	public static byte[] HttpRequest(String url, byte[] data) {
		byte[] self = null;

		try {
			HttpURLConnection http = (HttpURLConnection) (new URL(url)).openConnection();

			try {
				http.setDoOutput(data != null);
				http.setUseCaches(false);
				http.setDefaultUseCaches(false);

				if (data == null) {
					http.setRequestMethod("GET");

				} else {
					http.setRequestMethod("POST");
					http.setRequestProperty("Content-Type", "application/octet-stream");

					OutputStream os = http.getOutputStream();
					os.write(data);
					os.close();
				}

				InputStream is = http.getInputStream();
				ByteArrayOutputStream bs = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];

				while (true) {
					int r = is.read(buffer);
					if (r < 0) break;
					bs.write(buffer, 0, r);
				}

				self = bs.toByteArray();

				is.close();
				bs.close();

			} finally {
				// Disconnects even when writing or reading throws.
				http.disconnect();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return self;
	}

	public static final int mVersion = 20250219;

}
