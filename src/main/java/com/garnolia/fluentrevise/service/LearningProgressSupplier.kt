/*
 * Supplies the progress value fixed at construction and never reflects later changes.
 */
package com.garnolia.fluentrevise.service

private class LearningProgressSupplier(
    private val progress: Float
) : () -> Float {
    override fun invoke(): Float = progress
}
