/*
 * Tests the onnx loading path and models end to end against model files in the test resources. A
 * linear model is loaded lazily through byName and the onnx loader, and a catboost model is built
 * directly from its bytes.
 */
package com.jetbrains.mlapi.onnx

import com.jetbrains.mlapi.bundle.component.JvmBundleComponentLoader
import com.jetbrains.mlapi.feature.Feature
import com.jetbrains.mlapi.model.pipeline.VFSNode
import com.jetbrains.mlapi.model.prediction.RegressionResult
import com.jetbrains.mlapi.onnx.catboost.OnnxCatBoostRegressionModel
import io.kinference.core.KIEngine
import io.kinference.core.data.tensor.KITensor
import java.nio.file.Path
import java.util.concurrent.Executors
import kotlin.math.exp
import kotlin.test.*
import kotlinx.serialization.json.*

// linear: y = 2a + b, all [1, 1]. catboost: "predictions" [N] = f0 + 2 f1 + 3 f2 of "features" [N, 3].
class OnnxModelsTest {
    private val executor = Executors.newSingleThreadExecutor()
    private val metadata = Json.parseToJsonElement("""{"input_names": {"a": "float", "b": "float"}, "output_name": "y"}""").jsonObject
    private val folder = VFSNode.Directory(Path.of(javaClass.getResource("/linear")!!.toURI()))
    // Goes through ServiceLoader, so this fails unless OnnxModelComponentsProvider is registered;
    // get() blocks until the load finishes on executor.
    private val model by lazy { JvmBundleComponentLoader.byName("onnx").doLoad(executor, metadata, folder).get() }

    private fun row(a: Float, b: Float) = listOf(Feature("a", a), Feature("b", b))

    @Test
    fun `onnx lookup loads a model that predicts from its inputs`() {
        // The extra feature c is ignored. With y = 2a + b, a=3 and b=1 give 7, read at [0, 0] of
        // the [1, 1] output.
        assertEquals(7f, (model.predict(row(3f, 1f) + Feature("c", 9f)) as KITensor).data[intArrayOf(0, 0)])
    }

    @Test
    fun `unknown loader, bad metadata and a missing model fail`() {
        assertContains(assertFailsWith<IllegalStateException> { JvmBundleComponentLoader.byName("nope") }.message!!, "nope")
        // Without output_name, doLoad throws at once rather than returning a failed future.
        assertFails { OnnxModelComponentLoader.doLoad(executor, JsonObject(metadata - "output_name"), folder) }
        // The resources root holds no model.onnx.
        val future = OnnxModelComponentLoader.doLoad(executor, metadata, VFSNode.Directory(folder.path.parent))
        // Here doLoad itself returns, and the failure shows only when get() reads the future.
        assertFails { future.get() }
    }

    @Test
    fun `a row or batch lacking a feature is refused`() {
        val row = listOf(Feature("a", 1f))
        // The message names the missing feature b.
        assertContains(assertFailsWith<IllegalArgumentException> { model.predict(row) }.message!!, "b")
        // The valid first row does not save a batch whose second row lacks b.
        assertFailsWith<IllegalArgumentException> { model.predictBatch(listOf(row(1f, 1f), row)) }
    }

    @Test
    fun `batch predictions and their data frame keep the rows' order`() {
        val predictions = model.predictBatch(listOf(row(3f, 1f), row(1f, 3f)))
        // Rows (3, 1) and (1, 3) give 7 and 5, and each becomes one [value] entry under the output
        // name y, in batch order.
        assertEquals(Json.parseToJsonElement("""{"y": [[7.0], [5.0]]}"""), model.buildPredictionsDataFrame(predictions))
    }

    @Test
    fun `a closed model refuses to predict`() {
        // After close, predict must throw IllegalStateException.
        model.close()
        assertFailsWith<IllegalStateException> { model.predict(row(1f, 1f)) }
    }

    @Test
    fun `catboost gives the logit and its sigmoid from the features in order`() {
        val bytes = javaClass.getResource("/catboost.onnx")!!.readBytes()
        // The model reads features in the order x, y, z, while the row below lists them out of
        // order.
        val catboost = OnnxCatBoostRegressionModel(KIEngine.loadModel(bytes, true), listOf("x", "y", "z"))
        val result = catboost.predict(listOf(Feature("z", 1.0), Feature("x", -2.0), Feature("y", 0.5)))
        // Taken as x=-2, y=0.5, z=1, the sum is -2 + 2*0.5 + 3*1 = 2, so the logit is 2 and the
        // probability is sigmoid(2), about 0.881.
        assertEquals(RegressionResult(2.0, 1 / (1 + exp(-2.0))), result)
        // Logits go under "logit" and probabilities under "proba", with one entry per result.
        val frame = """{"logit": [2.0, 2.0], "proba": [${result.probability}, ${result.probability}]}"""
        assertEquals(Json.parseToJsonElement(frame), catboost.buildPredictionsDataFrame(listOf(result, result)))
    }
}
