package ai.sigl.mini

import ai.sigl.mini.stubs.PicoServers
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule(order = 0)
    val trust = object : ExternalResource() {
        override fun before() { PicoServers.trust() }
    }

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheBuiltInTargets() {
        MiniProtocol.fallbackTargets.forEach {
            app.onNodeWithText(it.name).assertExists()
            app.onNodeWithText(it.icon).assertExists()
        }
        assertEquals(8, app.onAllNodesWithText("--:--:--").fetchSemanticsNodes().size)
        app.onNodeWithText("PICO · v0.2.12").assertExists()
        app.waitUntil(5_000) { app.onAllNodesWithText("Directory loaded · 8 servers", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
