// Stand-in for the bundled collection library (shortened o package): its maps.
package o

class e_2(capacity: Int) : HashMap<Any?, Any?>(capacity)

class g_2 : HashMap<Long, Any?>()
