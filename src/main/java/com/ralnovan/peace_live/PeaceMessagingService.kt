package com.ralnovan.peace_live

/** Ids of the notification channels that MainActivity creates and notifications are posted on. */
class PeaceMessagingService {
    companion object {
        const val CHANNEL_INCOMING_CALL = "incoming_calls"
        const val CHANNEL_MESSAGES = "messages"
        const val CHANNEL_LIVE_ID = "live_status"
    }
}
