package com.jetbrains.mlapi.model.pipeline

import java.nio.file.Files
import java.nio.file.Path

/** A node of a file tree on disk. */
sealed interface VFSNode {
  class Directory(val path: Path) : VFSNode {
    fun getFile(name: String) = File(path.resolve(name))
  }

  class File(val path: Path) : VFSNode {
    val content: ByteArray get() = Files.readAllBytes(path)
  }
}
