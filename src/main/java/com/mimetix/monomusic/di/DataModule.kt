/*
 * Hilt module in the singleton component that supplies the app database, its song DAO and one
 * shared visualizer manager, with the DAO taken from the injected database.
 */
package com.mimetix.monomusic.di

import android.content.Context
import com.mimetix.monomusic.data.db.AppDatabase
import com.mimetix.monomusic.data.db.SongDao
import com.mimetix.monomusic.player.AudioVisualizerManager
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DataModule {

    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): AppDatabase {
        return AppDatabase.getDatabase(context)
    }

    /**
     * Unscoped, so Hilt calls songDao() again for every injection; only the database and the
     * visualizer manager are held as singletons.
     */
    @Provides
    fun provideSongDao(database: AppDatabase): SongDao {
        return database.songDao()
    }

    @Provides
    @Singleton
    fun provideAudioVisualizerManager(): AudioVisualizerManager {
        return AudioVisualizerManager()
    }
}
