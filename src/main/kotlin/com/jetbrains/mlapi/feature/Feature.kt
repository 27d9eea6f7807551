package com.jetbrains.mlapi.feature

/** A named feature value. */
data class Feature(val name: String, val value: Any)

/** The names of the features a model requires. */
data class FeatureSet(val names: Set<String>)

/** Throws IllegalArgumentException naming the required features the row lacks. */
fun validateRow(featureSet: FeatureSet, row: Collection<Feature>) {
  val missing = featureSet.names - row.map { it.name }.toSet()
  require(missing.isEmpty()) { "Missing features: $missing" }
}

fun validateBatch(featureSet: FeatureSet, rows: List<Collection<Feature>>) = rows.forEach { validateRow(featureSet, it) }
