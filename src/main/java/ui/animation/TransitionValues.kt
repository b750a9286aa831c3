/*
 * Holds an optional float and int, assignable only inside the class.
 */
package ui.animation

class TransitionValues protected constructor() : TransitionBase() {
    var floatValue: Float? = null
        private set

    var intValue: Int? = null
        private set
}
