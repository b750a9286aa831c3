/*
 * Lists the animation choices: no animation, or a fade.
 */
package ui.animation

enum class AnimationType {
    NONE, 
    FADE 
}
