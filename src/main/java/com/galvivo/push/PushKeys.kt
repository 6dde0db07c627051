/*
 * Names, as string constants, the property keys of the push settings, registration ids and delay
 * stamps. Every reader and writer of one setting then uses the same key.
 */
package com.galvivo.push

/**
 * Property keys of the push settings, all prefixed "push." like the other entries in the property
 * file. Changing a value leaves data saved under the old key unreachable.
 */
object PushKeys {
    /**
     * There is one registration-id key per push service, so the ids of different services never
     * overwrite each other.
     */
    const val REGID_FCM = "push.regid_fcm"
    const val REGID_AMAZON = "push.regid_amazon"
    const val REGID_FACEBOOK = "push.regid_facebook"
    const val FCM_SENDER_ID = "push.fcm_sender_id"

    /**
     * "true" or "false"; missing means the agreement was never stored.
     */
    const val IS_AGREE_NOTICE = "push.is_agree_notice"
    const val IS_AGREE_NIGHT = "push.is_agree_night"

    /**
     * "true" or "false": whether a push is shown while the app is in the foreground. Missing
     * counts as "true".
     */
    const val IS_REMOTE_ENABLED_ON_RUNNING = "push.is_remote_enabled_on_running"
    /**
     * The local-push counterpart, read by PushConfig.setPushType for pushes whose isRemotePush is
     * false.
     */
    const val IS_LOCAL_ENABLED_ON_RUNNING = "push.is_local_enabled_on_running"

    /**
     * "0" or "1" (PushImpl.UsePushType); missing counts as 1.
     */
    const val USE_PUSH = "push.use_push"
    const val USE_SOUND = "push.use_sound"
    const val USE_VIB = "push.use_vib"

    /**
     * A delay stamp as elapsedRealtime, and the wall-clock time that DeviceStatusReceiver derives
     * from it when the device time changes.
     */
    const val SAVED_DELAY_ELAPSED_TIME = "push.saved_delay_elapsed_time"
    const val SAVED_DELAY_CURRENT_TIME = "push.saved_delay_current_time"
}
