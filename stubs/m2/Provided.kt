// Stand-in for a type that the bundled library's providers give (shortened m2 package).
package m2

interface g_2
