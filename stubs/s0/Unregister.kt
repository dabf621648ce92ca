// Stand-in for the window-layout library's removal action (shortened s0 package).
package s0

/** Mode 1: removes [listener] from the tracker's backend. */
class a_2(val mode: Int, val tracker: s1.b_2, val listener: s1.i_2) : () -> Unit {
    override fun invoke() = (tracker.c as t1.a_2).a(listener)
}
