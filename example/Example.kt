// The start: does the Capacitor host's part under Robolectric, the Android host here, and holds the
// stand-in tag to the reader. Run: mvn test -Dtest=Example -Durl=https://daldabex.org/spot/7
package org.daldabex.nfc

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.getcapacitor.PluginCall
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Field initializers run before init, so the activity exists when NFC is enabled and handed to the
 * plugin.
 */
@RunWith(RobolectricTestRunner::class)
open class Host {
    val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    val plugin = DaldaBexNfcPlugin()

    init {
        // NfcAdapter.getDefaultAdapter returns null when the package manager lacks FEATURE_NFC, so
        // this must come before any nfc() call.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        plugin.context = activity
        plugin.activity = activity
    }

    fun nfc() = shadowOf(NfcAdapter.getDefaultAdapter(activity))

    /**
     * With a null url, JSONObject.put removes the key, so the call carries no url at all.
     */
    fun call(url: String? = null) = PluginCall(JSONObject().put("url", url))

    fun hold(tag: StandInTag) {
        // Dispatch runs on its own thread and is joined, then the main looper is idled so tasks
        // queued there finish before hold returns.
        Thread { nfc().dispatchTagDiscovered(tag.tag) }.apply { start() }.join()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

class Example : Host() {
    @Test
    fun run() {
        println("isSupported: ${call().also(plugin::isSupported).result}")
        val write = call(System.getProperty("url")).also(plugin::writeUrl)
        val tag = StandInTag()
        hold(tag)
        println("writeUrl: ${write.error ?: "resolved"}")
        println("the tag holds: ${tag.message?.records?.get(0)?.toUri()}")
    }
}
