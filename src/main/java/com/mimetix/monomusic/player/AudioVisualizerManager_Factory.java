/*
 * Supplies AudioVisualizerManager objects to Dagger through one shared factory whose get() builds
 * a new manager on every call.
 */
package com.mimetix.monomusic.player;

import dagger.internal.Factory;

public final class AudioVisualizerManager_Factory implements Factory<AudioVisualizerManager> {
  @Override
  public AudioVisualizerManager get() {
    return newInstance();
  }

  public static AudioVisualizerManager_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AudioVisualizerManager newInstance() {
    return new AudioVisualizerManager();
  }

  /**
   * The holder class creates the shared factory only when create() first reads INSTANCE.
   */
  private static final class InstanceHolder {
    static final AudioVisualizerManager_Factory INSTANCE = new AudioVisualizerManager_Factory();
  }
}
