/*
 * Adds a player to the persisted agreement-sent list, but only after addSetInfo succeeds. On
 * failure nothing changes.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.base.Property
import org.json.JSONObject

internal suspend fun saveSentPlayerList(playerInfo: AuthV4.PlayerInfo, sentPlayerList: JSONObject) {
    val result = AuthV4Network.Provision.addSetInfo(playerInfo)
    if (result.isSuccess()) {
        // Any exception here is swallowed.
        runCatching {
            // The player id is the key, and the value stays empty.
            sentPlayerList.put(playerInfo.playerId.toString(), "")
            Property.INSTANCE.setValue("authv4.agreement_sent_player_list", sentPlayerList.toString())
            Property.INSTANCE.writeProperties()
        }
    }
}
