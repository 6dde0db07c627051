/*
 * Drains queued promotion work. A pending navigation request runs first. Each pass then runs any
 * waiting show task on the main thread, pauses 500 ms, and repeats while waitingUpdate is set.
 * runningUpdate is cleared on the way out.
 */
package com.galvivo.promotion

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun updatePromotionDataLoop() {
    if (PromotionImpl.waitingUpdate.getAndSet(false)) {
        PromotionImpl.requestNavigation()
    }

    while (true) {
        val data = PromotionImpl.waitingShow.getAndSet(null)
        if (data != null) {
            withContext(Dispatchers.Main) {
                data.run()
            }

            delay(500)
        }

        if (PromotionImpl.waitingUpdate.get()) {
            // getAndSet lets only one caller take the flag if it is read at the same time
            // elsewhere.
            if (PromotionImpl.waitingUpdate.getAndSet(false)) {
                PromotionImpl.requestNavigation()
            }
        } else {
            break
        }
    }

    PromotionImpl.runningUpdate.set(false)
}
