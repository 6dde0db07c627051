/*
 * Turns engine requests, each a method name plus a JSON object, into calls on the com.galvivo.Chat
 * API and relays the outcome back through the callEngine field. executeNative answers isConnected
 * at once on the calling thread. It posts every other known name to the recent activity's UI
 * thread and returns an empty string before that work runs. One-shot requests reply once per SDK
 * callback, with a body from HivePlugin.createResponse built from the ResultAPI and the original
 * jsonParam, plus any converted payload. Listener registrations use createEventResponse instead,
 * so each event carries its name and the uniqueKey it was registered under, and the remove methods
 * unregister by that same key. Nested "params" and "channel" entries arrive as JSON strings and
 * fall back to an empty object when they cannot be parsed.
 */
package com.galvivo.plugin;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galvivo.Chat.BlockMember;
import com.galvivo.Chat.BlockMemberListener;
import com.galvivo.Chat.Channel;
import com.galvivo.Chat.ChannelListener;
import com.galvivo.Chat.ChannelMessage;
import com.galvivo.Chat.ChannelMessageListQueryListener;
import com.galvivo.Chat.ChannelMessageListQueryParams;
import com.galvivo.Chat.ChannelMessageListQueryResponse;
import com.galvivo.Chat.ChannelNoticeMessage;
import com.galvivo.Chat.ChannelPage;
import com.galvivo.Chat.ChannelSendMessageListener;
import com.galvivo.Chat.ChannelSendMessageParams;
import com.galvivo.Chat.ChannelTranslationSettingListener;
import com.galvivo.Chat.ConnectListener;
import com.galvivo.Chat.ConnectionListener;
import com.galvivo.Chat.CreateChannelListener;
import com.galvivo.Chat.CreateChannelParams;
import com.galvivo.Chat.CustomDataListener;
import com.galvivo.Chat.DeleteChannelListener;
import com.galvivo.Chat.DeletedChannel;
import com.galvivo.Chat.DirectMessage;
import com.galvivo.Chat.DirectMessageListener;
import com.galvivo.Chat.DirectSendMessageListener;
import com.galvivo.Chat.DirectSendMessageParams;
import com.galvivo.Chat.DisconnectListener;
import com.galvivo.Chat.EnterChannelListener;
import com.galvivo.Chat.EnterChannelParams;
import com.galvivo.Chat.EnteredMember;
import com.galvivo.Chat.ExitChannelListener;
import com.galvivo.Chat.ExitedMember;
import com.galvivo.Chat.GetBlockMembersListener;
import com.galvivo.Chat.GetChannelInfoListener;
import com.galvivo.Chat.GetChannelMembersListener;
import com.galvivo.Chat.GetChannelsByUserListener;
import com.galvivo.Chat.GetChannelsListener;
import com.galvivo.Chat.GetChannelsParams;
import com.galvivo.Chat.Member;
import com.galvivo.Chat.NoticeMessage;
import com.galvivo.Chat.Reaction;
import com.galvivo.Chat.ReactionListener;
import com.galvivo.Chat.ReactionType;
import com.galvivo.Chat.ReconnectListener;
import com.galvivo.Chat.ReportMessageListener;
import com.galvivo.Chat.ReportMessageParams;
import com.galvivo.Chat.TranslateListener;
import com.galvivo.Chat.TranslateParams;
import com.galvivo.Chat.TranslationData;
import com.galvivo.Chat.UnblockMemberListener;
import com.galvivo.Chat.UserListener;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridges engine calls, given as a method name plus JSON, to com.galvivo.Chat. Every result is
 * serialized to a JSON string and handed to ICallEngine.callEngine together with the caller's
 * targetObject.
 */
public class Chat {
    /**
     * The only instance state: the sink for every asynchronous reply and event. It is set once in
     * the constructor and then read from SDK callbacks, which may fire long after executeNative
     * has returned.
     */
    private final ICallEngine callEngine;

    public Chat(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /**
     * Chooses a handler by exact, case-sensitive match on method. targetObject is never
     * interpreted here, only passed back unchanged with each reply. The return value is JSON only
     * for isConnected; for everything else it is an empty string, whether the call later succeeds,
     * fails, or names no handler at all.
     */
    public String executeNative(final String method, final String targetObject,
                                final JSONObject jsonParam) {

        // Checked before the activity test, so isConnected still works when no activity is ready.
        // Its JSON result is returned inline instead of being delivered through callEngine.
        if ("isConnected".equals(method)) {
            return isConnected(targetObject, jsonParam);
        }

        // Without an initialized activity there is no UI thread to post to. The request is logged
        // and dropped, and the engine never receives a reply for it.
        if (!HiveActivity.isActivityInitialized()) {
            com.galvivo.Logger.e("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }

        // From here on, each SDK call runs inside this Runnable on the UI thread. It starts only
        // after executeNative has already returned its empty string.
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A name that matches none of these branches falls through silently: the Runnable
                // does nothing and no reply is sent. Names such as ChannelMessageListQuery keep
                // their leading capital and must arrive spelled exactly that way.
                if ("connect".equals(method)) {
                    connect(targetObject, jsonParam);
                } else if ("reconnect".equals(method)) {
                    reconnect(targetObject, jsonParam);
                } else if ("disconnect".equals(method)) {
                    disconnect(targetObject, jsonParam);
                } else if ("sendMessageWithChannelSendMessageParams".equals(method)) {
                    sendMessageWithChannelSendMessageParams(targetObject, jsonParam);
                } else if ("sendMessageWithDirectSendMessageParams".equals(method)) {
                    sendMessageWithDirectSendMessageParams(targetObject, jsonParam);
                } else if ("addConnectionListener".equals(method)) {
                    addConnectionListener(targetObject, jsonParam);
                } else if ("addChannelListener".equals(method)) {
                    addChannelListener(targetObject, jsonParam);
                } else if ("addDirectMessageListener".equals(method)) {
                    addDirectMessageListener(targetObject, jsonParam);
                } else if ("addUserListener".equals(method)) {
                    addUserListener(targetObject, jsonParam);
                } else if ("addCustomDataListener".equals(method)) {
                    addCustomDataListener(targetObject, jsonParam);
                } else if ("removeConnectionListener".equals(method)) {
                    removeConnectionListener(targetObject, jsonParam);
                } else if ("removeChannelListener".equals(method)) {
                    removeChannelListener(targetObject, jsonParam);
                } else if ("removeDirectMessageListener".equals(method)) {
                    removeDirectMessageListener(targetObject, jsonParam);
                } else if ("removeUserListener".equals(method)) {
                    removeUserListener(targetObject, jsonParam);
                } else if ("removeCustomDataListener".equals(method)) {
                    removeCustomDataListener(targetObject, jsonParam);
                } else if ("createChannel".equals(method)) {
                    createChannel(targetObject, jsonParam);
                } else if ("getChannels".equals(method)) {
                    getChannels(targetObject, jsonParam);
                } else if ("getChannelInfo".equals(method)) {
                    getChannelInfo(targetObject, jsonParam);
                } else if ("getChannelMembers".equals(method)) {
                    getChannelMembers(targetObject, jsonParam);
                } else if ("deleteChannel".equals(method)) {
                    deleteChannel(targetObject, jsonParam);
                } else if ("enterChannel".equals(method)) {
                    enterChannel(targetObject, jsonParam);
                } else if ("exitChannel".equals(method)) {
                    exitChannel(targetObject, jsonParam);
                } else if ("getChannelsByUser".equals(method)) {
                    getChannelsByUser(targetObject, jsonParam);
                } else if ("getBlockMembers".equals(method)) {
                    getBlockMembers(targetObject, jsonParam);
                } else if ("blockMember".equals(method)) {
                    blockMember(targetObject, jsonParam);
                } else if ("unblockMember".equals(method)) {
                    unblockMember(targetObject, jsonParam);
                } else if ("ChannelMessageListQuery".equals(method)) {
                    ChannelMessageListQuery(targetObject, jsonParam);
                } else if ("ChannelSetTranslationEnabled".equals(method)) {
                    ChannelSetTranslationEnabled(targetObject, jsonParam);
                } else if ("ChannelAddReaction".equals(method)) {
                    ChannelAddReaction(targetObject, jsonParam);
                } else if ("ChannelRemoveReaction".equals(method)) {
                    ChannelRemoveReaction(targetObject, jsonParam);
                } else if ("translate".equals(method)) {
                    translate(targetObject, jsonParam);
                } else if ("reportMessage".equals(method)) {
                    reportMessage(targetObject, jsonParam);
                }
            }
        });

        return "";
    }

    /**
     * Builds the envelope for listener events. It copies class, method and uniqueKey from the
     * registration request, so every event from one listener carries the key it was registered
     * under. Absent string keys become "" through optString, and handlerId becomes -1 when it is
     * absent. resultAPI is added only when it is non-null; events such as onConnected pass null
     * and so have no resultAPI entry.
     */
    private JSONObject createEventResponse(String eventName, ResultAPI resultAPI, JSONObject jsonParam) {
        JSONObject jsonObject = new JSONObject();

        // If any put throws, the fields already written stay and the partial object is still
        // returned, so a caller always gets a non-null JSONObject.
        try {
            jsonObject.put("class", jsonParam.optString("class"));
            jsonObject.put("method", jsonParam.optString("method"));
            jsonObject.put("event", eventName);

            jsonObject.put("uniqueKey", jsonParam.optString("uniqueKey"));
            jsonObject.put("handlerId", jsonParam.optInt("handlerId", -1));

            if (resultAPI != null) {
                jsonObject.put("resultAPI", resultAPI.toJson());
            }
        } catch (Exception e) {
        }

        return jsonObject;
    }

    /**
     * Takes no input beyond the request envelope. The single reply is sent when the SDK reports
     * the connect result; the empty return only means the call was started.
     */
    public String connect(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Chat.connect(new ConnectListener() {
            @Override
            public void onResult(@NonNull ResultAPI resultAPI) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });

        return "";
    }

    /**
     * Like connect, but the reply also lists the channels that were rejoined and those that
     * failed.
     */
    public String reconnect(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Chat.reconnect(new ReconnectListener() {
            @Override
            public void onResult(@NonNull ResultAPI resultAPI,
                                 @NonNull ArrayList<String> channelIds,
                                 @NonNull ArrayList<String> failChannelIds) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                // Both keys are always written, even for empty lists. For example, channelIds
                // ["a","b"] and failChannelIds [] give "channelIds":["a","b"],"failChannelIds":[].
                // If a put throws, the reply is still sent with whatever was added before it.
                try {
                    JSONArray jsonArray = new JSONArray();
                    for (String channelId : channelIds) {
                        jsonArray.put(channelId);
                    }
                    jsonObject.put("channelIds", jsonArray);

                    JSONArray failJsonArray = new JSONArray();
                    for (String failChannelId : failChannelIds) {
                        failJsonArray.put(failChannelId);
                    }
                    jsonObject.put("failChannelIds", failJsonArray);
                } catch (Exception e) {

                }
                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });

        return "";
    }

    /**
     * Replies once with only the createResponse body; no payload is added.
     */
    public String disconnect(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Chat.disconnect(new DisconnectListener() {
            @Override
            public void onResult(@NonNull ResultAPI resultAPI) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });

        return "";
    }

    /**
     * "params" is expected as a JSON string, not a nested object. When it is absent, optString
     * yields "" and new JSONObject("") throws, so the message params are built from an empty
     * object rather than the call being refused.
     */
    public String sendMessageWithChannelSendMessageParams(final String targetObject,
                                                          final JSONObject jsonParam) {
        JSONObject paramsJSONObject = new JSONObject();
        try {
            String paramsString = jsonParam.optString("params");
            paramsJSONObject = new JSONObject(paramsString);
        } catch (Exception e) {

        }
        ChannelSendMessageParams params = new ChannelSendMessageParams(paramsJSONObject);

        // uniqueKey decides between fire-and-forget and a tracked send. An empty or absent key
        // uses the listener-less overload, so the engine never learns the outcome. A non-empty key
        // registers a callback whose reply carries that key.
        final String uniqueKey = jsonParam.optString("uniqueKey");
        if (TextUtils.isEmpty(uniqueKey)) {
            com.galvivo.Chat.sendMessage(params);
        } else {
            com.galvivo.Chat.sendMessage(params, new ChannelSendMessageListener() {
                @Override
                public void onResult(@NonNull ResultAPI resultAPI, @NonNull ChannelSendMessageParams params) {
                    JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                    try {
                        // The key captured before the send is written explicitly after
                        // createResponse, so the reply carries it whatever createResponse copied.
                        // This lets the engine match the reply to its request when several sends
                        // are in flight.
                        jsonObject.put("uniqueKey", uniqueKey);
                    } catch (Exception e) {

                    }

                    callEngine.callEngine(targetObject, jsonObject.toString());
                }
            });
        }

        return "";
    }

    /**
     * Same flow as the channel variant: a string "params" parsed to an empty object on failure,
     * and a uniqueKey choosing between the listener-less and callback overloads of sendMessage.
     * Here the params are DirectSendMessageParams.
     */
    public String sendMessageWithDirectSendMessageParams(final String targetObject,
                                                         final JSONObject jsonParam) {
        JSONObject paramsJSONObject = new JSONObject();
        try {
            String paramsString = jsonParam.optString("params");
            paramsJSONObject = new JSONObject(paramsString);
        } catch (Exception e) {

        }
        DirectSendMessageParams params
                = new DirectSendMessageParams(paramsJSONObject);

        final String uniqueKey = jsonParam.optString("uniqueKey");
        if (TextUtils.isEmpty(uniqueKey)) {
            com.galvivo.Chat.sendMessage(params);
        } else {
            com.galvivo.Chat.sendMessage(params, new DirectSendMessageListener() {
                @Override
                public void onResult(@NonNull ResultAPI resultAPI, @NonNull DirectSendMessageParams params) {
                    // The callback's params argument is not used; only the ResultAPI and the
                    // captured uniqueKey reach the engine.
                    JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                    try {
                        jsonObject.put("uniqueKey", uniqueKey);
                    } catch (Exception e) {

                    }

                    callEngine.callEngine(targetObject, jsonObject.toString());
                }
            });
        }

        return "";
    }

    /**
     * Registers one listener under uniqueKey ("" when absent). Each of its six callbacks sends an
     * event named after itself to the same targetObject, until removeConnectionListener is called
     * with the same key.
     */
    public String addConnectionListener(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Chat.addConnectionListener(jsonParam.optString("uniqueKey"), new ConnectionListener() {
            @Override
            public void onConnectStarted() {
                // onConnectStarted has no ResultAPI, so this event carries only the envelope
                // fields.
                JSONObject jsonObject = createEventResponse("onConnectStarted", null, jsonParam);
                callEngine.callEngine(targetObject, jsonObject.toString());
            }

            @Override
            public void onConnectCompleted(@NonNull ResultAPI resultAPI) {
                // Unlike onConnected, this event carries the ResultAPI, so the engine can tell
                // whether the connect attempt succeeded.
                JSONObject jsonObject
                        = createEventResponse("onConnectCompleted", resultAPI, jsonParam);
                callEngine.callEngine(targetObject, jsonObject.toString());
            }

            @Override
            public void onConnected() {
                JSONObject jsonObject
                        = createEventResponse("onConnected", null, jsonParam);
                callEngine.callEngine(targetObject, jsonObject.toString());
            }

            @Override
            public void onDisconnected() {
                JSONObject jsonObject
                        = createEventResponse("onDisconnected", null, jsonParam);
                callEngine.callEngine(targetObject, jsonObject.toString());
            }

            @Override
            public void onReconnectStarted() {
                JSONObject jsonObject
                        = createEventResponse("onReconnectStarted", null, jsonParam);
                callEngine.callEngine(targetObject, jsonObject.toString());
            }

            @Override
            public void onReconnected(@NonNull ResultAPI resultAPI,
                                      @NonNull ArrayList<String> channelIds,
                                      @NonNull ArrayList<String> failChannelIds) {
                // Same channelIds and failChannelIds arrays as the reconnect reply, but wrapped in
                // the event envelope rather than the createResponse body. Both arrays are always
                // present, and empty when the lists are empty.
                JSONObject jsonObject
                        = createEventResponse("onReconnected", resultAPI, jsonParam);
                try {
                    JSONArray jsonArray = new JSONArray();
                    for (String channelId : channelIds) {
                        jsonArray.put(channelId);
                    }
                    jsonObject.put("channelIds", jsonArray);

                    JSONArray failJsonArray = new JSONArray();
                    for (String failChannelId : failChannelIds) {
                        failJsonArray.put(failChannelId);
                    }
                    jsonObject.put("failChannelIds", failJsonArray);
                } catch (Exception e) {

                }
                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });
        return "";
    }

    /**
     * Registers under uniqueKey a listener with seven events. The payload key depends on the
     * event: "member" for entered and exited members, "channel" for a deleted channel, "message"
     * for channel and notice messages, and "reaction" for both reaction events.
     */
    public String addChannelListener(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Chat.addChannelListener(jsonParam.optString("uniqueKey"), new ChannelListener() {
            @Override
            public void onEnteredMember(@NonNull EnteredMember enteredMember) {
                JSONObject jsonObject = createEventResponse("onEnteredMember", null, jsonParam);
                try {
                    // The SDK object's toJSON result is nested as is. If it throws, the event is
                    // still sent without the "member" key.
                    jsonObject.put("member", enteredMember.toJSON());
                } catch (Exception e) {
                }

                callEngine.callEngine(targetObject, jsonObject.toString());
            }

            @Override
            public void onExitedMember(@NonNull ExitedMember exitedMember) {
                JSONObject jsonObject = createEventResponse("onExitedMember", null, jsonParam);
                try {
                    jsonObject.put("member", exitedMember.toJSON());
                } catch (Exception e) {
                }

                callEngine.callEngine(targetObject, jsonObject.toString());
            }

            @Override
            public void onDeletedChannel(@NonNull DeletedChannel deletedChannel) {
                JSONObject jsonObject = createEventResponse("onDeletedChannel", null, jsonParam);
                try {
                    // The deleted channel goes under "channel", the same key a channel uses in
                    // getChannelInfo replies, though the object comes from DeletedChannel.toJSON.
                    jsonObject.put("channel", deletedChannel.toJSON());
                } catch (Exception e) {
                }

                callEngine.callEngine(targetObject, jsonObject.toString());
            }

            @Override
            public void onChannelMessage(@NonNull ChannelMessage channelMessage) {
                JSONObject jsonObject = createEventResponse("onChannelMessage", null, jsonParam);
                try {
                    jsonObject.put("message", channelMessage.toJSON());
                } catch (Exception e) {
                }

                callEngine.callEngine(targetObject, jsonObject.toString());
            }

            @Override
            public void onNoticeMessage(@NonNull ChannelNoticeMessage channelNoticeMessage) {
                // The user listener also emits an event named onNoticeMessage. The engine tells
                // the two apart only by the class, method and uniqueKey copied from each
                // registration request.
                JSONObject jsonObject = createEventResponse("onNoticeMessage", null, jsonParam);
                try {
                    jsonObject.put("message", channelNoticeMessage.toJSON());
                } catch (Exception e) {
                }

                callEngine.callEngine(targetObject, jsonObject.toString());
            }

            @Override
            public void onAddReaction(@NonNull Reaction reaction) {
                JSONObject jsonObject = createEventResponse("onAddReaction", null, jsonParam);
                try {
                    jsonObject.put("reaction", reaction.toJSON());
                } catch (Exception e) {
                }

                callEngine.callEngine(targetObject, jsonObject.toString());
            }

            @Override
            public void onRemoveReaction(@NonNull Reaction reaction) {
                // The add and remove events share the "reaction" payload key; only the event name
                // distinguishes them.
                JSONObject jsonObject = createEventResponse("onRemoveReaction", null, jsonParam);
                try {
                    jsonObject.put("reaction", reaction.toJSON());
                } catch (Exception e) {
                }

                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });
        return "";
    }

    /**
     * Registers a single-event listener under uniqueKey. The message goes under "message", the
     * same layout the user listener uses for its direct-message event.
     */
    public String addDirectMessageListener(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Chat.addDirectMessageListener(jsonParam.optString("uniqueKey"), new DirectMessageListener() {

            @Override
            public void onDirectMessage(@NonNull DirectMessage directMessage) {
                JSONObject jsonObject = createEventResponse("onDirectMessage", null, jsonParam);
                try {
                    jsonObject.put("message", directMessage.toJSON());
                } catch (Exception e) {
                }

                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });

        return "";
    }

    /**
     * Covers both direct and notice messages. The event name onDirectMessage also comes from
     * addDirectMessageListener, so if both are registered the engine can receive the same message
     * twice, told apart only by the envelope fields.
     */
    public String addUserListener(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Chat.addUserListener(jsonParam.optString("uniqueKey"), new UserListener() {
            @Override
            public void onDirectMessage(@NonNull DirectMessage directMessage) {
                JSONObject jsonObject = createEventResponse("onDirectMessage", null, jsonParam);
                try {
                    jsonObject.put("message", directMessage.toJSON());
                } catch (Exception e) {
                }

                callEngine.callEngine(targetObject, jsonObject.toString());
            }

            @Override
            public void onNoticeMessage(@NonNull NoticeMessage noticeMessage) {
                JSONObject jsonObject = createEventResponse("onNoticeMessage", null, jsonParam);
                try {
                    jsonObject.put("message", noticeMessage.toJSON());
                } catch (Exception e) {
                }

                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });

        return "";
    }

    /**
     * The custom data string is placed under "data" verbatim, without being parsed as JSON.
     */
    public String addCustomDataListener(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Chat.addCustomDataListener(jsonParam.optString("uniqueKey"), new CustomDataListener() {
            @Override
            public void onCustomData(@NonNull String data) {
                JSONObject jsonObject = createEventResponse("onCustomData", null, jsonParam);
                try {
                    // Because data is put as a String, a payload such as {"a":1} reaches the
                    // engine as a quoted string inside the event, not as a nested object.
                    jsonObject.put("data", data);
                } catch (Exception e) {
                }

                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });

        return "";
    }

    /**
     * Unregisters by uniqueKey alone; targetObject is unused and no reply is sent. Passing a
     * different key from the one used at registration leaves the original listener active.
     */
    public String removeConnectionListener(String targetObject, JSONObject jsonParam) {
        com.galvivo.Chat.removeConnectionListener(jsonParam.optString("uniqueKey"));
        return "";
    }

    /**
     * Same key-only removal as the connection listener, applied to the channel listener registry.
     */
    public String removeChannelListener(String targetObject, JSONObject jsonParam) {
        com.galvivo.Chat.removeChannelListener(jsonParam.optString("uniqueKey"));
        return "";
    }

    /**
     * Removes only the listener added through addDirectMessageListener; a user listener with the
     * same key is a separate registration.
     */
    public String removeDirectMessageListener(String targetObject, JSONObject jsonParam) {
        com.galvivo.Chat.removeDirectMessageListener(jsonParam.optString("uniqueKey"));
        return "";
    }

    /**
     * Key-only removal with no reply, as for the other listener kinds.
     */
    public String removeUserListener(String targetObject, JSONObject jsonParam) {
        com.galvivo.Chat.removeUserListener(jsonParam.optString("uniqueKey"));
        return "";
    }

    /**
     * Key-only removal with no reply, as for the other listener kinds.
     */
    public String removeCustomDataListener(String targetObject, JSONObject jsonParam) {
        com.galvivo.Chat.removeCustomDataListener(jsonParam.optString("uniqueKey"));
        return "";
    }

    /**
     * Parses "params" the same lenient way as the send methods. The reply carries only the
     * ResultAPI; no channel object is returned.
     */
    public String createChannel(final String targetObject, final JSONObject jsonParam) {
        JSONObject paramsJSONObject = new JSONObject();
        try {
            String paramsString = jsonParam.optString("params");
            paramsJSONObject = new JSONObject(paramsString);
        } catch (Exception e) {

        }
        final CreateChannelParams params = new CreateChannelParams(paramsJSONObject);
        com.galvivo.Chat.createChannel(params, new CreateChannelListener() {
            @Override
            public void onResult(@NonNull ResultAPI resultAPI) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });

        return "";
    }

    /**
     * Unlike the other request methods, this passes null to the SDK when "params" is absent or
     * empty. A non-empty string that fails to parse still yields params built from an empty
     * object. For example, "" gives null, while "{bad" gives GetChannelsParams({}).
     */
    public String getChannels(final String targetObject, final JSONObject jsonParam) {
        GetChannelsParams params = null;

        String paramsString = jsonParam.optString("params");
        if (!TextUtils.isEmpty(paramsString)) {
            JSONObject paramsJSONObject = new JSONObject();
            try {
                paramsJSONObject = new JSONObject(paramsString);
            } catch (Exception e) {

            }
            params = new GetChannelsParams(paramsJSONObject);
        }

        com.galvivo.Chat.getChannels(params, new GetChannelsListener() {
            @Override
            public void onResult(@NonNull ResultAPI resultAPI,
                                 @NonNull ArrayList<Channel> channels,
                                 @Nullable ChannelPage channelPage) {
                // "channels" is always present, as [] when the list is empty. "channelPage"
                // appears only when the SDK supplies a page.
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    JSONArray jsonArray = new JSONArray();
                    for (Channel channel : channels) {
                        jsonArray.put(channel.toJSON());
                    }
                    jsonObject.put("channels", jsonArray);

                    if (channelPage != null) {
                        jsonObject.put("channelPage", channelPage.toJSON());
                    }
                } catch (Exception e) {

                }

                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });

        return "";
    }

    /**
     * channelId comes from a top-level string key ("" when absent), not from "params". The reply
     * omits "channel" when the SDK returns null but always includes the "members" array.
     */
    public String getChannelInfo(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Chat.getChannelInfo(jsonParam.optString("channelId"), new GetChannelInfoListener() {
            @Override
            public void onResult(@NonNull ResultAPI resultAPI,
                                 @Nullable Channel channel,
                                 @NonNull ArrayList<Member> members) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    if (channel != null) {
                        jsonObject.put("channel", channel.toJSON());
                    }

                    JSONArray jsonArray = new JSONArray();
                    for (Member member : members) {
                        jsonArray.put(member.toJSON());
                    }
                    jsonObject.put("members", jsonArray);
                } catch (Exception e) {

                }

                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });

        return "";
    }

    /**
     * Looks the channel up by the top-level "channelId" key. The reply always carries a "members"
     * array, empty when there are none.
     */
    public String getChannelMembers(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Chat.getChannelMembers(jsonParam.optString("channelId"), new GetChannelMembersListener() {
            @Override
            public void onResult(@NonNull ResultAPI resultAPI, @NonNull ArrayList<Member> members) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    JSONArray jsonArray = new JSONArray();
                    for (Member member : members) {
                        jsonArray.put(member.toJSON());
                    }
                    jsonObject.put("members", jsonArray);
                } catch (Exception e) {

                }

                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });

        return "";
    }

    /**
     * Like exitChannel, this needs only the top-level "channelId", and the reply carries only the
     * ResultAPI.
     */
    public String deleteChannel(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Chat.deleteChannel(jsonParam.optString("channelId"), new DeleteChannelListener() {
            @Override
            public void onResult(@NonNull ResultAPI resultAPI) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });

        return "";
    }

    /**
     * Unlike exitChannel and deleteChannel, entering takes a parsed "params" object rather than a
     * bare channelId. A bad or absent string becomes EnterChannelParams built from an empty
     * object.
     */
    public String enterChannel(final String targetObject, final JSONObject jsonParam) {
        JSONObject paramsJSONObject = new JSONObject();
        try {
            String paramsString = jsonParam.optString("params");
            paramsJSONObject = new JSONObject(paramsString);
        } catch (Exception e) {

        }

        EnterChannelParams params = new EnterChannelParams(paramsJSONObject);
        com.galvivo.Chat.enterChannel(params, new EnterChannelListener() {
            @Override
            public void onResult(@NonNull ResultAPI resultAPI) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });

        return "";
    }

    /**
     * Uses the top-level "channelId" key. Its reply matches deleteChannel: the ResultAPI only.
     */
    public String exitChannel(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Chat.exitChannel(jsonParam.optString("channelId"), new ExitChannelListener() {
            @Override
            public void onResult(@NonNull ResultAPI resultAPI) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });

        return "";
    }

    /**
     * Needs no request fields; jsonParam is used only to build the reply. "channels" is always
     * written, as [] when the user is in none.
     */
    public String getChannelsByUser(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Chat.getChannelsByUser(new GetChannelsByUserListener() {
            @Override
            public void onResult(@NonNull ResultAPI resultAPI,
                                 @NonNull ArrayList<Channel> channels) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    JSONArray jsonArray = new JSONArray();
                    for (Channel channel : channels) {
                        jsonArray.put(channel.toJSON());
                    }
                    jsonObject.put("channels", jsonArray);
                } catch (Exception e) {

                }

                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });

        return "";
    }

    /**
     * Like getChannelsByUser, this takes no input. The list goes under "blockMembers", always
     * present even when empty.
     */
    public String getBlockMembers(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Chat.getBlockMembers(new GetBlockMembersListener() {
            @Override
            public void onResult(@NonNull ResultAPI resultAPI,
                                 @NonNull ArrayList<BlockMember> blockMembers) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    JSONArray jsonArray = new JSONArray();
                    for (BlockMember blockMember : blockMembers) {
                        jsonArray.put(blockMember.toJSON());
                    }
                    jsonObject.put("blockMembers", jsonArray);
                } catch (Exception e) {

                }

                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });

        return "";
    }

    /**
     * The player id is read with optLong from "blockPlayerId", which gives 0 when the key is
     * absent or not numeric. That 0 is passed to the SDK rather than rejected.
     */
    public String blockMember(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Chat.blockMember(jsonParam.optLong("blockPlayerId"), new BlockMemberListener() {
            @Override
            public void onResult(@NonNull ResultAPI resultAPI) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });

        return "";
    }

    /**
     * Reads the same "blockPlayerId" key as blockMember, with the same 0 fallback for absent or
     * non-numeric input.
     */
    public String unblockMember(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Chat.unblockMember(jsonParam.optLong("blockPlayerId"), new UnblockMemberListener() {
            @Override
            public void onResult(@NonNull ResultAPI resultAPI) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });

        return "";
    }

    /**
     * Synchronous and runs on the caller's thread, never the UI thread. It passes a null ResultAPI
     * to createResponse, ignores targetObject, and returns the JSON directly instead of calling
     * callEngine.
     */
    public String isConnected(final String targetObject, final JSONObject jsonParam) {
        boolean isConnected = com.galvivo.Chat.isConnected();
        JSONObject jsonObject = HivePlugin.createResponse(null, jsonParam);
        try {
            jsonObject.put("isConnected", isConnected);
        } catch (Exception e) {

        }
        return jsonObject.toString();
    }

    /**
     * The Channel is rebuilt from the JSON string the engine sends under "channel", not looked up
     * by id, and the query runs on that rebuilt object.
     */
    public String ChannelMessageListQuery(final String targetObject, final JSONObject jsonParam) {
        JSONObject jsonChannel = new JSONObject();
        JSONObject jsonParamsObject = new JSONObject();
        // Each string is parsed on its own, so a failure in one leaves only that one as an empty
        // object.
        try {
            String channelString = jsonParam.optString("channel");
            jsonChannel = new JSONObject(channelString);
        } catch (Exception e) {
        }
        try {
            String paramsString = jsonParam.optString("params");
            jsonParamsObject = new JSONObject(paramsString);
        } catch (Exception e) {
        }
        // These are built even if both parses failed, in which case each constructor receives an
        // empty JSONObject.
        final Channel channel = new Channel(jsonChannel);
        final ChannelMessageListQueryParams params = new ChannelMessageListQueryParams(jsonParamsObject);

        channel.query(params, new ChannelMessageListQueryListener() {
            @Override
            public void onResult(@NonNull ResultAPI resultAPI,
                                 @Nullable ChannelMessageListQueryResponse response) {
                // "response" is added only when the SDK returns one. On failure the engine gets
                // just the createResponse body.
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                if (response != null) {
                    try {
                        jsonObject.put("response", response.toJSON());
                    } catch (Exception e) {

                    }
                }

                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });

        return "";
    }

    /**
     * Rebuilds the Channel from its "channel" JSON string, like ChannelMessageListQuery.
     * optBoolean yields false when "isEnabled" is absent or not a boolean, so a request without
     * the flag turns translation off.
     */
    public String ChannelSetTranslationEnabled(final String targetObject, final JSONObject jsonParam) {
        JSONObject jsonChannel = new JSONObject();
        try {
            String channelString = jsonParam.optString("channel");
            jsonChannel = new JSONObject(channelString);
        } catch (Exception e) {

        }
        final Channel channel = new Channel(jsonChannel);

        boolean isEnabled = jsonParam.optBoolean("isEnabled");
        channel.setTranslationEnabled(isEnabled, new ChannelTranslationSettingListener() {
            @Override
            public void onResult(@NonNull ResultAPI resultAPI) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });

        return "";
    }

    /**
     * Rebuilds the Channel from the "channel" string and reads messageId as a top-level string (""
     * when absent).
     */
    public String ChannelAddReaction(final String targetObject, final JSONObject jsonParam) {
        JSONObject jsonChannel = new JSONObject();
        try {
            String channelString = jsonParam.optString("channel");
            jsonChannel = new JSONObject(channelString);
        } catch (Exception e) {

        }
        final Channel channel = new Channel(jsonChannel);

        String messageId = jsonParam.optString("messageId");

        // When ReactionType.getValue returns null for the given "type" text, Like is used, so an
        // unrecognized type never aborts the call.
        ReactionType reactionType = ReactionType.getValue(jsonParam.optString("type"));
        if (reactionType == null) {
            reactionType = ReactionType.Like;
        }

        channel.addReaction(messageId, reactionType, new ReactionListener() {
            @Override
            public void onResult(@NonNull ResultAPI resultAPI, @NonNull ReactionType type) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    // Reports the type the callback returned, as its enum constant name (for
                    // example "Like"), rather than the string the engine sent.
                    jsonObject.put("type", type.name());
                } catch (Exception e) {

                }

                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });

        return "";
    }

    /**
     * Mirrors ChannelAddReaction: a Channel rebuilt from "channel", a top-level messageId, and the
     * same fallback to Like when the type cannot be resolved.
     */
    public String ChannelRemoveReaction(final String targetObject, final JSONObject jsonParam) {
        JSONObject jsonChannel = new JSONObject();
        try {
            String channelString = jsonParam.optString("channel");
            jsonChannel = new JSONObject(channelString);
        } catch (Exception e) {

        }
        final Channel channel = new Channel(jsonChannel);

        String messageId = jsonParam.optString("messageId");

        // Uses the same fallback as adding, so removing with an unknown type string targets a Like
        // reaction.
        ReactionType reactionType = ReactionType.getValue(jsonParam.optString("type"));
        if (reactionType == null) {
            reactionType = ReactionType.Like;
        }

        channel.removeReaction(messageId, reactionType, new ReactionListener() {
            @Override
            public void onResult(@NonNull ResultAPI resultAPI, @NonNull ReactionType type) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    jsonObject.put("type", type.name());
                } catch (Exception e) {

                }

                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });
        return "";
    }

    /**
     * The outer jsonObject holds only the parsed "params"; the callback declares its own
     * jsonObject for the reply, which shadows it.
     */
    public String translate(final String targetObject, final JSONObject jsonParam) {
        JSONObject jsonObject = new JSONObject();
        try {
            String paramsString = jsonParam.optString("params");
            jsonObject = new JSONObject(paramsString);
        } catch (Exception e) {

        }
        final TranslateParams params = new TranslateParams(jsonObject);
        com.galvivo.Chat.translate(params, new TranslateListener() {
            @Override
            public void onResult(@NonNull ResultAPI resultAPI,
                                 @Nullable TranslationData translationData) {
                // The translations map is flattened into a JSON object with the same keys. For
                // example, a map with one entry k→v becomes "translations":{"k":"v"}. The key is
                // omitted when translationData is null, and an entry that fails to put ends the
                // copy, leaving "translations" unwritten.
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                if (translationData != null) {
                    try {
                        JSONObject jsonTranslationData = new JSONObject();
                        for (Map.Entry<String, String> translation :
                                translationData.getTranslations().entrySet()) {
                            jsonTranslationData.put(translation.getKey(), translation.getValue());
                        }
                        jsonObject.put("translations", jsonTranslationData);
                    } catch (Exception e) {

                    }
                }

                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });

        return "";
    }

    /**
     * Parses "params" leniently into ReportMessageParams. The reply carries only the ResultAPI,
     * like the other write operations.
     */
    public String reportMessage(final String targetObject, final JSONObject jsonParam) {
        JSONObject jsonObject = new JSONObject();
        try {
            String paramsString = jsonParam.optString("params");
            jsonObject = new JSONObject(paramsString);
        } catch (Exception e) {

        }
        final ReportMessageParams params = new ReportMessageParams(jsonObject);
        com.galvivo.Chat.reportMessage(params, new ReportMessageListener() {
            @Override
            public void onResult(@NonNull ResultAPI resultAPI) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });
        return "";
    }
}
