/*
 * Base fragment that sends the activity's back presses to an overridable onBackPressed hook. The
 * hook is reached through a callback that onCreate registers with the activity's dispatcher.
 */
package com.galvivo.promotion.ui.news

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import com.galvivo.core.Logger

abstract class NewsV2Fragment: Fragment() {
    lateinit var backPressedCallback: OnBackPressedCallback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        retainInstance = true
        // The callback starts disabled, so it intercepts nothing until something sets
        // backPressedCallback.isEnabled to true.
        backPressedCallback = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                onBackPressed()
            }
        }

        // If there is no activity yet, requireActivity throws, and the failure is only logged,
        // leaving the callback unregistered.
        try {
            requireActivity().onBackPressedDispatcher.addCallback(requireActivity(), backPressedCallback)
        } catch (e: Exception) {
            Logger.w("NewsV2Fragment requireActivity is null \ne: ${e.message}")
        }
    }

    open fun onBackPressed() {
    }
}
