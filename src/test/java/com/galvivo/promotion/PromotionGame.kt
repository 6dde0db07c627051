/*
 * Provides a base for promotion tests: a signed-in game whose backend is filled with promotion
 * content before setup runs. Subclasses override offers to choose that content, often per test
 * method. ViewAnswers records every view callback in arrival order, and the await helpers poll
 * that record until the wanted callback has arrived.
 */
package com.galvivo.promotion

import android.app.Dialog
import com.galvivo.Game
import com.galvivo.Promotion
import com.galvivo.Promotion.PromotionViewResultType
import com.galvivo.ResultAPI
import com.galvivo.ui.Resource
import java.util.concurrent.CopyOnWriteArrayList

/** A signed-in game ([Game]) whose app offers, on the backend before the game starts, what [offers] adds. */
abstract class PromotionGame : Game() {

    /** The app id of the game's hive_config.xml (Configuration.appId once set up). */
    val app = "com.galvivo.example"

    /** A banner image that loads without a network (a 1x1 PNG). */
    val image = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="

    /** What the app's promotion offers, added to the backend before setup. */
    open fun offers(promotion: server.PromotionEndpoints) {}

    /**
     * The content has to be on the backend before setup, because setup is where the game first
     * asks for it; adding it later would be too late for the state checked at setup.
     */
    override fun beforeSetup() = offers(backend.promotion)

    /** A finger's tap on the view of the dialog named [id]. */
    fun tap(dialog: Dialog, id: String) = tap(dialog.findViewById<android.view.View>(Resource.getViewId(dialog.context, id)))

    /** What a PromotionViewListener was told, in order. */
    class ViewAnswers : Promotion.PromotionViewListener, CopyOnWriteArrayList<Pair<ResultAPI, PromotionViewResultType>>() {
        // The list is copy-on-write, so a callback can append on another thread while the test
        // thread scans the list in await.
        override fun onPromotionView(result: ResultAPI, promotionEventType: PromotionViewResultType) {
            add(result to promotionEventType)
        }
    }

    /** Waits for the answer of [type] and returns its result. */
    fun ViewAnswers.await(type: PromotionViewResultType): ResultAPI {
        // Polls until some answer of the wanted type has arrived; if several have, the earliest
        // one's result is returned.
        eventually("$type answered") { any { it.second == type } }
        return first { it.second == type }.first
    }

    /** Waits for the first answer. */
    fun ViewAnswers.awaitFirst(): Pair<ResultAPI, PromotionViewResultType> {
        // Returns the earliest answer whatever its type, for example a refusal that comes without
        // any OPENED.
        eventually("an answer") { isNotEmpty() }
        return first()
    }
}
