/*
 * The start command's host: launches MainActivity under Robolectric as Android's launcher would,
 * with the pico servers' stand-in up, and prints what the screen shows once it has settled.
 * Run it with: mvn test -Dtest=Start
 */
package ai.sigl.mini.stubs

import ai.sigl.mini.MainActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule(order = 0)
    val servers = PicoServers()

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        app.waitUntil(10_000) { app.onAllNodesWithText("Directory loaded", substring = true).fetchSemanticsNodes().isNotEmpty() }
        app.waitForIdle()
        println("---- PICO screen ----")
        app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .forEach { node -> println(node.config[SemanticsProperties.Text].joinToString(" ")) }
    }
}
