/*
 * Opens the app's single Room database of song, playlist and playlist-song link tables at schema
 * version 20, building it on the first getDatabase call and caching it in INSTANCE. Databases at
 * version 18 or 19 are upgraded step by step by the two migrations, and any other older version is
 * dropped and recreated.
 */
package com.mimetix.monomusic.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising this version needs a matching Migration in addMigrations, or stored songs are wiped on
 * upgrade.
 */
@Database(entities = [SongEntity::class, PlaylistEntity::class, PlaylistSongCrossRef::class], version = 20, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun songDao(): SongDao

    companion object {
        /**
         * Volatile makes an instance stored by one thread visible to callers that read it outside
         * the lock.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        // 升级到 19：为 songs 表增加 webDavSourceUrl 字段
        private val MIGRATION_18_19 = object : Migration(18, 19) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE songs ADD COLUMN webDavSourceUrl TEXT DEFAULT NULL")
            }
        }

        // 升级到 20：
        // 将 isWebDav -> isRemote，webDavSourceUrl -> originSourceId，并增加 originProvider
        private val MIGRATION_19_20 = object : Migration(19, 20) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE songs RENAME COLUMN isWebDav TO isRemote")
                database.execSQL("ALTER TABLE songs RENAME COLUMN webDavSourceUrl TO originSourceId")
                
                // 添加 originProvider 字段
                database.execSQL("ALTER TABLE songs ADD COLUMN originProvider TEXT DEFAULT NULL")
                
                // 将原先通过 webdav 挂载的数据的 originProvider 设为 WEBDAV
                database.execSQL("UPDATE songs SET originProvider = 'WEBDAV' WHERE isRemote = 1")
            }
        }

        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "mono_music_db"
                )
                    .addMigrations(MIGRATION_18_19, MIGRATION_19_20)
                    .fallbackToDestructiveMigration(true) // 若无法找到匹配迁移则销毁重建
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
