/*
 * Sealed root type for NoTransition, TransitionSpec and TransitionValues.
 */
package ui.animation

sealed class TransitionBase
