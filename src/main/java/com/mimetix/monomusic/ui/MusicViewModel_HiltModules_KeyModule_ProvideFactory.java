package com.mimetix.monomusic.ui;

import dagger.internal.Factory;

/**
 * Shared stateless factory that returns the constant true for the MusicViewModel key entry.
 */
public final class MusicViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MusicViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MusicViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Created lazily on first create(); class initialization keeps this thread-safe.
   */
  private static final class InstanceHolder {
    static final MusicViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MusicViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
