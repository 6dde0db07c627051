// Stand-in for the Facebook SDK's GameRequestDialog (com.facebook.android:facebook-share), which needs the
// Facebook app or Facebook's web service and cannot run here. A request with recipients goes to them once the
// user confirms; otherwise the user (or host) picks the recipient among the device's Facebook accounts. The
// stand-in's graph keeps the request (the recipients' "me/apprequests"), and the request id and recipients
// reach the callback through the CallbackManager.
package com.facebook.share.widget;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphStore;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.share.model.GameRequestContent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameRequestDialog {
    public static final class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = requestRecipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }

    private final Activity activity;
    private FacebookCallback<Result> callback;
    private GameRequestContent pending;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public int getRequestCode() {
        return CallbackManagerImpl.RequestCodeOffset.GameRequest.toRequestCode();
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
        ((CallbackManagerImpl) callbackManager).registerCallback(getRequestCode(), (resultCode, data) -> {
            GameRequestContent content = pending;
            pending = null;
            List<String> to = content == null ? null : content.getRecipients();
            if ((to == null || to.isEmpty()) && data != null
                    && data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) != null) {
                to = Collections.singletonList(GraphStore.userIdFor(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)));
            }
            AccessToken token = AccessToken.getCurrentAccessToken();
            if (resultCode != Activity.RESULT_OK || content == null || to == null || to.isEmpty() || token == null) {
                callback.onCancel();
            } else {
                String id = GraphStore.addRequest(token.getUserId(), to, content.getMessage(), content.getData());
                callback.onSuccess(new Result(id, new ArrayList<>(to)));
            }
            return true;
        });
    }

    public void show(GameRequestContent content) {
        // Content without a message is shown all the same; the SDK's validation rejects a game
        // request that has no message.
        if (activity.isFinishing()) return;
        pending = content;
        Intent confirm = content.getRecipients() != null && !content.getRecipients().isEmpty()
                ? new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, content.getMessage())
                : AccountManager.newChooseAccountIntent(null, null, new String[] {LoginManager.ACCOUNT_TYPE},
                        null, null, null, null);
        activity.startActivityForResult(confirm, getRequestCode());
    }
}
