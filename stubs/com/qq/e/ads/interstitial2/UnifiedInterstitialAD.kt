// Stand-in for Tencent's ad SDK (an ad service, not rebuilt): not Tencent's code.
package com.qq.e.ads.interstitial2

import android.app.Activity
import android.app.Dialog
import com.qq.e.comm.managers.GDTAdSdk
import com.qq.e.comm.util.AdError

interface UnifiedInterstitialADListener {
    fun onADReceive()
    fun onVideoCached()
    fun onNoAD(adError: AdError)
    fun onADOpened()
    fun onADExposure()
    fun onADClicked()
    fun onADLeftApplication()
    fun onADClosed()
    fun onRenderSuccess()
    fun onRenderFail()
}

class UnifiedInterstitialAD(
    private val activity: Activity?,
    private val posId: String,
    private val listener: UnifiedInterstitialADListener
) {
    private var dialog: Dialog? = null
    private var destroyed = false

    /** Loads the ad; once destroyed, it reports nothing. */
    fun loadAD() = GDTAdSdk.load { error ->
        if (destroyed) return@load
        if (error != null) listener.onNoAD(error) else listener.onADReceive()
    }

    /**
     * Unlike Tencent's SDK, which shows only a loaded ad, this stub shows even unloaded or after
     * destroy.
     */
    fun show() {
        dialog = GDTAdSdk.show(activity, posId, listener::onADClicked, listener::onADClosed)
        listener.onADOpened()
        listener.onADExposure()
    }

    fun destroy() {
        destroyed = true
        dialog?.dismiss()
    }
}
