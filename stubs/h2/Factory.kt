// Stand-in for the bundled dependency-injection library's factory (shortened h2 package).
package h2

interface b_2 : r3.a_2
