/*
 * Writes one URI record to an NFC tag through Android reader mode and reports the result to a
 * Capacitor call. writeUrl checks its input, stores the call and URL, then turns on reader mode on
 * the UI thread. The tag callback onTag connects, writes, and then resolves or rejects. Only one
 * write waits at a time, held in pendingCall and pendingUrl; cancel, pause, success and failure
 * each clear both fields and turn reader mode off.
 */
package org.daldabex.nfc

import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef

import androidx.appcompat.app.AppCompatActivity

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Capacitor plugin that writes a spot URL to an NFC tag via NFC reader mode.
 */
@CapacitorPlugin(name = "DaldaBexNfc")
class DaldaBexNfcPlugin : Plugin() {
    /**
     * Non-null only while a write waits for a tag, and serves as the busy flag that writeUrl
     * checks.
     */
    private var pendingCall: PluginCall? = null
    private var pendingUrl: String? = null

    @PluginMethod
    fun isSupported(call: PluginCall) {
        val adapter = NfcAdapter.getDefaultAdapter(context)
        val result = JSObject()
        result.put("supported", adapter != null)
        call.resolve(result)
    }

    @PluginMethod
    fun writeUrl(call: PluginCall) {
        val url = call.getString("url")
        if (url.isNullOrBlank()) {
            call.reject("url is required")
            return
        }

        val adapter = NfcAdapter.getDefaultAdapter(context)
        if (adapter == null) {
            call.reject("This device has no NFC")
            return
        }

        val act = activity
        if (act == null) {
            call.reject("No foreground activity")
            return
        }

        // A second caller is rejected rather than queued, so it cannot replace the first call's
        // URL.
        if (pendingCall != null) {
            call.reject("Another write is already in progress")
            return
        }

        pendingCall = call
        pendingUrl = url

        act.runOnUiThread {
            val flags =
                NfcAdapter.FLAG_READER_NFC_A or
                    NfcAdapter.FLAG_READER_NFC_B or
                    NfcAdapter.FLAG_READER_NFC_F or
                    NfcAdapter.FLAG_READER_NFC_V or
                    NfcAdapter.FLAG_READER_NFC_BARCODE
            // The tag callback may arrive off the UI thread, so onTag posts its outcome back to
            // the UI thread.
            adapter.enableReaderMode(act, { tag -> onTag(tag) }, flags, null)
        }
    }

    @PluginMethod
    fun cancel(call: PluginCall) {
        val pending = pendingCall
        pendingCall = null
        pendingUrl = null
        finishReader()
        // The waiting write is rejected before the cancel call itself resolves.
        pending?.reject("Cancelled")
        call.resolve()
    }

    private fun onTag(tag: Tag) {
        // Returns quietly if cancel or pause cleared the state after reader mode was turned on.
        val url = pendingUrl ?: return
        val call = pendingCall ?: return

        val ndef = Ndef.get(tag)
        if (ndef == null) {
            rejectAndReset(call, "This tag doesn't support NDEF")
            return
        }

        try {
            ndef.connect()
            if (!ndef.isWritable) {
                rejectAndReset(call, "This tag is read-only")
                return
            }

            // The tag's contents are replaced by a message holding just this one URI record.
            val uriRecord = NdefRecord.createUri(Uri.parse(url))
            val message = NdefMessage(arrayOf(uriRecord))
            ndef.writeNdefMessage(message)

            activity?.runOnUiThread {
                // If cancel or pause already cleared or replaced the call, this late result is
                // dropped so no call is settled twice.
                if (pendingCall !== call) return@runOnUiThread
                finishReader()
                pendingCall = null
                pendingUrl = null
                call.resolve()
            }
        } catch (e: Exception) {
            // Any error while connecting or writing, such as the tag leaving the field, rejects
            // with the exception's message.
            rejectAndReset(call, e.message ?: "Write failed")
        } finally {
            try {
                ndef.close()
            } catch (e: Exception) {
                // Ignore close errors.
            }
        }
    }

    /**
     * Settles on the UI thread with the same identity check as the success path.
     */
    private fun rejectAndReset(call: PluginCall, message: String) {
        activity?.runOnUiThread {
            if (pendingCall !== call) return@runOnUiThread
            finishReader()
            pendingCall = null
            pendingUrl = null
            call.reject(message)
        }
    }

    private fun finishReader() {
        // With no activity there is nothing to turn reader mode off for, so the call does nothing.
        val act = activity ?: return
        try {
            NfcAdapter.getDefaultAdapter(context)?.disableReaderMode(act)
        } catch (e: Exception) {
            // Ignore reader cleanup errors.
        }
    }

    /**
     * Reader mode needs a resumed activity, so going to the background ends any waiting write.
     */
    override fun handleOnPause() {
        super.handleOnPause()
        val call = pendingCall
        if (call != null) {
            pendingCall = null
            pendingUrl = null
            finishReader()
            call.reject("Write cancelled")
        }
    }
}
