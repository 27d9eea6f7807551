// Stand-in for the ONNX engine: tensor element types.
package io.kinference.protobuf.message

object TensorProto {
    enum class DataType { FLOAT, DOUBLE, FLOAT16, INT64 }
}
