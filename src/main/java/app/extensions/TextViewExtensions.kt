package app.extensions

import android.animation.ValueAnimator
import android.widget.TextView

/**
 * Fades the text colour from the current one to the given colour.
 */
fun TextView.setTextColorAnimated(color: Int) {
    val animator = ValueAnimator.ofArgb(currentTextColor, color)
    animator.addUpdateListener { setTextColor(it.animatedValue as Int) }
    animator.start()
}
