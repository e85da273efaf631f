// Stand-in for Tencent's ad SDK (an ad service, not rebuilt): not Tencent's code. No network:
// an initialised SDK loads every ad on the main thread's next turn, and a shown ad is a plain
// dialog showing its posId.
package com.qq.e.comm.managers

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.TextView
import com.qq.e.comm.util.AdError

object GDTAdSdk {
    private var appId = ""

    fun init(context: Context?, appId: String) {
        this.appId = appId
        if (appId.isEmpty()) Log.w("GDTAdSdk", "empty app id: SDK not initialised")
    }

    /** Answers a load later, as a network would: null when it succeeds, else the error. */
    internal fun load(answer: (AdError?) -> Unit) {
        val error = if (appId.isEmpty()) AdError(4001, "SDK not initialised") else null
        Handler(Looper.getMainLooper()).post { answer(error) }
    }

    /** Shows an ad as a dialog: a tap on it reports a click, the user cancelling it a close. */
    internal fun show(context: Context?, posId: String, onClick: () -> Unit, onClose: () -> Unit) =
        Dialog(context!!).apply {
            setContentView(TextView(context).apply { text = posId; setOnClickListener { onClick() } })
            setOnCancelListener { onClose() }
            show()
        }
}
