package com.tnkfactory.ad.pub;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the Tnk ad SDK's base ad view (the SDK is served by no registry): a plain
 * container that ad views extend.
 */
public class BaseAdView extends FrameLayout {

    public BaseAdView(Context context) {
        super(context);
    }
}
