// Stand-in for the Facebook SDK's ShareDialog (com.facebook.android:facebook-share), which needs the
// Facebook app or Facebook's web service and cannot run here. It can show link and photo content; what it is
// shown is kept in the order shown, as the post the user would have made. With a callback registered, it
// starts a share sheet for the user to confirm or cancel; a confirmed post is kept and its id reaches the
// callback through the CallbackManager.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;
import java.util.ArrayList;
import java.util.List;

public class ShareDialog {
    static final List<Object> shared = new ArrayList<>();

    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;
    private Object pending;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only link and photo content types give true in this stub; the Facebook SDK's ShareDialog can
     * also share other content, such as video.
     */
    public static boolean canShow(Class<?> contentType) {
        return ShareLinkContent.class.isAssignableFrom(contentType)
                || SharePhotoContent.class.isAssignableFrom(contentType);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
        ((CallbackManagerImpl) callbackManager).registerCallback(
                CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode(), (resultCode, data) -> {
                    Object content = pending;
                    pending = null;
                    if (resultCode != Activity.RESULT_OK || content == null) {
                        callback.onCancel();
                    } else {
                        shared.add(content);
                        AccessToken token = AccessToken.getCurrentAccessToken();
                        callback.onSuccess(new Sharer.Result(
                                (token == null ? "" : token.getUserId() + "_") + shared.size()));
                    }
                    return true;
                });
    }

    public void show(Object content) {
        if (!activity.isFinishing() && canShow(content.getClass())) {
            // With no callback registered, the content is kept as posted at once and no screen
            // opens, unlike the Facebook SDK, which shows its share dialog.
            if (callback == null) {
                shared.add(content);
                return;
            }
            pending = content;
            Intent sheet = new Intent(Intent.ACTION_SEND);
            if (content instanceof ShareLinkContent) {
                sheet.setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                        String.valueOf(((ShareLinkContent) content).getContentUrl()));
            } else {
                sheet.setType("image/*");
            }
            activity.startActivityForResult(sheet, CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode());
        }
    }
}
