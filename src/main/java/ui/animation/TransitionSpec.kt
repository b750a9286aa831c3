/*
 * Holds an optional float pair and int pair, assignable only internally.
 */
package ui.animation

class TransitionSpec protected constructor() : TransitionBase() {

    var floatSpec: Pair<Float, Float>? = null
        private set

    var intSpec: Pair<Int, Int>? = null
        private set
}
