package com.tnkfactory.ad.pub;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Stand-in for the Tnk ad SDK's ad controller (the SDK is served by no registry): holds the ad
 * shown and, on a click, opens the ad's click target.
 */
public class AdController {

    public final Ad ad;

    public AdController(Ad ad) {
        this.ad = ad;
    }

    public void handleClick(Context context, String clickTarget) {
        if (clickTarget == null || clickTarget.isEmpty()) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickTarget));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("AdController", "no activity for " + clickTarget, e);
        }
    }

    /** The ad's click data: the tracking URL to call and the target to open. */
    public static class Ad {
        public String clickTracking;
        public String clickTarget;
    }
}
