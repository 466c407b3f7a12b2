package win.taptap.musicmanager.client.ui

import kotlin.jvm.internal.Lambda

// Content type selector for the queue list: every item has no content type.
class PlayerBarQueueItemContentType<T>(
    private val items: List<T>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Still indexes the list, so an out-of-range index throws.
        items[index]
        return null
    }
}
