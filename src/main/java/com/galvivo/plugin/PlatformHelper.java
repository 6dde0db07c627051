/*
 * Forwards platform requests from the engine to the SDK's static com.galvivo.PlatformHelper calls,
 * such as sharing, permission prompts, update completion, in-app browser and web view, and launch
 * parameters. executeNative checks that an activity exists and runs the handler named by method on
 * the UI thread. Handlers turn jsonParam into SDK arguments. Those with a listener build a reply
 * with HivePlugin.createResponse, add the result fields, and send it to targetObject through
 * callEngine.
 */
package com.galvivo.plugin;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.platformhelper.PlatformShare;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges engine requests to com.galvivo.PlatformHelper. Results go back to targetObject as JSON
 * strings through callEngine.
 */
public class PlatformHelper {
    private ICallEngine callEngine;
    public PlatformHelper(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /**
     * Returns nothing and registers no listener, so the engine never gets a reply for this call.
     * completeState is 0 when absent.
     */
    public void completeUpdate(final String targetObject, final JSONObject jsonParam) {
        int completeState = jsonParam.optInt("completeState");
        com.galvivo.PlatformHelper.completeUpdate(completeState);
    }

    /**
     * Always returns "" to the caller. Without an initialized activity the request is only logged.
     * Otherwise the matching handler runs on the UI thread, and a name that matches no branch does
     * nothing.
     */
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        if (!HiveActivity.isActivityInitialized()) {
            com.galvivo.Logger.e("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("share".equals(method)) {
                    share(targetObject, jsonParam);
                } else if ("requestUserPermissions".equals(method)) {
                    requestUserPermissions(targetObject, jsonParam);
                } else if ("completeUpdate".equals(method)) {
                    completeUpdate(targetObject, jsonParam);
                } else if ("showInAppBrowser".equals(method)) {
                    showInAppBrowser(targetObject, jsonParam);
                } else if ("showInAppWebView".equals(method)) {
                    showInAppWebView(targetObject, jsonParam);
                } else if ("getLaunchParameters".equals(method)) {
                    getLaunchParameters(targetObject, jsonParam);
                }
            }
        });

        return "";
    }

    /**
     * Reads no arguments. jsonParam is used only to build the base response.
     */
    public String getLaunchParameters(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.PlatformHelper.getLaunchParameters((resultAPI, parameters) -> {
            JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);

            try {
                // The parameters object from the SDK is stored as given. If put fails, the reply
                // goes out without the parameters key.
                response.put("parameters", parameters);
            } catch (Exception ignored) {
            }

            callEngine.callEngine(targetObject, response.toString());
        });
        return "";
    }

    public String requestUserPermissions(final String targetObject, final JSONObject jsonParam) {
        JSONArray requestsArray = new JSONArray();
        List<String> requests = new ArrayList<>();
        // A missing requests array makes getJSONArray throw, so the SDK gets an empty list. A
        // failure part way through the loop leaves the entries read before it in the list.
        try {
            requestsArray = jsonParam.getJSONArray("requests");
            for (int i = 0; i < requestsArray.length(); i++) {
                String parameters = requestsArray.getString(i);
                requests.add(parameters);
            }
        } catch (Exception e) {
        }

        // The callback copies the granted and denied lists into JSON arrays of the same names.
        com.galvivo.PlatformHelper.requestUserPermissions(requests, new com.galvivo.PlatformHelper.RequestUserPermissionsListener() {
            @Override
            public void onRequestUserPermissions(ResultAPI result, List<String> granted, List<String> denied) {
                JSONObject response = HivePlugin.createResponse(result, jsonParam);

                // Any exception here is swallowed. Because granted is put before denied is built,
                // a failure late in the block can leave granted in the reply without denied.
                try {
                    JSONArray grantedA = new JSONArray();
                    for (String grant : granted) {
                        grantedA.put(grant);
                    }
                    response.put("granted", grantedA);
                    JSONArray deniedA = new JSONArray();
                    for (String deny : denied) {
                        deniedA.put(deny);
                    }
                    response.put("denied", deniedA);
                } catch (Exception e) {
                }

                callEngine.callEngine(targetObject, response.toString());
            }
        });

        return "";
    }

    public String share(final String targetObject, final JSONObject jsonParam) {
        int shareType = jsonParam.optInt("shareType");
        String shareSubject = jsonParam.optString("shareSubject");
        String shareText = jsonParam.optString("shareText");

        JSONArray shareMediaArray = new JSONArray();
        String[] media;
        // Unlike requestUserPermissions, any JSONException throws away the entries read so far.
        // For example, a missing shareMedia key, or a bad second element, both result in an empty
        // media array.
        try {
            shareMediaArray = jsonParam.getJSONArray("shareMedia");
            media = new String[shareMediaArray.length()];
            for (int i = 0; i < shareMediaArray.length(); i++) {
                media[i] = shareMediaArray.getString(i);
            }
        } catch (JSONException e) {
            media = new String[0];
        }

        // shareType defaults to 0 when absent. The subject and text are passed on exactly as
        // optString returns them.
        PlatformShare platformShare = new PlatformShare();
        platformShare.setShareType(shareType);
        platformShare.setSubject(shareSubject);
        platformShare.setText(shareText);
        platformShare.setMedia(media);

        com.galvivo.PlatformHelper.share(platformShare, new com.galvivo.PlatformHelper.PlatformHelperListener() {
            @Override
            public void onShare(Boolean isSuccess) {
                // The share listener reports only a Boolean. It is mapped to a default ResultAPI
                // on success and to ResultAPI(-99, CommonUnknown, "") on failure, so
                // createResponse gets the same input type as the other calls.
                ResultAPI result = isSuccess ? new ResultAPI() : new ResultAPI(-99, ResultAPI.Code.CommonUnknown, "");
                JSONObject response = HivePlugin.createResponse(result, jsonParam);
                try {
                    // The raw flag is also added to the reply, so the engine can check isSuccess
                    // directly.
                    response.put("isSuccess", isSuccess);
                } catch (Exception e) {
                }
                callEngine.callEngine(targetObject, response.toString());
            }
        });

        return "";
    }

    /**
     * param holds a JSON string nested inside jsonParam, which createFromJson parses. When parsing
     * yields null, no SDK call is made and the engine receives no reply.
     */
    public String showInAppBrowser(final String targetObject, final JSONObject jsonParam) {
        String sParam = jsonParam.optString("param");
        com.galvivo.PlatformHelper.InAppBrowserParam inAppBrowserParam = com.galvivo.PlatformHelper.InAppBrowserParam.Companion.createFromJson(sParam);
        if (inAppBrowserParam != null) {
            com.galvivo.PlatformHelper.showInAppBrowser(inAppBrowserParam, resultAPI -> {
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                callEngine.callEngine(targetObject, response.toString());
            });
        }

        return "";
    }

    /**
     * Follows the same path as showInAppBrowser with the web view parameter type. A null parse
     * result means no call is made and no reply is sent.
     */
    public String showInAppWebView(final String targetObject, final JSONObject jsonParam) {
        String sParam = jsonParam.optString("param");
        com.galvivo.PlatformHelper.InAppWebViewParam inAppWebViewParam = com.galvivo.PlatformHelper.InAppWebViewParam.Companion.createFromJson(sParam);
        if (inAppWebViewParam != null) {
            com.galvivo.PlatformHelper.showInAppWebView(inAppWebViewParam, resultAPI -> {
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                callEngine.callEngine(targetObject, response.toString());
            });
        }
        return "";
    }
}
