/*
 * Registers a loader under the name "onnx" that reads the input map and output name from the
 * component metadata. It then loads model.onnx from the component directory through
 * executeInMLApiScope with the given executor and wraps the result in OnnxModelBase.
 */
package com.jetbrains.mlapi.onnx

import com.jetbrains.mlapi.bundle.component.JvmBundleComponentLoader
import com.jetbrains.mlapi.model.pipeline.VFSNode

import io.kinference.core.KIEngine

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object OnnxModelComponentLoader : JvmBundleComponentLoader<OnnxModelBase>() {
    override val name: String = "onnx"

    override fun doLoad(executor: ExecutorService, metadata: JsonObject, componentDirectory: VFSNode.Directory): CompletableFuture<OnnxModelBase> {
        // Metadata is parsed before the executor block, so a missing key (null from the map hits
        // !!) or a non-primitive value throws from doLoad itself.
        val inputNameToType = metadata["input_names"]!!.jsonObject.mapValues { it.value.jsonPrimitive.content }
        val outputName = metadata["output_name"]!!.jsonPrimitive.content

        return executeInMLApiScope(executor) {
            val model = KIEngine.loadModel(componentDirectory.getFile("model.onnx").content, true)

            OnnxModelBase(model, inputNameToType, outputName)
        }
    }
}
