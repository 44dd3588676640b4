/*
 * Runs MainActivity against PicoServers, which starts before the activity. logIn scans marker and
 * waits until the counter reaches 00:00:01, and the tests then log out, navigate to a second
 * server, stop the servers, recreate the activity or destroy it. assertFrozen reads a card's
 * counter after both real time and the compose clock have moved to prove that counting has
 * stopped. closedLinks shows when the server has seen a phone link end.
 */
package ai.sigl.mini

import ai.sigl.mini.stubs.PicoServers
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The jobs that talk to the pico servers, against their stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TestCamera::class])
class ServerTest {
    @get:Rule(order = 0)
    val servers = PicoServers()

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    private val a = MiniProtocol.fallbackTargets[0].name
    private val b = MiniProtocol.fallbackTargets[1].name

    private fun logIn(name: String) {
        app.scan(name, marker)
        app.awaitText("LOGIN · $name")
        // Reaching 00:00:01 shows the counter runs after the login.
        app.awaitText("00:00:01")
    }

    /** The counter on [name]'s card, the last of the card's texts. */
    private fun counter(name: String) = app.onNodeWithText(name).fetchSemanticsNode().config[SemanticsProperties.Text].last().text

    /**
     * Sleeps 1.5 s of real time and advances the compose clock 1 s, so a counter that moves with
     * either clock would change.
     */
    private fun assertFrozen(name: String) {
        val kept = counter(name)
        Thread.sleep(1_500)
        app.mainClock.advanceTimeBy(1_000)
        assertEquals(kept, counter(name))
    }

    @Test
    fun scanLogsIn() {
        logIn(a)
        assertTrue(app.texts().joinToString().contains("ACK · $a"))
        // The server numbers each site's users from 1 and names them userN.
        app.onNodeWithText("1").assertExists()
        app.onNodeWithText("user1").assertExists()
    }

    @Test
    fun logoutKeepsTheServersTotal() {
        logIn(a)
        app.awaitText("00:00:02")
        app.onNodeWithText(a).performClick()
        app.awaitText("LOGOUT · $a")
        // The server sums whole seconds by integer division, so after about two local seconds it
        // may report 1 or 2.
        assertTrue(counter(a) in setOf("00:00:01", "00:00:02"))
        // PicoServers counts a link once, when it closes or fails.
        app.waitUntil(5_000) { servers.closedLinks.get() == 1 }
        assertFrozen(a)
        assertTrue(app.texts().joinToString().contains("LOGOUT requested · $a"))
    }

    @Test
    fun navigateLogsInAtTheOtherServer() {
        logIn(a)
        app.onNodeWithText(b).performClick()
        app.awaitText("LOGIN · $b")
        val log = app.texts().joinToString()
        assertTrue(log, "NAVIGATE → $b" in log && "OPEN · $b" in log)
        // Each site numbers its own users, so both cards show user1.
        assertEquals(2, app.onAllNodesWithText("user1").fetchSemanticsNodes().size)
        assertFrozen(a)
        app.onNodeWithText(b).performClick()
        app.awaitText("LOGOUT requested · $b")
    }

    @Test
    fun serverStopEndsTheSession() {
        logIn(a)
        servers.stop()
        app.awaitText("WS closed · $a")
        assertFrozen(a)
        app.onNodeWithText(a).performClick()
        // With the link closed, pressing the card starts a new scan instead of a logout.
        app.awaitText("Scan started · $a")
    }

    @Test
    fun countersSurviveARestart() {
        logIn(a)
        app.activityRule.scenario.recreate()
        app.onNodeWithText("user1").assertExists()
        app.onNodeWithText("1").assertExists()
        // After recreation the counter still runs, within its first ten seconds.
        assertTrue(counter(a).matches(Regex("00:00:0[1-9]")))
    }

    @Test
    fun destroyClosesTheLinks() {
        logIn(a)
        app.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        // Destroying the activity must close its one link to the server.
        app.waitUntil(5_000) { servers.closedLinks.get() == 1 }
    }
}
