/*
 * A final BaseAdView subclass whose constructor only passes a Context to its parent.
 */
package com.tnkfactory.ad.pub;

import android.content.Context;

public final class TnkAdView extends BaseAdView {

    public TnkAdView(final Context context) {
        super(context);
    }
}
