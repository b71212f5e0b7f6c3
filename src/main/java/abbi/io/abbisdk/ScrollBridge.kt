package abbi.io.abbisdk

import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.scrollBy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class ScrollBridge {
    companion object {
        // Scrolls on the main dispatcher and blocks the caller until done; failures are only logged.
        @JvmStatic
        fun scrollBy(scrollState: ScrollableState, dy: Float) {
            runBlocking {
                // Must not be called from the main thread: runBlocking would hold that thread
                // while waiting for work queued on it.
                withContext(Dispatchers.Main) {
                    try {
                        // The amount actually consumed is discarded, so scrolling past an edge
                        // fails silently.
                        scrollState.scrollBy(dy)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }
}
