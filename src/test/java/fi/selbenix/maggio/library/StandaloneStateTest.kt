/*
 * Drives StandaloneState through its launch and failure calls and checks each AppState it holds or
 * emits.
 */
package fi.selbenix.maggio.library

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StandaloneStateTest {
    @Test
    fun launchMovesFromWaitingToOk() {
        val standaloneState = StandaloneState()
        val observer = standaloneState.state.test()
        standaloneState.setWaitingForAppconfig()
        standaloneState.update(Any())
        standaloneState.onAppReadyToLaunch()
        // The observer first gets the current WaitingForAppconfig, then setWaitingForAppconfig
        // emits it again, so four values arrive for three calls.
        observer.assertValues(AppState.WaitingForAppconfig, AppState.WaitingForAppconfig, AppState.Initializing, AppState.Ok)
        assertEquals(AppState.Ok, standaloneState.state.value)
    }

    @Test
    fun failuresAreRecoverableAndResetWaitsAgain() {
        val standaloneState = StandaloneState()
        standaloneState.onAppInitializationFailed(LaunchError.APP_CONFIG_404.code)
        // The failure code surfaces as its LaunchError name inside RecoverableError.
        assertEquals(AppState.RecoverableError("APP_CONFIG_404"), standaloneState.state.value)
        standaloneState.onAppReadyToLaunch()
        // Reset returns to waiting even after ready was signalled following the failure.
        standaloneState.reset()
        assertEquals(AppState.WaitingForAppconfig, standaloneState.state.value)
    }
}
