/*
 * Exposes a raw ONNX model whose prediction is one named output, using the generic converter built
 * from a map of input names to type strings.
 */
package com.jetbrains.mlapi.onnx

import io.kinference.core.CoreBackend
import io.kinference.core.data.tensor.KITensor
import io.kinference.core.model.KIModel
import io.kinference.data.ONNXData

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class OnnxModelBase(model: KIModel, inputNameToType: Map<String, String>, private val outputName: String) :
    OnnxModel<ONNXData<*, CoreBackend>>(model, MLApi2OnnxConverterBase(inputNameToType)) {
    @Suppress("UNCHECKED_CAST")
    override val predictedType: Class<out ONNXData<*, CoreBackend>>
        get() = ONNXData::class.java as Class<out ONNXData<*, CoreBackend>>

    override suspend fun convertOutput(onnxData: Map<String, ONNXData<*, CoreBackend>>): ONNXData<*, CoreBackend> {
        // getValue throws NoSuchElementException when the model output has no entry named
        // outputName.
        return onnxData.getValue(outputName)
    }

    /**
     * Builds one key, outputName, holding one array of numbers per prediction; two predictions
     * with values 0.1, 0.9 and 0.7, 0.3 give {outputName: [[0.1, 0.9], [0.7, 0.3]]}. The casts
     * throw if a prediction is not a KITensor or a value is not a Number.
     */
    override fun buildPredictionsDataFrame(predictions: Collection<ONNXData<*, CoreBackend>>): JsonElement {
        return buildJsonObject {
            put(outputName, JsonArray(predictions.map { p -> JsonArray((p as KITensor).values.map { JsonPrimitive(it as Number) }) }))
        }
    }
}
