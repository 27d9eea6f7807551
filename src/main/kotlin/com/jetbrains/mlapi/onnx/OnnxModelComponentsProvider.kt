package com.jetbrains.mlapi.onnx

import com.jetbrains.mlapi.model.ModelComponentsProvider

/** Supplies the "onnx" component loader to ServiceLoader. */
class OnnxModelComponentsProvider : ModelComponentsProvider {
    override fun provideModelComponents() = listOf(OnnxModelComponentLoader)
}
