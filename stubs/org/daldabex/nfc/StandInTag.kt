// Stand-in NFC tag (a device): a Tag for Android's own Ndef, backed by an in-memory INfcTag.
package org.daldabex.nfc

import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.TagTechnology.NDEF
import android.nfc.tech.TagTechnology.NFC_A
import android.os.Bundle
import java.lang.reflect.Proxy

class StandInTag(ndef: Boolean = true, writable: Boolean = true, capacity: Int = 64) {
    var message: NdefMessage? = null

    /**
     * ndefWrite returns -1 for messages over capacity bytes, else stores them; other methods
     * answer true or 0.
     */
    private val service = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(INfcTag::class.java)) { _, method, args ->
        when (method.name) {
            "ndefWrite" -> (args[1] as NdefMessage).let { if (it.byteArrayLength > capacity) -1 else { message = it; 0 } }
            "isTagUpToDate", "isNdef" -> true
            else -> 0
        }
    } as INfcTag

    private val extras = Bundle().apply {
        putInt(Ndef.EXTRA_NDEF_CARDSTATE, if (writable) Ndef.NDEF_MODE_READ_WRITE else Ndef.NDEF_MODE_READ_ONLY)
    }

    val tag = Tag(byteArrayOf(1), intArrayOf(if (ndef) NDEF else NFC_A), arrayOf(extras), 1, 1L, service)
        .apply { setConnectedTechnology(NDEF) }
}
