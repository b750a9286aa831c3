/*
 * Single shared TransitionBase instance that carries no values.
 */
package ui.animation

object NoTransition : TransitionBase()
