// Stand-in for the ONNX engine's tensor: values kept flat in row-major order.
package io.kinference.core.data.tensor

import io.kinference.core.CoreBackend
import io.kinference.data.ONNXData
import io.kinference.protobuf.message.TensorProto

class KITensor(val name: String, type: TensorProto.DataType, val shape: IntArray, val values: List<Any>) : ONNXData<List<Any>, CoreBackend> {
    val info = Info(type)
    val data = Data()

    class Info(val type: TensorProto.DataType)

    inner class Data {
        operator fun get(index: IntArray): Any = values[index.foldIndexed(0) { i, flat, at -> flat * shape[i] + at }]
    }
}
