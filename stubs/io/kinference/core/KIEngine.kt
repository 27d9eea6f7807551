// Stand-in for the ONNX engine: opens ONNX Runtime sessions.
package io.kinference.core

import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession.SessionOptions
import ai.onnxruntime.OrtSession.SessionOptions.OptLevel
import io.kinference.core.model.KIModel

object CoreBackend

object KIEngine {
    /**
     * Runs models through ONNX Runtime, unlike KInference's own Kotlin engine.
     */
    fun loadModel(bytes: ByteArray, optimize: Boolean) = KIModel(OrtEnvironment.getEnvironment().createSession(bytes,
        SessionOptions().apply { setOptimizationLevel(if (optimize) OptLevel.ALL_OPT else OptLevel.NO_OPT) }))
}
