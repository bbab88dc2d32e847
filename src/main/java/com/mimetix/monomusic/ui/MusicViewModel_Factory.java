/*
 * Creates MusicViewModel objects by pulling an Application, a MusicRepository and a
 * MusicController from providers that create() stores. get() reads the three providers in the
 * order the constructor takes them and passes the values to newInstance, which calls the
 * constructor with nothing added. No instance is kept, so each get() gives a new view model.
 */
package com.mimetix.monomusic.ui;

import android.app.Application;

import com.mimetix.monomusic.data.MusicRepository;
import com.mimetix.monomusic.player.MusicController;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MusicViewModel_Factory implements Factory<MusicViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<MusicRepository> repositoryProvider;

  private final Provider<MusicController> musicControllerProvider;

  private MusicViewModel_Factory(Provider<Application> applicationProvider,
      Provider<MusicRepository> repositoryProvider,
      Provider<MusicController> musicControllerProvider) {
    this.applicationProvider = applicationProvider;
    this.repositoryProvider = repositoryProvider;
    this.musicControllerProvider = musicControllerProvider;
  }

  @Override
  public MusicViewModel get() {
    // Whether this view model shares its MusicController with other view models depends only on
    // what the controller provider returns, since this code neither creates nor caches one.
    return newInstance(applicationProvider.get(), repositoryProvider.get(), musicControllerProvider.get());
  }

  public static MusicViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<MusicRepository> repositoryProvider,
      Provider<MusicController> musicControllerProvider) {
    return new MusicViewModel_Factory(applicationProvider, repositoryProvider, musicControllerProvider);
  }

  /**
   * Lets a caller that already holds all three dependencies build the view model without
   * providers.
   */
  public static MusicViewModel newInstance(Application application, MusicRepository repository,
      MusicController musicController) {
    return new MusicViewModel(application, repository, musicController);
  }
}
