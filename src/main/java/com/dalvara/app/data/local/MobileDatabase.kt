/*
 * Declares the Room database, currently at version 4 with four entity tables, and opens it as one
 * file per partition key. SQLCipher's SupportOpenHelperFactory encrypts the file with a passphrase
 * that EncryptedSecretStore supplies for that partition. The migrations form a chain, so a version
 * 1 file runs 1→2, 2→3 and 3→4 in order.
 */
package com.dalvara.app.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.dalvara.app.data.security.EncryptedSecretStore
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

@Database(
    entities = [
        CachedRecordEntity::class,
        PendingOperationEntity::class,
        SyncCursorEntity::class,
        CachedAuthorizationEntity::class,
    ],
    version = 4,
    exportSchema = true,
)
abstract class MobileDatabase : RoomDatabase() {
    abstract fun mobileDao(): MobileDao

    companion object {
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // IF NOT EXISTS lets the migration succeed even when the table already exists.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `cached_authorization` (
                        `partitionKey` TEXT NOT NULL,
                        `tenantId` TEXT NOT NULL,
                        `userId` TEXT NOT NULL,
                        `role` TEXT NOT NULL,
                        `industry` TEXT NOT NULL,
                        `enabledModulesJson` TEXT NOT NULL,
                        `permissionsJson` TEXT NOT NULL,
                        `validatedAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`partitionKey`)
                    )
                """.trimIndent())
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite requires a non-null default when adding a NOT NULL column, so existing
                // rows get an empty branchId.
                db.execSQL("ALTER TABLE cached_authorization ADD COLUMN branchId TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE pending_operations ADD COLUMN branchId TEXT NOT NULL DEFAULT ''")
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The column is nullable, so existing operations get NULL.
                db.execSQL("ALTER TABLE pending_operations ADD COLUMN syncGeneration INTEGER")
            }
        }

        fun open(
            context: Context,
            partitionKey: String,
            secretStore: EncryptedSecretStore,
        ): MobileDatabase {
            // The builder uses the application context, so it holds no reference to a
            // shorter-lived one. No destructive fallback is configured, so Room throws on open if
            // a file's version has no migration path.
            return Room.databaseBuilder(
                    context.applicationContext,
                    MobileDatabase::class.java,
                    mobileDatabaseName(partitionKey, false),
                )
                .openHelperFactory(SupportOpenHelperFactory(secretStore.databasePassphrase(partitionKey)))
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
                .build()
        }
    }
}

/**
 * The name is a fixed prefix, then the raw partition key, then ".db". For example, key "p1" with
 * qaBuild false gives the normal prefix followed by "p1.db", and qaBuild true swaps in a different
 * prefix.
 */
fun mobileDatabaseName(
    partitionKey: String,
    qaBuild: Boolean,
): String {
    return buildString {
        append(if (qaBuild) "shamel-qa-" else "shamel-")
        append(partitionKey)
        append(".db")
    }
}
