/*
 * Runs Robolectric UI tests that launch MainActivity through ActivityScenario and drive its
 * Compose UI by visible text and content descriptions, while the Python server from StandIn runs
 * in the background. Each test instance binds PlaybackService when it is created, and tearDown
 * closes the scenario and destroys the service. Every step waits by polling waitUntil rather than
 * by fixed delays. Tests check results in three places: the screen, the persisted cache read
 * through a fresh AppCache, and the server, queried with raw StandIn.call requests using the saved
 * token. moodWithSong sets up server data over HTTP before the app launches, so the app only loads
 * that data.
 */
package win.taptap.musicmanager.client

import android.content.ComponentName
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import win.taptap.musicmanager.client.data.AppCache

// Sign-in, sign-out and moving between screens through MainActivity's Compose UI, against the server stand-in.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class UiTest {
    /**
     * An empty rule launches no activity itself; launch() starts MainActivity, and the rule's
     * finders see whichever activity is showing.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val service = bindPlaybackService()
    /**
     * Null until launch(); several tests close the scenario and launch again to check state
     * restored from the cache.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    private val signInView = "Connect to your music server"
    private val moods = "Your moods"

    @After fun tearDown() { scenario?.close(); service.onDestroy() }

    private fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }
    /**
     * Fetching the node list returns empty rather than failing, so this checks for the text
     * without asserting.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun shownDesc(desc: String) = rule.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty()
    private fun await(vararg texts: String) = waitUntil { texts.all { shown(it) } }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun clickDesc(desc: String) = rule.onNodeWithContentDescription(desc).performClick()
    /**
     * Goes through the dispatcher as a system back press would; it needs launch() to have run
     * first.
     */
    private fun systemBack() = scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    /**
     * A new AppCache reads persisted storage directly, independently of the running app's
     * in-memory state.
     */
    private fun cache() = AppCache(AndroidStorage(RuntimeEnvironment.getApplication()))
    private fun savedToken() = cache().loadSession()?.token

    /**
     * Each field is cleared first because the form can still hold earlier values, such as the
     * server URL that remains after signing out.
     */
    private fun signIn(password: String = StandIn.PASSWORD) {
        await(signInView)
        rule.onNodeWithText("Server URL").performTextClearance()
        rule.onNodeWithText("Server URL").performTextInput(StandIn.url)
        rule.onNodeWithText("User name").performTextClearance()
        rule.onNodeWithText("User name").performTextInput(StandIn.USER)
        rule.onNodeWithText("Password").performTextClearance()
        rule.onNodeWithText("Password").performTextInput(password)
        click("Sign in")
    }

    /** A new mood on the server holding one downloaded song; returns its name. */
    private fun moodWithSong(): String {
        // nanoTime keeps mood names unique, since all tests share one server process.
        val name = "UI mood ${System.nanoTime()}"
        val login = StandIn.call("POST", "/auth/login", null, """{"username":"${StandIn.USER}","password":"${StandIn.PASSWORD}"}""")
        // Pulls the token out of the JSON body with a regex; the !! fails the test if login
        // returned no token.
        val token = Regex("\"token\":\\s*\"([^\"]+)\"").find(login.second)!!.groupValues[1]
        val created = StandIn.call("POST", "/moods", token, """{"name":"$name","recommendationCount":0}""")
        val id = Regex("\"id\":\\s*\"([^\"]+)\"").find(created.second)!!.groupValues[1]
        StandIn.call("POST", "/moods/$id/songs", token, """{"source":"deezer","externalId":"3135556"}""")
        // Polls until the mood reports songCount 1 (the regex allows spaces after the colon), so
        // the app later loads the mood with its song.
        waitUntil { StandIn.call("GET", "/moods/$id", token).second.contains(Regex("\"songCount\":\\s*1")) }
        return name
    }

    private fun openMood(name: String) {
        await(moods)
        // Waits for a scrollable list, then scrolls it until the mood's row exists, because the
        // row may start off screen.
        waitUntil { rule.onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(name))
        click(name)
        await("Songs in this mood (1)", "Slow Harbour")
    }

    @Test fun startShowsSplashThenSignInAndRestoresSavedSession() {
        // With the Compose clock frozen, the splash text "Manager" is caught before booting ends;
        // auto-advance is turned back on to let the start continue.
        rule.mainClock.autoAdvance = false
        launch()
        assertTrue("splash while booting", shown("Manager"))
        rule.mainClock.autoAdvance = true
        await(signInView)
        assertFalse(shown("Manager"))
        signIn()
        await(moods)
        val token = savedToken()
        assertNotNull(token)
        // Closing and relaunching checks that the saved session is restored: Moods appears without
        // the sign-in view.
        scenario!!.close()
        launch()
        await(moods)
        assertFalse(shown(signInView))
        // The restored token is still accepted by the server.
        assertEquals(200, StandIn.call("GET", "/me", token).first)
        clickDesc("Settings")
        await("Signed in as ${StandIn.USER}", StandIn.url)
    }

    @Test fun signInShowsServerErrorThenReachesMoods() {
        launch()
        signIn("wrong")
        await("Wrong user name or password")
        assertTrue(shown(signInView))
        // A failed sign-in must not persist any session.
        assertNull(savedToken())
        signIn()
        await(moods)
        assertFalse(shown(signInView))
        assertEquals(200, StandIn.call("GET", "/me", savedToken()).first)
    }

    @Test fun signOutFromSettingsEndsServerSession() {
        launch()
        signIn()
        await(moods)
        val token = savedToken()!!
        assertEquals(200, StandIn.call("GET", "/me", token).first)
        clickDesc("Settings")
        await("Sign out")
        // performScrollTo is needed because Sign out can sit below the visible part of Settings.
        rule.onNodeWithText("Sign out").performScrollTo().performClick()
        await(signInView)
        // The sign-in view keeps the server URL that was just used.
        assertTrue("server just used", shown(StandIn.url))
        // A 401 for the old token shows the session was ended on the server, not only on the
        // device.
        assertEquals(401, StandIn.call("GET", "/me", token).first)
        assertNull(savedToken())
        assertTrue(cache().load().moods.isEmpty())
        scenario!!.close()
        launch()
        await(signInView)
    }

    @Test fun systemBackAndTopBarArrowReturnToMoods() {
        launch()
        signIn()
        await(moods)
        clickDesc("Settings")
        await("Sign out")
        systemBack()
        await(moods)
        clickDesc("Downloads")
        await("On this device")
        clickDesc("Back")
        await(moods)
        // The Moods screen shows no back arrow.
        assertFalse(shownDesc("Back"))
        clickDesc("Search")
        await("Search songs")
        systemBack()
        await(moods)
        // On Moods, back is not taken by the app: the activity finishes.
        var finishing = false
        // isFinishing is read inside onActivity, right after the press, while the activity is
        // still reachable.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed(); finishing = it.isFinishing }
        assertTrue(finishing)
    }

    @Test fun nowPlayingOpensFromPlayerBarAndClosesByArrowAndBack() {
        val name = moodWithSong()
        launch()
        signIn()
        openMood(name)
        click("Play mood")
        // Matches a node holding both the song title and text containing " / ", which tells the
        // player bar apart from the mood's song row.
        val bar = hasText("Slow Harbour") and hasText(" / ", substring = true)
        waitUntil { rule.onAllNodes(bar).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(bar).performClick()
        await("Now Playing", "＋ Add to mood")
        clickDesc("Shuffle")
        clickDesc("Repeat")
        // The mood scrobble control is absent while Now Playing is open, and it is present again
        // on Moods once Now Playing is closed.
        assertFalse(shownDesc("Mood scrobble"))
        clickDesc("Back")
        await("Songs in this mood (1)")
        clickDesc("Back")
        await(moods)
        rule.onNode(bar).performClick()
        await("Now Playing")
        systemBack()
        await(moods)
        assertTrue(shownDesc("Mood scrobble"))
        assertFalse(shown("Now Playing"))
        // A restored queue holding one song twice still shows; the service's player is emptied so
        // nothing moves it on.
        scenario!!.close()
        val app = RuntimeEnvironment.getApplication()
        // Connects its own controller to PlaybackService so the test can stop and empty the
        // service's player before relaunching.
        val f = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        // buildAsync returns a future; waiting until it is done means get() returns at once.
        waitUntil { f.isDone }
        f.get().run { stop(); clearMediaItems(); release() }
        val saved = cache().loadPlayback()!!
        // Rewrites the saved playback so the queue holds the current song twice, to test a
        // duplicate entry.
        cache().savePlayback(saved.copy(queue = listOf(saved.current!!, saved.current!!)))
        launch()
        waitUntil { rule.onAllNodes(bar).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(bar).performClick()
        // "Up next · 2" shows that both copies are listed, not merged.
        await("Now Playing", "Up next · 2")
        // Swiping scrolls the queue into view, so both rows' remove buttons get composed.
        rule.onNode(hasScrollAction()).performTouchInput { swipeUp() }
        waitUntil { rule.onAllNodesWithContentDescription("Remove from queue").fetchSemanticsNodes().size == 2 }
    }

    @Test fun eachScreenOpensFromItsPlaceAndShowsItsContent() {
        val name = moodWithSong()
        launch()
        signIn()
        await(moods)
        clickDesc("Search")
        await("Search songs", "Add by URL")
        clickDesc("Back")
        clickDesc("Downloads")
        // No downloads exist for a freshly signed-in user.
        await("On this device", "No downloads yet")
        clickDesc("Back")
        clickDesc("Settings")
        await("Signed in as ${StandIn.USER}", "Loudness normalization", "Diagnostic logs")
        clickDesc("Back")
        openMood(name)
        clickDesc("Configure mood")
        await("Edit $name", "Download source")
        // Scrolls the edit form until the Keep offline option is composed.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Keep offline"))
        systemBack()
        await("Songs in this mood (1)")
        clickDesc("Search for this mood")
        await("Search songs")
        // A search opened from a mood shows that mood's name.
        assertTrue(shown(name))
        systemBack()
        await("Songs in this mood (1)", "Play mood")
    }
}
