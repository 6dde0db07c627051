package com.tnkfactory.ad.pub;

import android.content.Context;
import android.view.View;

/**
 * Click listener that forwards clicks to the {@link AdController}.
 */
public final class AdClickListener implements View.OnClickListener {

    public final AdController controller;

    public AdClickListener(final AdController controller) {
        this.controller = controller;
    }

    /**
     * Starts the click tracking thread when tracking data is present,
     * then lets the controller handle the click.
     */
    @Override
    public void onClick(final View widget) {
        AdController controller = this.controller;
        // The context comes from the clicked view, not from the controller.
        Context context = widget.getContext();
        // The tracking thread is started before handleClick, and starting it does not block the
        // click.
        if (controller.ad.clickTracking != null) {
            new ClickHandlerThread(controller.ad.clickTracking).start();
        }
        controller.handleClick(
                context,
                controller.ad.clickTarget
        );
    }
}
