/*
 * A single callback, onRefresh, with no arguments or result.
 */
package listener

interface RefreshListener {
    fun onRefresh()
}
