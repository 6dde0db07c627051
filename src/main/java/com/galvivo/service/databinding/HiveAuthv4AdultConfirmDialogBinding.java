/*
 * Holds the views of the adult-confirmation dialog layout as typed fields. inflate builds the
 * layout and calls bind, which requires every listed view to exist, so a binding object always has
 * all its fields set.
 */
package com.galvivo.service.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import com.galvivo.core.webview.HiveWebView;
import com.galvivo.service.R;
import com.galvivo.ui.view.HiveAnimationButton;

/**
 * View binding of layout/hive_authv4_adult_confirm_dialog.xml: the adult-confirmation web page
 * with its back and close buttons.
 */
public final class HiveAuthv4AdultConfirmDialogBinding {
    /**
     * Kept private. getRoot is the way to reach the layout's top view, for example to set it as
     * the dialog's content.
     */
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final HiveAnimationButton hiveAdultConfirmCloseBtn;
    @NonNull
    public final HiveAnimationButton hiveAdultConfirmGobackBtn;
    @NonNull
    public final HiveAnimationButton hiveAdultConfirmGobackDeactiveBtn;
    @NonNull
    public final HiveWebView hiveAdultConfirmWebview;
    @NonNull
    public final ContentLoadingProgressBar hiveAdultConfirmWebviewSpinner;

    private HiveAuthv4AdultConfirmDialogBinding(@NonNull FrameLayout rootView,
            @NonNull HiveAnimationButton hiveAdultConfirmCloseBtn,
            @NonNull HiveAnimationButton hiveAdultConfirmGobackBtn,
            @NonNull HiveAnimationButton hiveAdultConfirmGobackDeactiveBtn,
            @NonNull HiveWebView hiveAdultConfirmWebview,
            @NonNull ContentLoadingProgressBar hiveAdultConfirmWebviewSpinner) {
        this.rootView = rootView;
        this.hiveAdultConfirmCloseBtn = hiveAdultConfirmCloseBtn;
        this.hiveAdultConfirmGobackBtn = hiveAdultConfirmGobackBtn;
        this.hiveAdultConfirmGobackDeactiveBtn = hiveAdultConfirmGobackDeactiveBtn;
        this.hiveAdultConfirmWebview = hiveAdultConfirmWebview;
        this.hiveAdultConfirmWebviewSpinner = hiveAdultConfirmWebviewSpinner;
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static HiveAuthv4AdultConfirmDialogBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root's layout_ attributes produce no layout params, so the root has
        // none until a container adds it.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static HiveAuthv4AdultConfirmDialogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed even when not attaching, so the root's layout_ attributes become
        // layout params of the parent's type. The view is added by hand afterwards.
        View root = inflater.inflate(R.layout.hive_authv4_adult_confirm_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static HiveAuthv4AdultConfirmDialogBinding bind(@NonNull View rootView) {
        // A root that is not a FrameLayout fails this cast. Lookups run in the listed order, so
        // the first missing view is the one named in the NullPointerException from
        // Bindings.require.
        return new HiveAuthv4AdultConfirmDialogBinding((FrameLayout) rootView,
                Bindings.require(rootView, R.id.hive_adult_confirm_close_btn),
                Bindings.require(rootView, R.id.hive_adult_confirm_goback_btn),
                Bindings.require(rootView, R.id.hive_adult_confirm_goback_deactive_btn),
                Bindings.require(rootView, R.id.hive_adult_confirm_webview),
                Bindings.require(rootView, R.id.hive_adult_confirm_webview_spinner));
    }
}
