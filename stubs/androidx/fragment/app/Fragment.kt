// Stand-in for bundled library helpers (shortened into androidx.fragment.app): the store actor's end action, an int holder.
package androidx.fragment.app

import q0.e0_2
import q0.o0_2

/** Sets the store's state to final. */
class q_2(val store: e0_2) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) = store.n.q(o0_2)
}

class d1_2(val value: Int)
