package com.norletor.app.shared.platform

/** A cross-platform alternative for Java's synchronized block. */
class Synchronizer() {
  /**
   * Runs the given [block] and returns the resulting value. It waits until the synchronizer is
   * released by the current owner. Once acquired, a given [block] will be executed to guarantee
   * that no two blocks can run at the same time.
   *
   * It’s important to limit the usage of this function only when it’s critical. Consider very
   * carefully what work should or shouldn’t be put in it.
   */
  fun <T> runSynchronized(block: () -> T) = synchronized(this, block)
}
