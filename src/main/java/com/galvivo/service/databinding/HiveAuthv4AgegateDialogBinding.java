/*
 * Holds the views of the age-gate dialog layout: three birth-date text views and three button text
 * views on a ConstraintLayout. inflate and bind fill every field or throw, so a binding never has
 * a missing view.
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
 * View binding of layout/hive_authv4_agegate_dialog.xml: the birth-date popup of the age gate.
 */
public final class HiveAuthv4AgegateDialogBinding {
    @NonNull
    private final ConstraintLayout rootView;
    /**
     * The buttons are AppCompatTextView rather than Button, and the binding sets no text or click
     * handling on any of them.
     */
    @NonNull
    public final AppCompatTextView hiveAgegateActiveButton;
    @NonNull
    public final AppCompatTextView hiveAgegateBirthDateFirst;
    @NonNull
    public final AppCompatTextView hiveAgegateBirthDateSecond;
    @NonNull
    public final AppCompatTextView hiveAgegateBirthDateThird;
    @NonNull
    public final AppCompatTextView hiveAgegateV2ActiveButton;
    @NonNull
    public final AppCompatTextView hiveAgegateV2CancelButton;

    private HiveAuthv4AgegateDialogBinding(@NonNull ConstraintLayout rootView,
            @NonNull AppCompatTextView hiveAgegateActiveButton,
            @NonNull AppCompatTextView hiveAgegateBirthDateFirst,
            @NonNull AppCompatTextView hiveAgegateBirthDateSecond,
            @NonNull AppCompatTextView hiveAgegateBirthDateThird,
            @NonNull AppCompatTextView hiveAgegateV2ActiveButton,
            @NonNull AppCompatTextView hiveAgegateV2CancelButton) {
        this.rootView = rootView;
        this.hiveAgegateActiveButton = hiveAgegateActiveButton;
        this.hiveAgegateBirthDateFirst = hiveAgegateBirthDateFirst;
        this.hiveAgegateBirthDateSecond = hiveAgegateBirthDateSecond;
        this.hiveAgegateBirthDateThird = hiveAgegateBirthDateThird;
        this.hiveAgegateV2ActiveButton = hiveAgegateV2ActiveButton;
        this.hiveAgegateV2CancelButton = hiveAgegateV2CancelButton;
    }

    /**
     * The root is a ConstraintLayout, the type that bind casts to.
     */
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static HiveAuthv4AgegateDialogBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent without attaching, so the root has no layout params until a
        // container adds it.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static HiveAuthv4AgegateDialogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated against the parent but not attached, so the layout_ attributes take the
        // parent's layout params type. attachToParent then adds the view.
        View root = inflater.inflate(R.layout.hive_authv4_agegate_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static HiveAuthv4AgegateDialogBinding bind(@NonNull View rootView) {
        // A different root type fails this cast. Lookups run in the listed order, so the first
        // missing id is the one named in the exception.
        return new HiveAuthv4AgegateDialogBinding((ConstraintLayout) rootView,
                Bindings.require(rootView, R.id.hive_agegate_active_button),
                Bindings.require(rootView, R.id.hive_agegate_birth_date_first),
                Bindings.require(rootView, R.id.hive_agegate_birth_date_second),
                Bindings.require(rootView, R.id.hive_agegate_birth_date_third),
                Bindings.require(rootView, R.id.hive_agegate_v2_active_button),
                Bindings.require(rootView, R.id.hive_agegate_v2_cancel_button));
    }
}
