/*
 * Turns each feature named in inputNameToType into its own [1, 1] tensor holding that feature's
 * value. Features absent from the map are dropped, and the input order is kept.
 */
package com.jetbrains.mlapi.onnx

import com.jetbrains.mlapi.feature.Feature
import com.jetbrains.mlapi.feature.FeatureSet
import io.kinference.core.data.tensor.KITensor
import io.kinference.protobuf.message.TensorProto

/** One [1, 1] input tensor per named feature, of the type its type string names. */
class MLApi2OnnxConverterBase(private val inputNameToType: Map<String, String>) : MLApi2OnnxConverter {
    override val requiredInput = FeatureSet(inputNameToType.keys)

    override fun convertInput(features: Collection<Feature>) = features.filter { it.name in inputNameToType }.map {
        // "float" upper-cases to FLOAT, and a type string that matches no DataType name makes
        // valueOf throw IllegalArgumentException.
        val type = TensorProto.DataType.valueOf(inputNameToType.getValue(it.name).uppercase())
        KITensor(it.name, type, intArrayOf(1, 1), listOf(it.value))
    }
}
