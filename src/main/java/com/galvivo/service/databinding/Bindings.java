/*
 * The bind methods of this package's binding classes share this lookup, so every required view is
 * found and checked the same way.
 */
package com.galvivo.service.databinding;

import android.view.View;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

/**
 * The lookup every binding of this package makes: a view of the layout by id, failing with the
 * missing id's name as generated bindings do.
 */
final class Bindings {
    private Bindings() {
    }

    @NonNull
    @SuppressWarnings("unchecked")
    static <T extends View> T require(@NonNull View rootView, @IdRes int id) {
        // The cast is unchecked, so a view of the wrong class fails with a ClassCastException
        // where the caller uses the result, not here.
        T view = (T) rootView.findViewById(id);
        if (view == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        return view;
    }
}
