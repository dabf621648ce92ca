// Stand-in for the bundled collection library (shortened o package): its maps.
package o

class ArrayMap(capacity: Int) : HashMap<Any?, Any?>(capacity)

class LongMap : HashMap<Long, Any?>()
