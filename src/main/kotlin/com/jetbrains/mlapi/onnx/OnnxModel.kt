/*
 * Wraps a loaded KInference model so that a row of features is checked, turned into input tensors,
 * run through the model, and turned into a typed result. The suspending entry points validate
 * against the converter's required feature set before calling the shared pipeline. The blocking
 * overrides call that pipeline directly on the mlApiScope context. A shared closed flag makes
 * every prediction started after close fail, and subclasses only supply the output conversion.
 */
package com.jetbrains.mlapi.onnx

import com.jetbrains.mlapi.feature.Feature
import com.jetbrains.mlapi.feature.FeatureSet
import com.jetbrains.mlapi.feature.validateBatch
import com.jetbrains.mlapi.feature.validateRow
import com.jetbrains.mlapi.model.MLModelBase

import io.kinference.core.CoreBackend
import io.kinference.core.model.KIModel
import io.kinference.data.ONNXData

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.runBlocking

abstract class OnnxModel<out P>(
    private val model: KIModel,
    private val converter: MLApi2OnnxConverter,
) : MLModelBase<P>() {
    /**
     * Set by close and checked at the start of each prediction. It is atomic so that a close on
     * one thread is seen by predictions on other threads.
     */
    private val isClosed = AtomicBoolean(false)

    override val inputFeatures: FeatureSet
        get() = converter.requiredInput

    protected abstract suspend fun convertOutput(onnxData: Map<String, ONNXData<*, CoreBackend>>): P

    internal suspend fun predictAsync(features: Collection<Feature>): P {
        validateRow(inputFeatures, features)
        return doPredictAsync(features)
    }

    /**
     * The whole batch is validated before any row is predicted, so one bad row fails the call
     * before any model work is done.
     */
    internal suspend fun predictBatchAsync(featuresBatch: List<Collection<Feature>>): List<P> {
        validateBatch(inputFeatures, featuresBatch)
        return doPredictBatchAsync(featuresBatch)
    }

    private suspend fun doPredictAsync(features: Collection<Feature>): P {
        if (isClosed.get()) {
            throw IllegalStateException("The model is closed and cannot be used anymore. Please, reload the model")
        }

        val inputAsTensors = converter.convertInput(features)
        val modelOutput = model.predict(inputAsTensors)

        return convertOutput(modelOutput)
    }

    /**
     * Rows run one at a time, and results keep the input order. An empty batch gives an empty
     * list. If close lands mid-batch, the remaining rows throw.
     */
    private suspend fun doPredictBatchAsync(featuresBatch: List<Collection<Feature>>): List<P> {
        return featuresBatch.map { doPredictAsync(it) }
    }

    /**
     * runBlocking holds the calling thread until the suspending pipeline finishes on the
     * mlApiScope context.
     */
    protected override fun predictWithInputFeatures(features: Collection<Feature>): P = runBlocking(mlApiScope.coroutineContext) { doPredictAsync(features) }
    protected override fun predictBatchWithInputFeatures(featuresBatch: List<Collection<Feature>>): List<P> = runBlocking(mlApiScope.coroutineContext) { doPredictBatchAsync(featuresBatch) }

    /**
     * The flag is raised only after model.close returns, so if closing throws, the flag stays
     * false.
     */
    override fun close() {
        runBlocking(mlApiScope.coroutineContext) {
            model.close()
            isClosed.set(true)
        }
    }
}
