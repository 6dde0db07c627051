/*
 * Builds an ad-watch analytics record as a JSON object and hands it, through reflection, to an
 * analytics class's sendAnalyticsLog method. AdLog assembles the fields and adds the reward fields
 * only for "reward" events. It also attaches the shared additionalInfo object when one has been
 * set. SetAdditionalInfo parses a JSON string and stores it through SetAdditionalInfoJSON, so
 * every later AdLog call carries it until it is replaced.
 */
package com.daldavel.hive.adkit;

import android.util.Log;

import com.galvivo.Analytics;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import org.json.JSONObject;

public class HIVEAnalyticsLogPlugin {

	/**
	 * Shared by all AdLog calls; while it is null, no extraLogBody field is added.
	 */
	static JSONObject additionalInfo = null;

	public static void AdLog(
        final String adEventType, final String adUnitId, final String uniqueSessionKey, final String adNetwork, 
        final String adPlacement, final String rewardType, final double rewardAmount)
    {
        JSONObject logBody = new JSONObject();

		try
		{
			logBody.put("category", "hive_ad_watch_log");
			logBody.put("eventType", adEventType);
			logBody.put("adUnitId", adUnitId);
			logBody.put("adNetwork", adNetwork);
			logBody.put("uniqueSessionKey", uniqueSessionKey);
			logBody.put("adPlacement", adPlacement);
			// A null adEventType throws here; the catch below swallows it, and the partly filled
			// body is still sent.
			if (adEventType.equals("reward"))
			{
				logBody.put("rewardType", rewardType);
				logBody.put("rewardAmount", rewardAmount);
			}
			logBody.put("adSource", "ADX");
			if (additionalInfo != null)
			{
				logBody.put("extraLogBody", additionalInfo);
			}
		} catch (Exception e)
        {
			e.printStackTrace();
		}

        sendAnalyticsLog(logBody);
    }

    public static String CreateUniqueSessionKey()
    {
        UUID uuid = UUID.randomUUID();
        // Removing the dashes leaves the 32 hex characters of the UUID.
        return uuid.toString().replace("-", "");
    }

	public static void SetAdditionalInfo(final String deserializeableJsonObjectString)
	{
		JSONObject jsonObject = null;
		// Calling toString on a null argument throws outside the try, so a null string reaches the
		// caller as an exception.
		Log.w("adkit", "deserializeableJsonObjectString = " + deserializeableJsonObjectString.toString());
		try {
			// Invalid JSON throws here, and the previously stored additionalInfo stays unchanged.
			jsonObject = new JSONObject(deserializeableJsonObjectString);
			Log.w("adkit", "jsonObject = " + jsonObject.toString());
			SetAdditionalInfoJSON(jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void SetAdditionalInfoJSON(final JSONObject jsonObject)
	{
		additionalInfo = jsonObject;
	}

	private static void sendAnalyticsLog(JSONObject jsonObject) {
		try {
			Class<?> analyticsClass;
			try {
				// The versioned class is used when it is on the classpath; otherwise the
				// compiled-in Analytics class is used.
				analyticsClass = Class.forName("com.galvivo.v1.Analytics");
			} catch (ClassNotFoundException t) {
				analyticsClass = Analytics.class;
			}

			Method method = analyticsClass.getMethod("sendAnalyticsLog", JSONObject.class);

			// A public INSTANCE field, when present, supplies the receiver; otherwise instance
			// stays null, which only works for a static sendAnalyticsLog.
			Object instance = null;
			try {
				Field instanceField = analyticsClass.getField("INSTANCE");
				if (instanceField != null) {
					instance = instanceField.get(null);
				}
			} catch (Throwable ignored) {
			}

			method.invoke(instance, jsonObject);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

}
