// Stand-in for the bundled dependency-injection library's provider (shortened r3 package).
package r3

interface a_2 {
    fun get(): Any?
}
