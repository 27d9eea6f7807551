package com.jetbrains.mlapi.onnx

import com.jetbrains.mlapi.feature.Feature
import com.jetbrains.mlapi.feature.FeatureSet
import io.kinference.core.data.tensor.KITensor

/** Turns a row of features into the model's input tensors. */
interface MLApi2OnnxConverter {
    val requiredInput: FeatureSet

    fun convertInput(features: Collection<Feature>): List<KITensor>
}
