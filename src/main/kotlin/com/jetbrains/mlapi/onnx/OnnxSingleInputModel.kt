/*
 * Gives an OnnxModel a converter that packs a row into one FLOAT [1, n] tensor, with position i
 * holding featuresOrder[i] whatever the row's order. For example, order x, y, z and row z=1, x=-2,
 * y=0.5 gives [-2, 0.5, 1].
 */
package com.jetbrains.mlapi.onnx

import com.jetbrains.mlapi.feature.Feature
import com.jetbrains.mlapi.feature.FeatureSet
import io.kinference.core.data.tensor.KITensor
import io.kinference.core.model.KIModel
import io.kinference.protobuf.message.TensorProto

/** An OnnxModel fed one FLOAT tensor [1, featuresOrder.size] named inputName, in featuresOrder. */
abstract class OnnxSingleInputModel<out P>(model: KIModel, inputName: String, featuresOrder: List<String>) :
    OnnxModel<P>(model, object : MLApi2OnnxConverter {
        override val requiredInput = FeatureSet(featuresOrder.toSet())

        /**
         * On duplicate names the last value wins, extra features are ignored, and getValue throws
         * NoSuchElementException for a missing name.
         */
        override fun convertInput(features: Collection<Feature>) = features.associate { it.name to it.value }.let { values ->
            listOf(KITensor(inputName, TensorProto.DataType.FLOAT, intArrayOf(1, featuresOrder.size), featuresOrder.map(values::getValue)))
        }
    })
