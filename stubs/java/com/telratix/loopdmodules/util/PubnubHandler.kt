// Stand-in for the maker's library com.telratix.loopdmodules (not served): the stream of networking
// instant messages that the app shows as a banner (TCApplication subscribes to it). The messages come
// over PubNub: each {"text": ...} published on the channel "networking", at the address the setting
// pubnub_url names (the one the app's chat uses), becomes an InstantMessage.
package com.telratix.loopdmodules.util

import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult
import com.telratix.loopdmodules.model.InstantMessage
import rx.subjects.PublishSubject
import rx.subjects.Subject

object PubnubHandler {
    const val CHANNEL = "networking"
    private val subject: Subject<InstantMessage, InstantMessage> = PublishSubject.create<InstantMessage>().toSerialized()
    private var pubNub: PubNub? = null
    private var origin: String? = null

    /** Listens at the current pubnub_url (again when it has changed since). */
    val networkingMessageSubject: Subject<InstantMessage, InstantMessage>
        get() {
            listen(System.getProperty("pubnub_url"))
            return subject
        }

    @Synchronized
    private fun listen(url: String?) {
        if (url == null || url == origin) return
        pubNub?.destroy()
        origin = url
        val configuration = PNConfiguration().setSubscribeKey(CHANNEL).setSecure(url.startsWith("https:"))
        configuration.setOrigin(url.replaceFirst(Regex("^https?://"), ""))
        pubNub = PubNub(configuration).apply {
            addListener(object : SubscribeCallback() {
                override fun status(pubnub: PubNub, status: PNStatus) {}
                override fun presence(pubnub: PubNub, presence: PNPresenceEventResult) {}
                override fun message(pubnub: PubNub, message: PNMessageResult) {
                    val text = message.message.takeIf { it.isJsonObject }?.asJsonObject?.get("text")
                    if (text != null && !text.isJsonNull) subject.onNext(InstantMessage(text.asString))
                }
            })
            subscribe().channels(listOf(CHANNEL)).execute()
        }
    }
}
