/*
 * Wraps a CatBoost ONNX model whose single input is named "features" and turns its "predictions"
 * output into a RegressionResult through RegressionResult.fromLogit. convertOutput and
 * buildPredictionsDataFrame override hooks of OnnxSingleInputModel: one maps a single inference
 * output to a result, the other serializes many results as JSON.
 */
package com.jetbrains.mlapi.onnx.catboost

import com.jetbrains.mlapi.model.prediction.RegressionResult
import com.jetbrains.mlapi.onnx.OnnxSingleInputModel
import io.kinference.core.CoreBackend
import io.kinference.core.data.tensor.KITensor
import io.kinference.core.model.KIModel
import io.kinference.data.ONNXData
import io.kinference.protobuf.message.TensorProto
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class OnnxCatBoostRegressionModel(
    model: KIModel,
    featuresOrder: List<String>,
) : OnnxSingleInputModel<RegressionResult>(model, "features", featuresOrder) {

  override val predictedType: Class<out RegressionResult> = RegressionResult::class.java

  override suspend fun convertOutput(onnxData: Map<String, ONNXData<*, CoreBackend>>): RegressionResult {
    // If the map has no entry under this name, or the value is not a KITensor, this cast throws.
    val catboostOnnxData = onnxData[OUTPUT_NAME] as KITensor
    // Only the element at index 0 is read; any further elements of the output are ignored.
    val logitAny = catboostOnnxData.data[intArrayOf(0)]
    // The element type is taken from the tensor info; FLOAT16 values are read as Float.
    val logit = when (catboostOnnxData.info.type) {
      TensorProto.DataType.DOUBLE -> logitAny as Double
      TensorProto.DataType.FLOAT -> (logitAny as Float).toDouble()
      TensorProto.DataType.FLOAT16 -> (logitAny as Float).toDouble()
      else -> error("Unsupported type of tensor: ${catboostOnnxData.info.type.name}")
    }
    return RegressionResult.fromLogit(logit)
  }

  override fun buildPredictionsDataFrame(predictions: Collection<RegressionResult>): JsonElement {
    return buildJsonObject {
      // Both arrays follow the iteration order of predictions, so index i in "logit" and in
      // "proba" describes the same result.
      put("logit", JsonArray(predictions.map { JsonPrimitive(it.logit) }))
      put("proba", JsonArray(predictions.map { JsonPrimitive(it.probability) }))
    }
  }

  companion object {
    /**
     * This must match the output name in the model's graph, or the lookup in convertOutput finds
     * nothing.
     */
    private const val OUTPUT_NAME = "predictions"
  }
}
