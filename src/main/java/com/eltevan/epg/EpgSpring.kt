package com.eltevan.epg

import androidx.dynamicanimation.animation.FloatValueHolder
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce

/** Spring-driven value backing the row/timeline scroll and row-expansion animations. */
internal class EpgSpring(
    response: Float,
    dampingFraction: Float,
    minimumVisibleChange: Float? = null,
    private val onUpdate: () -> Unit,
    onSettle: (() -> Unit)? = null,
) {
    /** Response is the period in ms: stiffness = (2π / response in seconds)². */
    private val responseStiffness = (2.0 * Math.PI / (response / 1000.0)).let { it * it }.toFloat()
    private val holder = FloatValueHolder(0f)
    /**
     * Animates the holder rather than a view property; frames reach callers through visual and
     * onUpdate.
     */
    private val animation = SpringAnimation(holder).apply {
        spring = SpringForce(0f).apply { this.stiffness = responseStiffness; this.dampingRatio = dampingFraction }
        minimumVisibleChange?.let { this@apply.minimumVisibleChange = it }
        // The value is mirrored into visual on each frame. Its setter writes the same value back
        // to the holder.
        addUpdateListener { _, value, _ -> visual = value; onUpdate() }
        if (onSettle != null) addEndListener { _, _, _, _ -> onSettle() }
    }

    /**
     * Writing visual moves the holder, so the next animateTo starts from here.
     */
    var visual: Float = 0f
        set(value) { holder.value = value; field = value }

    /** Live re-tune of stiffness and damping, also while the spring is running. */
    fun tune(stiffness: Float, dampingRatio: Float) {
        animation.spring.stiffness = stiffness
        animation.spring.dampingRatio = dampingRatio
    }

    /**
     * Starts the spring if idle, otherwise retargets it without restarting.
     */
    fun animateTo(target: Float) = animation.animateToFinalPosition(target)
    fun cancel() = animation.cancel()
    /**
     * Cancelled first so a running animation cannot overwrite the snapped value.
     */
    fun snapTo(value: Float) { animation.cancel(); visual = value }
}
