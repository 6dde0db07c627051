/*
 * Declares the chat operations that a module under the HiveModule contract must provide, as
 * signatures with no bodies except the module name. Most calls report their outcome through a Chat
 * listener type instead of a return value. Connection, direct-message, channel, custom-data and
 * user listeners are registered under a caller-chosen string key and removed by that key. Channel,
 * membership, blocking, translation, reaction and reporting calls identify their target by a
 * channel id, a Chat.Channel object or a Long player id.
 */
package com.galvivo.module.interfaces

import com.galvivo.Chat
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

/**
 * Interface with empty method bodies of Chat
 *
 * [Chat]
 */
internal interface HiveChat : HiveModule {

    /**
     * Connection results arrive through the listener; isConnected can be read afterwards to check
     * the state without a callback.
     */
    fun connect(listener: Chat.ConnectListener)

    /**
     * The annotation points callers of reconnect to connect, which takes a different listener
     * type.
     */
    @Deprecated("Use connect() instead. Will be removed in the next version")
    fun reconnect(listener: Chat.ReconnectListener)

    fun disconnect(listener: Chat.DisconnectListener)

    val isConnected: Boolean

    /**
     * Removal takes only the key, so the key alone identifies a registration; the other add and
     * remove pairs below follow the same scheme.
     */
    fun addConnectionListener(uniqueKey: String, listener: Chat.ConnectionListener)

    fun removeConnectionListener(uniqueKey: String)

    fun createChannel(params: Chat.CreateChannelParams, listener: Chat.CreateChannelListener)

    /**
     * Params may be null, so implementations must accept a call that has only a listener.
     */
    fun getChannels(params: Chat.GetChannelsParams?, listener: Chat.GetChannelsListener)

    fun getChannelInfo(channelId: String, listener: Chat.GetChannelInfoListener)

    fun enterChannel(params: Chat.EnterChannelParams, listener: Chat.EnterChannelListener)

    fun exitChannel(channelId: String, listener: Chat.ExitChannelListener)

    fun deleteChannel(channelId: String, listener: Chat.DeleteChannelListener)

    fun getChannelsByUser(listener: Chat.GetChannelsByUserListener)

    fun queryChannelMessageList(
        channel: Chat.Channel,
        params: Chat.ChannelMessageListQueryParams,
        listener: Chat.ChannelMessageListQueryListener
    )

    /**
     * The overloads without a listener give the caller no result for the send.
     */
    fun sendMessage(params: Chat.DirectSendMessageParams)

    fun sendMessage(params: Chat.DirectSendMessageParams, listener: Chat.DirectSendMessageListener)

    fun sendMessage(params: Chat.ChannelSendMessageParams)

    fun sendMessage(params: Chat.ChannelSendMessageParams, listener: Chat.ChannelSendMessageListener)

    fun addDirectMessageListener(uniqueKey: String, listener: Chat.DirectMessageListener)

    fun removeDirectMessageListener(uniqueKey: String)

    fun addChannelListener(uniqueKey: String, listener: Chat.ChannelListener)

    fun removeChannelListener(uniqueKey: String)

    fun addCustomDataListener(uniqueKey: String, listener: Chat.CustomDataListener)

    fun removeCustomDataListener(uniqueKey: String)

    fun addUserListener(uniqueKey: String, listener: Chat.UserListener)

    fun removeUserListener(uniqueKey: String)

    fun getChannelMembers(channelId: String, listener: Chat.GetChannelMembersListener)

    fun getBlockMembers(listener: Chat.GetBlockMembersListener)

    /**
     * Blocking takes a numeric player id, while the channel calls take a string channel id.
     */
    fun blockMember(blockPlayerId: Long, listener: Chat.BlockMemberListener)

    fun unblockMember(blockPlayerId: Long, listener: Chat.UnblockMemberListener)

    fun setTranslationEnabled(
        channel: Chat.Channel,
        isEnabled: Boolean,
        listener: Chat.ChannelTranslationSettingListener
    )

    fun translate(params: Chat.TranslateParams, listener: Chat.TranslateListener)

    fun addReaction(
        channel: Chat.Channel,
        messageId: String,
        type: Chat.ReactionType,
        listener: Chat.ReactionListener
    )

    fun removeReaction(
        channel: Chat.Channel,
        messageId: String,
        type: Chat.ReactionType,
        listener: Chat.ReactionListener
    )

    fun reportMessage(params: Chat.ReportMessageParams, listener: Chat.ReportMessageListener)

    /**
     * The default name ties every implementation of this interface to HiveModuleName.Chat.
     */
    override fun getHiveModuleName(): String = HiveModuleName.Chat
}
