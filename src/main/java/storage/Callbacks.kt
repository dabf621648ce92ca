/*
 * Reports an operation's outcome: its value on success, or the exception.
 */
package storage

interface Callbacks {
    fun onSuccess(v: Any?)

    fun onFailure(e: Exception)
}
