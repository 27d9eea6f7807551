package com.jetbrains.mlapi.model

import com.jetbrains.mlapi.feature.Feature
import com.jetbrains.mlapi.feature.FeatureSet
import kotlinx.serialization.json.JsonElement

/** A loaded model that predicts a P from a row of features. */
interface MLModel<out P> : AutoCloseable {
  val inputFeatures: FeatureSet
  val predictedType: Class<out P>

  fun predict(features: Collection<Feature>): P

  fun predictBatch(featuresBatch: List<Collection<Feature>>): List<P>

  fun buildPredictionsDataFrame(predictions: Collection<@UnsafeVariance P>): JsonElement
}
