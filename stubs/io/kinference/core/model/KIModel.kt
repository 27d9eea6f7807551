// Stand-in for the ONNX engine: runs an ONNX Runtime session.
package io.kinference.core.model

import ai.onnxruntime.*
import io.kinference.core.CoreBackend
import io.kinference.core.data.tensor.KITensor
import io.kinference.data.ONNXData
import io.kinference.protobuf.message.TensorProto.DataType
import java.nio.*

class KIModel(private val session: OrtSession) {
    fun predict(input: List<KITensor>): Map<String, ONNXData<*, CoreBackend>> {
        val tensors = input.associate { it.name to toOrt(it) }
        try {
            return session.run(tensors).use { result -> result.associate { it.key to fromOrt(it.key, it.value as OnnxTensor) } }
        } finally {
            OnnxValue.close(tensors)
        }
    }

    fun close() = session.close()

    private fun toOrt(tensor: KITensor): OnnxTensor {
        val env = OrtEnvironment.getEnvironment()
        val shape = tensor.shape.map { it.toLong() }.toLongArray()
        val values = tensor.values.map { it as Number }
        // Every type but DOUBLE and INT64 is sent as float here, whereas KInference keeps each
        // tensor's own element type.
        return when (tensor.info.type) {
            DataType.DOUBLE -> OnnxTensor.createTensor(env, DoubleBuffer.wrap(values.map(Number::toDouble).toDoubleArray()), shape)
            DataType.INT64 -> OnnxTensor.createTensor(env, LongBuffer.wrap(values.map(Number::toLong).toLongArray()), shape)
            else -> OnnxTensor.createTensor(env, FloatBuffer.wrap(values.map(Number::toFloat).toFloatArray()), shape)
        }
    }

    // FLOAT16 comes back as Float.
    private fun fromOrt(name: String, tensor: OnnxTensor): KITensor {
        val type = DataType.valueOf(tensor.info.type.name)
        val values: List<Any> = when (type) {
            DataType.DOUBLE -> tensor.doubleBuffer.run { List(remaining(), ::get) }
            DataType.INT64 -> tensor.longBuffer.run { List(remaining(), ::get) }
            else -> tensor.floatBuffer.run { List(remaining(), ::get) }
        }
        return KITensor(name, type, tensor.info.shape.map { it.toInt() }.toIntArray(), values)
    }
}
