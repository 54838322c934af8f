/*
 * Checks that LoadPaywallConfigUseCaseImpl reads the paywall JSON from Firebase Remote Config
 * through RemoteConfigLoader. With nothing fetched, the config has no button mode and no intro.
 * After remote values are set and a refresh load runs, the JSON fields show up in the result and
 * the value's source is remote.
 */
package app.paywall

import app.remoteconfig.RemoteConfigLoader
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    private val remoteConfig = FirebaseRemoteConfig.getInstance()

    @After
    fun clearRemote() {
        // Empties the remote values and activates them, so later tests see the defaults again.
        remoteConfig.setRemoteValues(emptyMap<String, String>())
        remoteConfig.fetchAndActivate()
    }

    @Test
    fun fetchedPaywallConfigReachesThePaywall() {
        val load = LoadPaywallConfigUseCaseImpl(RemoteConfigLoader(remoteConfig))
        val before = runBlocking { load(LoadPaywallConfigUseCaseParams("main_", refresh = false)) }
        assertNull(before.buttonMode)
        assertFalse(before.showIntro)

        remoteConfig.setRemoteValues(mapOf("paywall_main_json" to """{"buttonMode":"Start","showIntro":true,"titleText":"Hi"}"""))
        val after = runBlocking { load(LoadPaywallConfigUseCaseParams("main_", refresh = true)) }

        assertEquals("Start", after.buttonMode)
        assertTrue(after.showIntro)
        assertEquals("Hi", after.titleText)
        assertEquals(FirebaseRemoteConfig.VALUE_SOURCE_REMOTE, remoteConfig.getValue("paywall_main_json").source)
    }
}
