package com.jetbrains.mlapi.model

import com.jetbrains.mlapi.bundle.component.JvmBundleComponentLoader

/**
 * Supplies the component loaders of a model.
 */
fun interface ModelComponentsProvider {

  /**
   * Returns the component loaders of the model.
   */
  fun provideModelComponents(): List<JvmBundleComponentLoader<MLModel<Any>>>

}
