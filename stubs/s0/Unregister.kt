// Stand-in for the window-layout library's removal action (shortened s0 package).
package s0

/** Mode 1: removes [listener] from the tracker's backend. */
class RemoveListener(val mode: Int, val tracker: s1.LayoutTracker, val listener: s1.LayoutListener) : () -> Unit {
    override fun invoke() = tracker.backend.unregisterLayoutChangeCallback(listener)
}
