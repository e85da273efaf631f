// Stand-in for Tencent's ad SDK (an ad service, not rebuilt): not Tencent's code.
package com.qq.e.ads.rewardvideo

import android.content.Context
import com.qq.e.comm.managers.GDTAdSdk
import com.qq.e.comm.util.AdError

interface RewardVideoADListener {
    fun onADLoad()
    fun onVideoCached()
    fun onADShow()
    fun onADExpose()
    fun onReward(map: Map<String, Any>?)
    fun onADClick()
    fun onVideoComplete()
    fun onADClose()
    fun onError(adError: AdError)
}

class RewardVideoAD(
    private val context: Context?,
    private val posId: String,
    private val listener: RewardVideoADListener
) {
    fun loadAD() = GDTAdSdk.load { error -> if (error != null) listener.onError(error) else listener.onADLoad() }

    /** Shows the video, which is over at once: its reward follows its show. */
    fun showAD() {
        GDTAdSdk.show(context, posId, listener::onADClick, listener::onADClose)
        listener.onADShow()
        listener.onADExpose()
        listener.onVideoComplete()
        listener.onReward(emptyMap())
    }
}
