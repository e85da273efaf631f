/*
 * Connects a Flutter method channel to the Tencent GDT ad SDK, so Dart can initialize the SDK and
 * request interstitial or rewarded-video ads that are shown as soon as they load. A show request
 * checks the activity and the ad unit ID, stores the caller's Result, creates an SDK ad object
 * with a listener and starts the load. The listener later shows the ad, answers the stored Result
 * and sends lifecycle events back to Dart over the same channel. Both ad types share the
 * pendingResults map keyed by ad unit ID, while each type keeps its own instance map. The engine
 * must be attached and an activity bound before initialize or any show call can succeed.
 */
package app.belretor

import android.app.Activity
import android.content.Context
import android.util.Log
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener
import com.qq.e.ads.rewardvideo.RewardVideoAD
import com.qq.e.ads.rewardvideo.RewardVideoADListener
import com.qq.e.comm.managers.GDTAdSdk
import com.qq.e.comm.util.AdError
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** BelreTorPlugin */
class BelreTorPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    /**
     * TAG lives in the companion so the nested listener classes can log with it without a plugin
     * reference.
     */
    companion object {
        private const val TAG = "BelreTorPlugin"
    }
    /**
     * Set in onAttachedToEngine and used by both listeners to push ad events to Dart.
     */
    private lateinit var channel: MethodChannel
    /**
     * The application context from the engine binding; it becomes null after onDetachedFromEngine,
     * and initialize then fails with NO_ACTIVITY.
     */
    private var context: Context? = null
    /**
     * Set and cleared by the ActivityAware callbacks, so a show call made during a configuration
     * change gets NO_ACTIVITY.
     */
    private var activity: Activity? = null
    /**
     * Holds at most one interstitial per ad unit ID; it is replaced on each show call and
     * destroyed when the ad closes.
     */
    private val interstitialAds = mutableMapOf<String, UnifiedInterstitialAD>()
    /**
     * Rewarded-video objects per ad unit ID; an entry is removed on a new request, on close and on
     * dispose.
     */
    private val rewardAds = mutableMapOf<String, RewardVideoAD>()
    /**
     * Holds the unanswered Flutter Result for each ad unit. Listeners answer it when the SDK
     * reports load success or failure, then remove it. A second show call for the same unit
     * answers the stored Result with LOAD_ERROR and replaces it.
     */
    private val pendingResults = mutableMapOf<String, Result>()
    // Store ad unit parameters
    private val adParams = mutableMapOf<String, Map<String, Any>>()
    /**
     * Dart must use this exact channel name for its calls to reach onMethodCall.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.hdx.yyjsq/tencent_ad")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }
    /**
     * Every branch answers result synchronously, except the two show branches, which answer it
     * later from a listener unless setup throws first.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "initialize" -> {
                // Both fields are required; a missing context is also reported as NO_ACTIVITY.
                if (activity == null || context == null) {
                    result.error("NO_ACTIVITY", "Activity is null", null)
                    return
                }
                try {
                    // A missing appId becomes an empty string and is passed to the SDK as it is.
                    val appId = call.argument<String>("appId") ?: ""
                    // debug 参数被读取但未使用
                    val debug = call.argument<Boolean>("debug") ?: false
                    // Any exception thrown during init is caught below and returned to Dart as
                    // INIT_ERROR.
                    GDTAdSdk.init(context, appId)
                    Log.d(TAG, "腾讯广告SDK初始化成功，AppID：$appId")
                    result.success(true)
                } catch (e: Exception) {
                    Log.e(TAG, "腾讯广告SDK初始化失败：${e.message}")
                    result.error("INIT_ERROR", "初始化失败: ${e.message}", null)
                }
            }
            "showInterstitialAd" -> {
                // Despite the method name, this only starts a load; the ad is displayed in
                // onADReceive.
                loadInterstitialAd(call, result)
            }
            "showRewardAd" -> {
                // Starts a load only; the ad is displayed in onADLoad.
                loadRewardAd(call, result)
            }
            "isInterstitialAdReady" -> {
                // 广告位不预加载，始终返回未准备好
                result.success(false)
            }
            "isRewardAdReady" -> {
                // 广告位不预加载，始终返回未准备好
                result.success(false)
            }
            "dispose" -> {
                disposeAds(result)
            }
            "preloadInterstitialAd" -> {
                // 广告位不预加载
                result.success(false)
            }
            "preloadRewardAd" -> {
                // 广告位不预加载
                result.success(false)
            }
            else -> {
                // Flutter reports notImplemented to Dart as a MissingPluginException.
                result.notImplemented()
            }
        }
    }

    /**
     * 加载插屏广告
     */
    private fun loadInterstitialAd(call: MethodCall, result: Result) {
        // Checked first because the SDK constructor below needs an activity.
        if (activity == null) {
            result.error("NO_ACTIVITY", "Activity is null", null)
            return
        }
        // A missing adUnitId and an empty one both end in INVALID_ADUNIT.
        val adUnitId = call.argument<String>("adUnitId") ?: ""
        if (adUnitId.isEmpty()) {
            result.error("INVALID_ADUNIT", "广告位ID为空", null)
            return
        }
        try {
            // 销毁旧的广告实例
            interstitialAds[adUnitId]?.destroy()
            // The earlier interstitial for this unit is destroyed and dropped before a new one is
            // made, so only one exists per ID.
            interstitialAds.remove(adUnitId)
            // 存储结果回调
            pendingResults.put(adUnitId, result)?.error("LOAD_ERROR", "广告加载被新的请求取代", null)
            // 存储广告单元参数
            adParams[adUnitId] = mapOf("adUnitId" to adUnitId)
            // 创建广告实例
            val ad = UnifiedInterstitialAD(activity, adUnitId, InterstitialAdListener(adUnitId, this))
            // Stored before loadAD so that onADReceive can find the ad by its ID; if the ad is
            // missing from the map, the caller gets AD_NOT_AVAILABLE.
            interstitialAds[adUnitId] = ad
            // 加载并展示广告
            Log.d(TAG, "开始加载插屏广告: $adUnitId")
            // Returns at once; the Result stays pending until onADReceive, onNoAD or onRenderFail
            // answers it.
            ad.loadAD()
        } catch (e: Exception) {
            Log.e(TAG, "加载插屏广告失败: ${e.message}")
            // Setup exceptions are answered directly to the caller.
            result.error("LOAD_ERROR", "加载插屏广告失败: ${e.message}", null)
        }
    }

    /**
     * 加载激励视频广告
     */
    private fun loadRewardAd(call: MethodCall, result: Result) {
        // Checked first because RewardVideoAD needs the activity.
        if (activity == null) {
            result.error("NO_ACTIVITY", "Activity is null", null)
            return
        }
        // A missing adUnitId and an empty one both give INVALID_ADUNIT.
        val adUnitId = call.argument<String>("adUnitId") ?: ""
        if (adUnitId.isEmpty()) {
            result.error("INVALID_ADUNIT", "广告位ID为空", null)
            return
        }
        try {
            // 移除旧的广告实例
            rewardAds.remove(adUnitId)
            // 存储结果回调
            pendingResults.put(adUnitId, result)?.error("LOAD_ERROR", "广告加载被新的请求取代", null)
            // 存储广告单元参数
            adParams[adUnitId] = mapOf("adUnitId" to adUnitId)
            // 创建广告实例
            val ad = RewardVideoAD(activity, adUnitId, RewardAdListener(adUnitId, this))
            // Must be in the map before loadAD so that onADLoad can look it up and show it.
            rewardAds[adUnitId] = ad
            // 直接加载并展示广告
            Log.d(TAG, "开始加载激励视频广告: $adUnitId")
            // The pending Result is answered later by onADLoad or onError.
            ad.loadAD()
        } catch (e: Exception) {
            Log.e(TAG, "加载激励视频广告失败: ${e.message}")
            result.error("LOAD_ERROR", "加载激励视频广告失败: ${e.message}", null)
        }
    }
    /**
     * 释放所有广告资源
     */
    private fun disposeAds(result: Result) {
        // Clears every map; Results still waiting on a load are answered with LOAD_ERROR first.
        try {
            // 释放插屏广告
            interstitialAds.values.forEach { ad ->
                ad.destroy()
            }
            // After the loop, no destroyed interstitial can still be found by a listener lookup.
            interstitialAds.clear()
            // 释放激励视频广告
            rewardAds.clear()
            // 清理其他资源
            pendingResults.values.forEach { it.error("LOAD_ERROR", "广告资源已释放", null) }
            // Cleared only after each waiting caller has been given LOAD_ERROR, so no Dart future
            // is left unanswered.
            pendingResults.clear()
            adParams.clear()
            // The dispose call itself succeeds even when there was nothing to release.
            result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "释放广告资源失败: ${e.message}")
            result.error("DISPOSE_ERROR", "释放资源失败: ${e.message}", null)
        }
    }
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Stops call dispatch only; the ad maps and any live ads are left as they are.
        channel.setMethodCallHandler(null)
        context = null
    }
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // From here on, show calls can build SDK ad objects.
        activity = binding.activity
    }
    override fun onDetachedFromActivityForConfigChanges() {
        // Show calls return NO_ACTIVITY until onReattachedToActivityForConfigChanges runs.
        activity = null
    }
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // Restores the activity after a configuration change.
        activity = binding.activity
    }
    override fun onDetachedFromActivity() {
        // Loads already in progress keep running; only new requests are refused.
        activity = null
    }
    /**
     * 插屏广告监听器
     */
    private class InterstitialAdListener(
        private val adUnitId: String,
        private val plugin: BelreTorPlugin
    ) : UnifiedInterstitialADListener {
        /**
         * When the load succeeds, the ad is shown and then the pending call resolves true; the
         * entry is removed in both branches, so the Result is answered once.
         */
        override fun onADReceive() {
            Log.d(TAG, "插屏广告加载成功，立即显示: $adUnitId")
            // Dart receives the loaded event before the show call's Result is answered.
            plugin.channel.invokeMethod("onInterstitialAdLoaded", mapOf("adUnitId" to adUnitId))
            val ad = plugin.interstitialAds[adUnitId]
            if (ad != null) {
                ad.show()
                plugin.pendingResults[adUnitId]?.success(true)
            } else {
                Log.e(TAG, "插屏广告实例为空，无法展示: $adUnitId")
                plugin.pendingResults[adUnitId]?.error("AD_NOT_AVAILABLE", "广告实例为空", null)
            }
            plugin.pendingResults.remove(adUnitId)
        }
        override fun onADExposure() {
            Log.d(TAG, "插屏广告曝光: $adUnitId")
            // Exposure is reported to Dart as the show event.
            plugin.channel.invokeMethod("onInterstitialAdShow", mapOf("adUnitId" to adUnitId))
        }
        override fun onADClicked() {
            Log.d(TAG, "插屏广告点击: $adUnitId")
            plugin.channel.invokeMethod("onInterstitialAdClicked", mapOf("adUnitId" to adUnitId))
        }
        override fun onADClosed() {
            Log.d(TAG, "插屏广告关闭: $adUnitId")
            plugin.channel.invokeMethod("onInterstitialAdClosed", mapOf("adUnitId" to adUnitId))
            // Because the ad is destroyed and removed on close, the next show call always builds a
            // new instance.
            plugin.interstitialAds[adUnitId]?.destroy()
            plugin.interstitialAds.remove(adUnitId)
        }
        override fun onNoAD(adError: AdError) {
            // On load failure, Dart gets both an error event with the SDK code and message and a
            // failed show call.
            Log.e(TAG, "插屏广告加载失败: ${adError.errorCode}, ${adError.errorMsg}")
            plugin.channel.invokeMethod("onInterstitialAdError", mapOf(
                    "adUnitId" to adUnitId,
                    "code" to adError.errorCode,
                    "message" to adError.errorMsg
            ))
            plugin.pendingResults[adUnitId]?.error("LOAD_ERROR", "广告加载失败: ${adError.errorMsg}", null)
            // Removing the entry keeps a later callback from answering the same Result again.
            plugin.pendingResults.remove(adUnitId)
        }
        override fun onADOpened() {
            Log.d(TAG, "插屏广告打开: $adUnitId")
        }
        override fun onADLeftApplication() {
            Log.d(TAG, "插屏广告离开应用: $adUnitId")
        }
        override fun onVideoCached() {
            Log.d(TAG, "插屏广告视频缓存成功: $adUnitId")
        }
        override fun onRenderSuccess() {
            Log.d(TAG, "插屏广告渲染成功: $adUnitId")
        }
        override fun onRenderFail() {
            Log.e(TAG, "插屏广告渲染失败: $adUnitId")
            // Fails the pending call with RENDER_ERROR only if one is still waiting for this unit.
            plugin.pendingResults[adUnitId]?.error("RENDER_ERROR", "广告渲染失败", null)
            plugin.pendingResults.remove(adUnitId)
        }
    }
    /**
     * 激励视频广告监听器
     */
    private class RewardAdListener(
        private val adUnitId: String,
        private val plugin: BelreTorPlugin
    ) : RewardVideoADListener {
        /**
         * Works like onADReceive: the ad is shown, then the pending call resolves true, and the
         * entry is removed in both branches.
         */
        override fun onADLoad() {
            Log.d(TAG, "激励视频广告加载成功，立即显示: $adUnitId")
            plugin.channel.invokeMethod("onRewardAdLoaded", mapOf("adUnitId" to adUnitId))
            val ad = plugin.rewardAds[adUnitId]
            if (ad != null) {
                ad.showAD()
                plugin.pendingResults[adUnitId]?.success(true)
            } else {
                Log.e(TAG, "激励视频广告实例为空，无法展示: $adUnitId")
                plugin.pendingResults[adUnitId]?.error("AD_NOT_AVAILABLE", "广告实例为空", null)
            }
            plugin.pendingResults.remove(adUnitId)
        }
        override fun onVideoCached() {
            Log.d(TAG, "激励视频缓存成功: $adUnitId")
        }
        override fun onADShow() {
            Log.d(TAG, "激励视频广告展示: $adUnitId")
            // Dart's show event comes from onADShow, not from onADExpose.
            plugin.channel.invokeMethod("onRewardAdShow", mapOf("adUnitId" to adUnitId))
        }
        override fun onADExpose() {
            Log.d(TAG, "激励视频广告曝光: $adUnitId")
        }
        /**
         * The SDK's map argument is ignored; Dart always receives rewardAmount 1 and a fixed
         * rewardType string.
         */
        override fun onReward(map: Map<String, Any>?) {
            Log.d(TAG, "激励视频广告奖励发放: $adUnitId")
            plugin.channel.invokeMethod("onRewardAdReward", mapOf(
                    "adUnitId" to adUnitId,
                    "rewardAmount" to 1,
                    "rewardType" to "金币"
            ))
        }
        override fun onADClick() {
            Log.d(TAG, "激励视频广告点击: $adUnitId")
            plugin.channel.invokeMethod("onRewardAdClicked", mapOf("adUnitId" to adUnitId))
        }
        override fun onVideoComplete() {
            Log.d(TAG, "激励视频播放完成: $adUnitId")
        }
        override fun onADClose() {
            Log.d(TAG, "激励视频广告关闭: $adUnitId")
            plugin.channel.invokeMethod("onRewardAdClosed", mapOf("adUnitId" to adUnitId))
            // The instance is only dropped from the map here, so the next show call creates a new
            // one.
            plugin.rewardAds.remove(adUnitId)
        }
        override fun onError(adError: AdError) {
            Log.e(TAG, "激励视频广告错误: ${adError.errorCode}, ${adError.errorMsg}")
            // Errors are sent to Dart as an event and also fail the pending show call, if one is
            // waiting.
            plugin.channel.invokeMethod("onRewardAdError", mapOf(
                    "adUnitId" to adUnitId,
                    "code" to adError.errorCode,
                    "message" to adError.errorMsg
            ))
            plugin.pendingResults[adUnitId]?.error("LOAD_ERROR", "广告加载失败: ${adError.errorMsg}", null)
            plugin.pendingResults.remove(adUnitId)
        }
    }
}
