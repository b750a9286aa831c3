package ui.animation

import k8.o_2

/**
 * Either spec may stay null; only this class can assign them.
 */
class TransitionSpec protected constructor() : TransitionBase() {

    var floatSpec: o_2<Float, Float>? = null
        private set

    var intSpec: o_2<Int, Int>? = null
        private set
}
