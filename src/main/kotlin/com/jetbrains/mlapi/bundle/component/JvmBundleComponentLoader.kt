/*
 * Maps a component name to a loader that builds a model from a component folder and its metadata.
 * Loaders are found at run time through ServiceLoader, and each load returns a CompletableFuture.
 */
package com.jetbrains.mlapi.bundle.component

import com.jetbrains.mlapi.model.MLModel
import com.jetbrains.mlapi.model.MLModelBase.Companion.mlApiScope
import com.jetbrains.mlapi.model.ModelComponentsProvider
import com.jetbrains.mlapi.model.pipeline.VFSNode
import java.util.ServiceLoader
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.future.future
import kotlinx.serialization.json.JsonObject

/** Loads one kind of model component from its folder. */
abstract class JvmBundleComponentLoader<out T : MLModel<Any>> {
  abstract val name: String

  abstract fun doLoad(executor: ExecutorService, metadata: JsonObject, componentDirectory: VFSNode.Directory): CompletableFuture<out T>

  /**
   * Runs the block in the shared mlApiScope on a dispatcher over executor. Its SupervisorJob keeps
   * one failed load from cancelling the others, and the failure completes the returned future
   * exceptionally.
   */
  protected fun <R> executeInMLApiScope(executor: ExecutorService, block: suspend () -> R) =
    mlApiScope.future(executor.asCoroutineDispatcher()) { block() }

  companion object {
    /**
     * Providers are reloaded on each call. With duplicate names the first in ServiceLoader order
     * wins, and no match throws IllegalStateException.
     */
    fun byName(name: String) =
      ServiceLoader.load(ModelComponentsProvider::class.java).flatMap { it.provideModelComponents() }.find { it.name == name }
        ?: error("No component loader named $name")
  }
}
