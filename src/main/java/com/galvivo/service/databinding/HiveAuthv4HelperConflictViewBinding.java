/*
 * Holds the views of the account-conflict layout, a title and two button texts on a
 * ConstraintLayout. inflate builds the layout, and bind checks that each view exists before the
 * object is made.
 */
package com.galvivo.service.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.galvivo.service.R;

/**
 * View binding of layout/hive_authv4_helper_conflict_view.xml: the account-conflict notice of
 * AuthV4.Helper.
 */
public final class HiveAuthv4HelperConflictViewBinding {
    @NonNull
    private final ConstraintLayout rootView;
    /**
     * The main and sub buttons are AppCompatTextView, and the binding sets no text or click
     * handling on them.
     */
    @NonNull
    public final AppCompatTextView hiveHelperConflictDialogMainButton;
    @NonNull
    public final AppCompatTextView hiveHelperConflictDialogSubButton;
    @NonNull
    public final AppCompatTextView hiveHelperConflictDialogTitle;

    private HiveAuthv4HelperConflictViewBinding(@NonNull ConstraintLayout rootView,
            @NonNull AppCompatTextView hiveHelperConflictDialogMainButton,
            @NonNull AppCompatTextView hiveHelperConflictDialogSubButton,
            @NonNull AppCompatTextView hiveHelperConflictDialogTitle) {
        this.rootView = rootView;
        this.hiveHelperConflictDialogMainButton = hiveHelperConflictDialogMainButton;
        this.hiveHelperConflictDialogSubButton = hiveHelperConflictDialogSubButton;
        this.hiveHelperConflictDialogTitle = hiveHelperConflictDialogTitle;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static HiveAuthv4HelperConflictViewBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root gets no layout params from a container at inflate time.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static HiveAuthv4HelperConflictViewBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToParent only adds the view after inflating, so the parent still shapes the root's
        // layout params even when the view is not attached here.
        View root = inflater.inflate(R.layout.hive_authv4_helper_conflict_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static HiveAuthv4HelperConflictViewBinding bind(@NonNull View rootView) {
        // Fails with a ClassCastException for a different root type, or with the
        // NullPointerException naming the first missing id.
        return new HiveAuthv4HelperConflictViewBinding((ConstraintLayout) rootView,
                Bindings.require(rootView, R.id.hive_helper_conflict_dialog_main_button),
                Bindings.require(rootView, R.id.hive_helper_conflict_dialog_sub_button),
                Bindings.require(rootView, R.id.hive_helper_conflict_dialog_title));
    }
}
