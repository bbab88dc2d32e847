/*
 * Produces ExploreViewModel instances from an Application provider and a MusicRepository provider.
 * create() stores both providers, and get() fetches fresh values from them in constructor order
 * and delegates to newInstance, which just calls the ExploreViewModel constructor.
 */
package com.mimetix.monomusic.ui;

import android.app.Application;

import com.mimetix.monomusic.data.MusicRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ExploreViewModel_Factory implements Factory<ExploreViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<MusicRepository> repositoryProvider;

  private ExploreViewModel_Factory(Provider<Application> applicationProvider,
      Provider<MusicRepository> repositoryProvider) {
    this.applicationProvider = applicationProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public ExploreViewModel get() {
    // Nothing is cached here: two get() calls give two view models, which share a repository only
    // if its provider returns the same object.
    return newInstance(applicationProvider.get(), repositoryProvider.get());
  }

  public static ExploreViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<MusicRepository> repositoryProvider) {
    return new ExploreViewModel_Factory(applicationProvider, repositoryProvider);
  }

  public static ExploreViewModel newInstance(Application application,
      MusicRepository repository) {
    return new ExploreViewModel(application, repository);
  }
}
