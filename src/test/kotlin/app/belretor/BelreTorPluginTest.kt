/*
 * Checks the plugin end to end through Host, which attaches it to the stub engine and usually an
 * activity, then feeds it call lines and compares the printed events and results in order. Most
 * tests first run initialize through started(), because the stub SDK answers every load with an
 * error while its app id is empty. Each run idles the main looper unless told not to, which is how
 * a test leaves a load pending while a second show arrives. Tap and close act on the latest stub
 * dialog, so they must follow a show.
 */
package app.belretor

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Attaches the plugin through the example host, as the engine does, and calls it as Dart does. */
@RunWith(RobolectricTestRunner::class)
class BelreTorPluginTest {
    private val init = """initialize {"appId": "app"}"""
    private val interstitial = """showInterstitialAd {"adUnitId": "i"}"""
    private val reward = """showRewardAd {"adUnitId": "r"}"""

    /**
     * A host that has already run initialize with appId "app"; the output of that call is
     * discarded.
     */
    private fun started() = Host().apply { run(init) }

    @Test
    fun initializeAnswersTrue() = assertEquals(listOf("initialize -> success true"), Host().run(init))

    @Test
    fun showInterstitialAdShowsItThenReportsTapAndClose() {
        val host = started()
        // The result comes last, after the load and show events that the looper idle delivers
        // within the same run.
        assertEquals(listOf(
            "event onInterstitialAdLoaded {adUnitId=i}",
            "event onInterstitialAdShow {adUnitId=i}",
            "showInterstitialAd -> success true"), host.run(interstitial))
        assertEquals(listOf("event onInterstitialAdClicked {adUnitId=i}"), host.run("tap"))
        assertEquals(listOf("event onInterstitialAdClosed {adUnitId=i}"), host.run("close"))
    }

    @Test
    fun showRewardAdShowsAndRewardsThenReportsTapAndClose() {
        val host = started()
        // The reward stub passes an empty map, yet the event carries rewardAmount=1 and
        // rewardType=金币, so those values come from the plugin and not from the SDK.
        assertEquals(listOf(
            "event onRewardAdLoaded {adUnitId=r}",
            "event onRewardAdShow {adUnitId=r}",
            "event onRewardAdReward {adUnitId=r, rewardAmount=1, rewardType=金币}",
            "showRewardAd -> success true"), host.run(reward))
        assertEquals(listOf("event onRewardAdClicked {adUnitId=r}"), host.run("tap"))
        assertEquals(listOf("event onRewardAdClosed {adUnitId=r}"), host.run("close"))
    }

    @Test
    fun aSecondShowForTheSameUnitWhileTheFirstLoadsAnswersTheFirst() {
        val host = started()
        // With idle=false, the first load stays posted but unanswered, so the next show for unit i
        // finds it still pending.
        host.run(interstitial, idle = false)
        // The replaced call's error is printed while the second call is handled, before the idle.
        // Only one loaded and show pair follows, so the replaced load reports nothing once its
        // answer runs.
        assertEquals(listOf(
            "showInterstitialAd -> error LOAD_ERROR 广告加载被新的请求取代",
            "event onInterstitialAdLoaded {adUnitId=i}",
            "event onInterstitialAdShow {adUnitId=i}",
            "showInterstitialAd -> success true"), host.run(interstitial))
        host.run(reward, idle = false)
        // The reward path answers a replaced call the same way; only the first line is checked.
        assertEquals("showRewardAd -> error LOAD_ERROR 广告加载被新的请求取代", host.run(reward).first())
    }

    @Test
    fun readinessAndPreloadQueriesAnswerFalse() {
        val host = started()
        for (method in listOf("isInterstitialAdReady", "isRewardAdReady", "preloadInterstitialAd", "preloadRewardAd"))
            // Each name runs with an empty argument map and gets a single false result with no
            // event.
            assertEquals(listOf("$method -> success false"), host.run(method))
    }

    @Test
    fun disposeAnswersTrueAndTakesTheShownAdOffTheScreen() {
        val host = started()
        host.run(interstitial)
        assertEquals(listOf("dispose -> success true"), host.run("dispose"))
        // ShadowDialog still returns the interstitial's dialog as the latest, but dispose has
        // taken it off the screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun unknownMethodIsNotImplemented() = assertEquals(listOf("x -> notImplemented"), started().run("x"))

    @Test
    fun callsThatNeedAnActivityFollowTheActivityCallbacks() {
        val host = Host(withActivity = false)
        // Keeps only the last printed line of each call without its method prefix, so a show that
        // succeeded compares as its final result alone.
        fun answers() = listOf(init, interstitial, reward).map { host.run(it).last().substringAfter("-> ") }
        val refused = List(3) { "error NO_ACTIVITY Activity is null" }
        assertEquals(refused, answers())
        host.plugin.onAttachedToActivity(ActivityPluginBinding(host.activity))
        // A config-change detach drops the activity until the plugin is reattached, so all three
        // calls are refused again.
        host.plugin.onDetachedFromActivityForConfigChanges()
        assertEquals(refused, answers())
        host.plugin.onReattachedToActivityForConfigChanges(ActivityPluginBinding(host.activity))
        // Answers() runs initialize first, so both shows load with an initialised SDK and succeed.
        assertEquals(List(3) { "success true" }, answers())
        host.plugin.onDetachedFromActivity()
        assertEquals(refused, answers())
    }

    @Test
    fun showsRefuseAnEmptyOrMissingAdUnitId() {
        val host = started()
        // An empty string and an absent key are both refused; the absent key reaches the plugin as
        // an empty argument map, and single() also proves that no event is sent.
        for (call in listOf("""showInterstitialAd {"adUnitId": ""}""", "showInterstitialAd", """showRewardAd {"adUnitId": ""}""", "showRewardAd"))
            assertTrue(host.run(call).single().contains(" -> error INVALID_ADUNIT "))
    }

    @Test
    fun failedLoadSendsTheErrorEventAndAnswersLoadError() {
        // An empty app id leaves the stub SDK uninitialised, so it posts error 4001 for every
        // load.
        val host = Host().apply { run("""initialize {"appId": ""}""") }
        assertEquals(listOf(
            "event onInterstitialAdError {adUnitId=i, code=4001, message=SDK not initialised}",
            "showInterstitialAd -> error LOAD_ERROR 广告加载失败: SDK not initialised"), host.run(interstitial))
        assertEquals(listOf(
            "event onRewardAdError {adUnitId=r, code=4001, message=SDK not initialised}",
            "showRewardAd -> error LOAD_ERROR 广告加载失败: SDK not initialised"), host.run(reward))
    }

    /**
     * A numeric appId makes initialize throw, which must come back as a single INIT_ERROR result
     * and not escape the call.
     */
    @Test
    fun initializeAnswersInitErrorWhenItThrows() =
        assertTrue(Host().run("""initialize {"appId": 5}""").single().startsWith("initialize -> error INIT_ERROR "))

    @Test
    fun detachingFromTheEngineDropsTheHandler() {
        val host = started()
        host.stop()
        // Host stores a cleared handler as a null entry, so after stop the lookup reads null.
        assertNull(host.handlers[CHANNEL])
    }
}
