/*
 * Checks rows against inputFeatures in predict and predictBatch before the subclass hooks run, so
 * the hooks see only rows that hold every required feature; extra features pass through.
 */
package com.jetbrains.mlapi.model

import com.jetbrains.mlapi.feature.Feature
import com.jetbrains.mlapi.feature.validateBatch
import com.jetbrains.mlapi.feature.validateRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/** Checks rows against inputFeatures before they reach the subclass. */
abstract class MLModelBase<out P> : MLModel<P> {
  override fun predict(features: Collection<Feature>): P {
    validateRow(inputFeatures, features)
    return predictWithInputFeatures(features)
  }

  override fun predictBatch(featuresBatch: List<Collection<Feature>>): List<P> {
    // One row that lacks a feature rejects the whole batch before any prediction runs.
    validateBatch(inputFeatures, featuresBatch)
    return predictBatchWithInputFeatures(featuresBatch)
  }

  protected abstract fun predictWithInputFeatures(features: Collection<Feature>): P

  protected abstract fun predictBatchWithInputFeatures(featuresBatch: List<Collection<Feature>>): List<P>

  companion object {
    val mlApiScope = CoroutineScope(SupervisorJob())
  }
}
