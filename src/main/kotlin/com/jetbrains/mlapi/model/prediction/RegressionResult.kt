package com.jetbrains.mlapi.model.prediction

import kotlin.math.exp

/** A regression logit and its probability. */
data class RegressionResult(val logit: Double, val probability: Double) {
  companion object {
    fun fromLogit(logit: Double) = RegressionResult(logit, 1.0 / (1.0 + exp(-logit)))
  }
}
