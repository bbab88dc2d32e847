/*
 * Fills the repository, songDao and visualizerManager fields of a PlaybackService that already
 * exists, rather than passing them to a constructor. create() captures three providers, and
 * injectMembers takes one value from each and hands it to a static setter that writes the field
 * directly. Because of this, those fields must be visible within this package.
 */
package com.mimetix.monomusic.player;

import com.mimetix.monomusic.data.MusicRepository;
import com.mimetix.monomusic.data.db.SongDao;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class PlaybackService_MembersInjector implements MembersInjector<PlaybackService> {
  private final Provider<MusicRepository> repositoryProvider;

  private final Provider<SongDao> songDaoProvider;

  private final Provider<AudioVisualizerManager> visualizerManagerProvider;

  private PlaybackService_MembersInjector(Provider<MusicRepository> repositoryProvider,
      Provider<SongDao> songDaoProvider,
      Provider<AudioVisualizerManager> visualizerManagerProvider) {
    this.repositoryProvider = repositoryProvider;
    this.songDaoProvider = songDaoProvider;
    this.visualizerManagerProvider = visualizerManagerProvider;
  }

  @Override
  public void injectMembers(PlaybackService instance) {
    // The fields are set in the order repository, songDao, visualizerManager, with one provider
    // call each. Until this method runs, the service's fields keep whatever they held before, so
    // code in the service that reads them earlier sees no injected value.
    injectRepository(instance, repositoryProvider.get());
    injectSongDao(instance, songDaoProvider.get());
    injectVisualizerManager(instance, visualizerManagerProvider.get());
  }

  public static MembersInjector<PlaybackService> create(
      Provider<MusicRepository> repositoryProvider, Provider<SongDao> songDaoProvider,
      Provider<AudioVisualizerManager> visualizerManagerProvider) {
    return new PlaybackService_MembersInjector(repositoryProvider, songDaoProvider, visualizerManagerProvider);
  }

  /**
   * Each setter writes its field with no check, so a null argument is stored as given. A field can
   * be set on its own, without going through a provider.
   */
  public static void injectRepository(PlaybackService instance, MusicRepository repository) {
    instance.repository = repository;
  }

  public static void injectSongDao(PlaybackService instance, SongDao songDao) {
    instance.songDao = songDao;
  }

  public static void injectVisualizerManager(PlaybackService instance,
      AudioVisualizerManager visualizerManager) {
    instance.visualizerManager = visualizerManager;
  }
}
