// Stand-in for the Flutter engine's method channel (the host): the result that answers the Dart caller.
package io.flutter.plugin.common

class MethodChannel {
    interface Result {
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    }
}
