// Stand-in for bundled library helpers (shortened into androidx.fragment.app): the store actor's end action, an int holder.
package androidx.fragment.app

import q0.DataStore
import q0.Final

/** Sets the store's state to final. */
class EndStore(val store: DataStore) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) = store.cache.update(Final)
}

class d1_2(val value: Int)
