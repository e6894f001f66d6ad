/*
 * Defines the SQLite schema behind MobileDatabase and checks that an existing database file still
 * matches it. The open delegate built in createOpenDelegate creates three tables and their indexes
 * on a fresh database and drops them on a destructive reset. On open, it compares each table's
 * live structure with an expected TableInfo and reports the first mismatch. The invalidation
 * tracker and clearAllTables name the same three tables. The DAO is built on the first mobileDao()
 * call and shared afterwards. Any column, key or index change must be made identically in
 * createAllTables and onValidateSchema, or validation will reject the database.
 */
package com.dalvara.app.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

public class MobileDatabase_Impl : MobileDatabase() {
  /**
   * Holds a single MobileDao_Impl built on first access, with this database passed in. Kotlin's
   * default lazy is synchronized, so concurrent first calls still share one instance.
   */
  private val _mobileDao: Lazy<MobileDao> = lazy {
    MobileDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The delegate carries schema version 4 and two hash strings. The first hash is the same
    // literal that createAllTables writes into room_master_table, so the two must change together.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4,
        "4599da38ba9e472ac55a3d945df5c7a2", "19a15e854f02d1b87e96fbe3e2168576") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Rows are keyed by the triple partitionKey, entityType, recordId, so the same recordId
        // can appear under different entity types or partitions without conflict.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_records` (`partitionKey` TEXT NOT NULL, `tenantId` TEXT NOT NULL, `userId` TEXT NOT NULL, `entityType` TEXT NOT NULL, `recordId` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `syncedAtEpochMs` INTEGER NOT NULL, PRIMARY KEY(`partitionKey`, `entityType`, `recordId`))")
        // The index leads with partitionKey and entityType, so queries filtering on those two
        // columns can use it, including when they also range over or order by syncedAtEpochMs.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cached_records_partitionKey_entityType_syncedAtEpochMs` ON `cached_records` (`partitionKey`, `entityType`, `syncedAtEpochMs`)")
        // Six columns are nullable: dependencyOperationId, requiredModule, serverEntityId,
        // lastErrorCode, lastErrorMessage and syncGeneration. Every other column rejects null on
        // insert.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_operations` (`localOperationId` TEXT NOT NULL, `partitionKey` TEXT NOT NULL, `tenantId` TEXT NOT NULL, `userId` TEXT NOT NULL, `branchId` TEXT NOT NULL, `entityType` TEXT NOT NULL, `operationType` TEXT NOT NULL, `localEntityId` TEXT NOT NULL, `idempotencyKey` TEXT NOT NULL, `dependencyOperationId` TEXT, `requiredModule` TEXT, `requiredPermission` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `status` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `createdAtEpochMs` INTEGER NOT NULL, `updatedAtEpochMs` INTEGER NOT NULL, `serverEntityId` TEXT, `lastErrorCode` TEXT, `lastErrorMessage` TEXT, `syncGeneration` INTEGER, PRIMARY KEY(`localOperationId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_operations_partitionKey_status_createdAtEpochMs` ON `pending_operations` (`partitionKey`, `status`, `createdAtEpochMs`)")
        // Because this index is unique, a second row with an existing idempotencyKey violates the
        // constraint, whatever its partition or status.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_pending_operations_idempotencyKey` ON `pending_operations` (`idempotencyKey`)")
        // partitionKey is the only key column, so this table holds at most one authorization row
        // per partition.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_authorization` (`partitionKey` TEXT NOT NULL, `tenantId` TEXT NOT NULL, `userId` TEXT NOT NULL, `branchId` TEXT NOT NULL, `role` TEXT NOT NULL, `industry` TEXT NOT NULL, `enabledModulesJson` TEXT NOT NULL, `permissionsJson` TEXT NOT NULL, `validatedAtEpochMs` INTEGER NOT NULL, PRIMARY KEY(`partitionKey`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE overwrites the row with the same id, so running this again leaves one
        // identity row rather than failing.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4599da38ba9e472ac55a3d945df5c7a2')")
      }

      // Only the three data tables are dropped, and their indexes go with them. room_master_table
      // is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `cached_records`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_operations`")
        connection.execSQL("DROP TABLE IF EXISTS `cached_authorization`")
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts invalidation tracking on the opened connection, so observers of the three tracked
        // tables are told about writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Runs before any migration step and clears FTS sync triggers on the connection.
        dropFtsSyncTriggers(connection)
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the three tables in a fixed order and returns at the first mismatch. The failure
      // message names the table and its entity class, then prints the expected and found
      // structures. A valid result comes only when all three tables match.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsCachedRecords: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // The third argument is notNull and the fourth is the column's position in the primary
        // key, with 0 meaning not part of it. Here partitionKey is 1, entityType 2 and recordId 3,
        // matching the PRIMARY KEY order in createAllTables.
        _columnsCachedRecords.put("partitionKey", TableInfo.Column("partitionKey", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedRecords.put("tenantId", TableInfo.Column("tenantId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedRecords.put("userId", TableInfo.Column("userId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedRecords.put("entityType", TableInfo.Column("entityType", "TEXT", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedRecords.put("recordId", TableInfo.Column("recordId", "TEXT", true, 3, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedRecords.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedRecords.put("syncedAtEpochMs", TableInfo.Column("syncedAtEpochMs", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCachedRecords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCachedRecords: MutableSet<TableInfo.Index> = mutableSetOf()
        // Name, uniqueness, column list and the ASC orders must all equal what SQLite reports for
        // the index made in createAllTables. Otherwise equals fails even if every column matches.
        _indicesCachedRecords.add(TableInfo.Index("index_cached_records_partitionKey_entityType_syncedAtEpochMs", false, listOf("partitionKey", "entityType", "syncedAtEpochMs"), listOf("ASC", "ASC", "ASC")))
        val _infoCachedRecords: TableInfo = TableInfo("cached_records", _columnsCachedRecords,
            _foreignKeysCachedRecords, _indicesCachedRecords)
        // read loads the table's actual columns, foreign keys and indexes from the open
        // connection. Any difference from the expected TableInfo, such as an extra column or a
        // changed type, makes the comparison unequal.
        val _existingCachedRecords: TableInfo = read(connection, "cached_records")
        if (!_infoCachedRecords.equals(_existingCachedRecords)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cached_records(com.dalvara.app.data.local.CachedRecordEntity).
              | Expected:
              |""".trimMargin() + _infoCachedRecords + """
              |
              | Found:
              |""".trimMargin() + _existingCachedRecords)
        }
        val _columnsPendingOperations: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsPendingOperations.put("localOperationId", TableInfo.Column("localOperationId",
            "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingOperations.put("partitionKey", TableInfo.Column("partitionKey", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingOperations.put("tenantId", TableInfo.Column("tenantId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingOperations.put("userId", TableInfo.Column("userId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingOperations.put("branchId", TableInfo.Column("branchId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingOperations.put("entityType", TableInfo.Column("entityType", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingOperations.put("operationType", TableInfo.Column("operationType", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingOperations.put("localEntityId", TableInfo.Column("localEntityId", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingOperations.put("idempotencyKey", TableInfo.Column("idempotencyKey", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull is false here, mirroring the missing NOT NULL in the CREATE statement. Changing
        // only one of the two sides makes validation fail.
        _columnsPendingOperations.put("dependencyOperationId",
            TableInfo.Column("dependencyOperationId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingOperations.put("requiredModule", TableInfo.Column("requiredModule", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingOperations.put("requiredPermission",
            TableInfo.Column("requiredPermission", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingOperations.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingOperations.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingOperations.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingOperations.put("createdAtEpochMs", TableInfo.Column("createdAtEpochMs",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingOperations.put("updatedAtEpochMs", TableInfo.Column("updatedAtEpochMs",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingOperations.put("serverEntityId", TableInfo.Column("serverEntityId", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingOperations.put("lastErrorCode", TableInfo.Column("lastErrorCode", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingOperations.put("lastErrorMessage", TableInfo.Column("lastErrorMessage",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingOperations.put("syncGeneration", TableInfo.Column("syncGeneration", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPendingOperations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingOperations: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPendingOperations.add(TableInfo.Index("index_pending_operations_partitionKey_status_createdAtEpochMs", false, listOf("partitionKey", "status", "createdAtEpochMs"), listOf("ASC", "ASC", "ASC")))
        // The true flag marks this index as unique, matching CREATE UNIQUE INDEX. A plain index
        // with the same name and columns would not compare equal.
        _indicesPendingOperations.add(TableInfo.Index("index_pending_operations_idempotencyKey", true, listOf("idempotencyKey"), listOf("ASC")))
        val _infoPendingOperations: TableInfo = TableInfo("pending_operations",
            _columnsPendingOperations, _foreignKeysPendingOperations, _indicesPendingOperations)
        val _existingPendingOperations: TableInfo = read(connection, "pending_operations")
        if (!_infoPendingOperations.equals(_existingPendingOperations)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |pending_operations(com.dalvara.app.data.local.PendingOperationEntity).
              | Expected:
              |""".trimMargin() + _infoPendingOperations + """
              |
              | Found:
              |""".trimMargin() + _existingPendingOperations)
        }
        val _columnsCachedAuthorization: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCachedAuthorization.put("partitionKey", TableInfo.Column("partitionKey", "TEXT",
            true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedAuthorization.put("tenantId", TableInfo.Column("tenantId", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedAuthorization.put("userId", TableInfo.Column("userId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedAuthorization.put("branchId", TableInfo.Column("branchId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedAuthorization.put("role", TableInfo.Column("role", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedAuthorization.put("industry", TableInfo.Column("industry", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedAuthorization.put("enabledModulesJson",
            TableInfo.Column("enabledModulesJson", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedAuthorization.put("permissionsJson", TableInfo.Column("permissionsJson",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedAuthorization.put("validatedAtEpochMs",
            TableInfo.Column("validatedAtEpochMs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCachedAuthorization: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // No secondary index is declared for this table, so the expected set stays empty. Any
        // index found on the live table then breaks equality.
        val _indicesCachedAuthorization: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCachedAuthorization: TableInfo = TableInfo("cached_authorization",
            _columnsCachedAuthorization, _foreignKeysCachedAuthorization,
            _indicesCachedAuthorization)
        val _existingCachedAuthorization: TableInfo = read(connection, "cached_authorization")
        if (!_infoCachedAuthorization.equals(_existingCachedAuthorization)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cached_authorization(com.dalvara.app.data.local.CachedAuthorizationEntity).
              | Expected:
              |""".trimMargin() + _infoCachedAuthorization + """
              |
              | Found:
              |""".trimMargin() + _existingCachedAuthorization)
        }
        // Reached only after all three comparisons pass, so no error message is attached.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps stay empty, so the tracker watches only the three named tables, with no
    // shadow-table or view mappings.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "cached_records",
        "pending_operations", "cached_authorization")
  }

  public override fun clearAllTables() {
    // Clears the same three tables the tracker watches. A table added to the schema needs adding
    // here, in the tracker and in dropAllTables.
    super.performClear(false, "cached_records", "pending_operations", "cached_authorization")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Maps MobileDao to the converter classes its implementation reports as required, so the
    // database can supply them when the DAO is built.
    _typeConvertersMap.put(MobileDao::class, MobileDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so no auto-migration specs are expected.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    // Returns an empty list, so no automatic migrations are built for any version change.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each call returns the same DAO instance from the lazy holder.
   */
  public override fun mobileDao(): MobileDao = _mobileDao.value
}
