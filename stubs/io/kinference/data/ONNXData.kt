// Stand-in for the ONNX engine: a value a model takes or gives.
package io.kinference.data

interface ONNXData<T, B>
