/*
 * Starts MainActivity under Robolectric, checks that its bridge holds the Hlas, Google and
 * Aktualizace plugins, and makes a first call.
 */
package eu.pelrelor.lectileo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startBridgeSeTremiPluginy() {
        val aplikace = Aplikace()
        for (plugin in listOf("Hlas", "Google", "Aktualizace")) {
            assertNotNull(plugin, aplikace.aktivita.bridge.getPlugin(plugin))
        }
        // The web layer's first call reaches a plugin and gets its answer.
        assertEquals(false, aplikace.zavolej("Hlas", "stav").getBool("maModul"))
    }
}
