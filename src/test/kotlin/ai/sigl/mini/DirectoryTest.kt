/*
 * Starts servers whose directory lists only catalogue indexes 0, 2 and 4, and checks that just
 * those three cards appear. The check is repeated after the servers stop and the activity is
 * recreated. Since no fetch can succeed then, the three cards must come from a kept copy of the
 * directory.
 */
package ai.sigl.mini

import ai.sigl.mini.stubs.PicoServers
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DirectoryTest {
    private val listed = listOf(0, 2, 4)

    @get:Rule(order = 0)
    val servers = PicoServers(listed)

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    private fun assertListed() {
        app.awaitText("Directory loaded · 3 servers")
        MiniProtocol.fallbackTargets.forEachIndexed { index, target ->
            if (index in listed) {
                app.onNodeWithText(target.name).assertExists()
                // The favicon stands in place of the icon's letters.
                app.onNodeWithText(target.icon).assertDoesNotExist()
            } else app.onNodeWithText(target.name).assertDoesNotExist()
        }
    }

    @Test
    fun directoryListsTheServersAndIsKept() {
        assertListed()
        servers.stop()
        // Recreating rebuilds the screen while nothing answers.
        app.activityRule.scenario.recreate()
        assertListed()
    }
}
