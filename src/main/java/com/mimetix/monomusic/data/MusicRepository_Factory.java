/*
 * Supplies MusicRepository objects for Dagger: create stores one provider each for a Context, a
 * SongDao and an AppDatabase, and every get call asks those providers for values and hands them to
 * newInstance, which calls the constructor.
 */
package com.mimetix.monomusic.data;

import android.content.Context;

import com.mimetix.monomusic.data.db.AppDatabase;
import com.mimetix.monomusic.data.db.SongDao;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MusicRepository_Factory implements Factory<MusicRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<SongDao> songDaoProvider;

  private final Provider<AppDatabase> dbProvider;

  private MusicRepository_Factory(Provider<Context> contextProvider,
      Provider<SongDao> songDaoProvider, Provider<AppDatabase> dbProvider) {
    this.contextProvider = contextProvider;
    this.songDaoProvider = songDaoProvider;
    this.dbProvider = dbProvider;
  }

  @Override
  public MusicRepository get() {
    // Each call builds a new repository; whether the three arguments are new or shared objects is
    // up to the providers.
    return newInstance(contextProvider.get(), songDaoProvider.get(), dbProvider.get());
  }

  public static MusicRepository_Factory create(Provider<Context> contextProvider,
      Provider<SongDao> songDaoProvider, Provider<AppDatabase> dbProvider) {
    return new MusicRepository_Factory(contextProvider, songDaoProvider, dbProvider);
  }

  /**
   * Lets callers construct a repository from values already in hand, without providers.
   */
  public static MusicRepository newInstance(Context context, SongDao songDao, AppDatabase db) {
    return new MusicRepository(context, songDao, db);
  }
}
