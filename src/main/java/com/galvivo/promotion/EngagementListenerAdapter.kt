/*
 * Forwards each user engagement callback from the module listener to the public Promotion
 * listener, passing result and param through unchanged.
 */
package com.galvivo.promotion

import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.module.interfaces.HiveUserEngagement
import org.json.JSONObject

/**
 * Adapts [Promotion.EngagementListener] to [HiveUserEngagement.UserEngagementListener].
 * Module enum types are mapped by name to public API enum types.
 */
internal class EngagementListenerAdapter(
    private val listener: Promotion.EngagementListener
) : HiveUserEngagement.UserEngagementListener {

    override fun onEngagement(
        result: ResultAPI,
        eventType: HiveUserEngagement.EventType,
        eventState: HiveUserEngagement.EventState,
        param: JSONObject?
    ) {
        // valueOf throws IllegalArgumentException if a module enum name has no public constant of
        // the same name.
        listener.onEngagement(
            result,
            Promotion.EngagementEventType.valueOf(eventType.name),
            Promotion.EngagementEventState.valueOf(eventState.name),
            param
        )
    }
}
