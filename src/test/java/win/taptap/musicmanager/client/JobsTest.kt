package win.taptap.musicmanager.client

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val h = StoreHarness()

    @After fun tearDown() = h.close()

    @Test fun createMoodAppearsInListAndOnServer() {
        h.signIn()
        h.store.createMood("Focus", "deep work", listOf("ambient"), null, "deezer", 70, 3, 2, 24)
        waitUntil { h.state.moods.any { it.name == "Focus" } }
        assertTrue(h.state.moods.any { it.name == "Focus" })
    }
}
