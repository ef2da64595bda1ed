// Stand-in for the maker's library com.telratix.loopdmodules (not served): the stream of networking
// instant messages that the app shows as a banner (TCApplication subscribes to it).
package com.telratix.loopdmodules.util

import com.telratix.loopdmodules.model.InstantMessage
import rx.subjects.PublishSubject
import rx.subjects.Subject

object PubnubHandler {
    val networkingMessageSubject: Subject<InstantMessage, InstantMessage> = PublishSubject.create<InstantMessage>().toSerialized()
}
