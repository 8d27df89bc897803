/*
 * Drives the plugin through Host: each test issues PluginCalls, holds StandInTags to the shadow
 * adapter, and checks the result or rejection message, what the tag stored and that reader mode
 * ended.
 */
package org.daldabex.nfc

import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowNfcAdapter

private const val URL = "https://daldabex.org/spot/7"

class DaldaBexNfcPluginTest : Host() {
    /**
     * Returns the PluginCall after writeUrl so callers can read its result or error later, after a
     * tag is held.
     */
    private fun write(url: String = URL) = call(url).also(plugin::writeUrl)

    @Test
    fun isSupported() {
        val supported = call()
        plugin.isSupported(supported)
        assertEquals("""{"supported":true}""", supported.result.toString())
    }

    @Test
    fun writeUrl() {
        val tag = StandInTag()
        val written = write()
        hold(tag)
        assertEquals(URL, tag.message!!.records.single().toUri().toString())
        assertNotNull(written.result)
        assertFalse(nfc().isInReaderMode)
    }

    /**
     * Stops the write before any tag arrives; the fresh tag held afterwards must get nothing, and
     * the call must get the error.
     */
    private fun assertStopped(error: String, stop: () -> Unit) {
        val pending = write()
        stop()
        val tag = StandInTag()
        hold(tag)
        assertEquals(error, pending.error)
        assertNull(tag.message)
    }

    @Test
    fun cancel() {
        val cancel = call()
        assertStopped("Cancelled") { plugin.cancel(cancel) }
        assertNotNull(cancel.result)
    }

    @Test
    fun pause() = assertStopped("Write cancelled", plugin::handleOnPause)

    @Test
    fun rejectsRequest() {
        assertEquals("url is required", write(" ").error)
        // This write stays pending, so the next one is refused; the later cases still expect their
        // own errors while it waits.
        write()
        assertEquals("Another write is already in progress", write().error)
        plugin.activity = null
        assertEquals("No foreground activity", write().error)
        ShadowNfcAdapter.setNfcHardwareExists(false)
        assertEquals("This device has no NFC", write().error)
    }

    @Test
    fun rejectsTag() {
        // Capacity 4 is below the encoded URL message's byte length, so the tag's ndefWrite
        // returns -1.
        for ((tag, error) in listOf(
            StandInTag(ndef = false) to "This tag doesn't support NDEF",
            StandInTag(writable = false) to "This tag is read-only",
            StandInTag(capacity = 4) to "Write failed",
        )) {
            val written = write()
            hold(tag)
            assertEquals(error, written.error)
            assertNull(tag.message)
            assertFalse(nfc().isInReaderMode)
        }
    }
}
