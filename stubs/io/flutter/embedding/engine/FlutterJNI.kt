// Stand-in for the Flutter engine's native bridge (the host): only its log call.
package io.flutter.embedding.engine

import android.util.Log

class FlutterJNI {
    companion object {
        /** Writes [message] to the Android log. */
        fun a(message: String) {
            Log.i("FlutterJNI", message)
        }
    }
}
