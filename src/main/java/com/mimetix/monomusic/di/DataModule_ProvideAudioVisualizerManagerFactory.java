package com.mimetix.monomusic.di;

import com.mimetix.monomusic.player.AudioVisualizerManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies the AudioVisualizerManager through DataModule's provides method rather than
 * constructing one here.
 */
public final class DataModule_ProvideAudioVisualizerManagerFactory implements Factory<AudioVisualizerManager> {
  @Override
  public AudioVisualizerManager get() {
    return provideAudioVisualizerManager();
  }

  public static DataModule_ProvideAudioVisualizerManagerFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AudioVisualizerManager provideAudioVisualizerManager() {
    // Throws if the provides method returns null, so callers never receive a null manager.
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.provideAudioVisualizerManager());
  }

  /**
   * The factory is stateless, so one shared instance is created on first create().
   */
  private static final class InstanceHolder {
    static final DataModule_ProvideAudioVisualizerManagerFactory INSTANCE = new DataModule_ProvideAudioVisualizerManagerFactory();
  }
}
