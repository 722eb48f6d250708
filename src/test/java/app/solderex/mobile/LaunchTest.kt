package app.solderex.mobile

import app.solderex.host.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun infoRoundTripsThroughTheBridge() {
        val host = Host().launch()
        val info = host.call("SolderexNativeShell", "info")!!
        assertEquals("android", info.data!!.getString("platform"))
        assertEquals(1, info.data!!.getInt("bridgeVersion"))
    }
}
