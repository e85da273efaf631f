// Stand-in for Flutter's engine embedding (the host that loads the plugin): not Flutter's code.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

/**
 * A plain class that holds only the activity, unlike Flutter's ActivityPluginBinding, an interface
 * that also registers activity result and permission listeners.
 */
class ActivityPluginBinding(val activity: Activity)

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}
