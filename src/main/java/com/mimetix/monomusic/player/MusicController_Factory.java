/*
 * Builds MusicController objects for Dagger from two providers, one for a Context and one for an
 * AudioVisualizerManager. create() stores the providers once, and each get() asks both again and
 * passes the results to newInstance, which only calls the constructor.
 */
package com.mimetix.monomusic.player;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MusicController_Factory implements Factory<MusicController> {
  private final Provider<Context> contextProvider;

  private final Provider<AudioVisualizerManager> visualizerManagerProvider;

  private MusicController_Factory(Provider<Context> contextProvider,
      Provider<AudioVisualizerManager> visualizerManagerProvider) {
    this.contextProvider = contextProvider;
    this.visualizerManagerProvider = visualizerManagerProvider;
  }

  @Override
  public MusicController get() {
    // The factory keeps no controller, so two get() calls give two MusicController objects.
    return newInstance(contextProvider.get(), visualizerManagerProvider.get());
  }

  public static MusicController_Factory create(Provider<Context> contextProvider,
      Provider<AudioVisualizerManager> visualizerManagerProvider) {
    return new MusicController_Factory(contextProvider, visualizerManagerProvider);
  }

  /**
   * Static path for callers that already hold both dependencies and need no providers.
   */
  public static MusicController newInstance(Context context,
      AudioVisualizerManager visualizerManager) {
    return new MusicController(context, visualizerManager);
  }
}
