/*
 * Keeps a local offline store in a Room database: cached records, authorization snapshots, and a
 * queue of pending write operations, each scoped by a partition key. Writes go through three
 * insert adapters built in init. Record and authorization rows replace any clashing row, while
 * queue rows abort on a clash. Reads either return a one-off result or a Flow that re-runs its
 * query whenever its table changes, and each read resolves columns by name before copying rows
 * into entities. Queue rows move between string statuses through plain UPDATE statements:
 * claimPendingOperation turns PENDING into SYNCING, updateOperationResult writes the outcome, and
 * the pause, resume, reject, archive and retry calls move rows between waiting and stopped states.
 */
package com.dalvara.app.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements MobileDao's queries over the RoomDatabase passed to the constructor; the suppressions
 * cover the unchecked casts and the underscore-prefixed local names used throughout.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class MobileDao_Impl(
  __db: RoomDatabase,
) : MobileDao {
  /**
   * Shared database handle; each call borrows a connection from it through performSuspending or
   * createFlow instead of holding one open.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapter for cached_records, built once in init and used by both replaceRecords and
   * appendRecords.
   */
  private val __cachedRecordEntityInsertAdapter: EntityInsertAdapter<CachedRecordEntity>

  /**
   * Insert adapter for cached_authorization, used by cacheAuthorization.
   */
  private val __cachedAuthorizationEntityInsertAdapter: EntityInsertAdapter<CachedAuthorizationEntity>

  /**
   * Insert adapter for pending_operations, used by enqueue.
   */
  private val __pendingOperationEntityInsertAdapter: EntityInsertAdapter<PendingOperationEntity>
  /**
   * The adapters are non-null vals, so all three must be assigned here before any DAO call can
   * run; each insert definition then exists once per DAO instance.
   */
  init {
    this.__db = __db
    this.__cachedRecordEntityInsertAdapter = object : EntityInsertAdapter<CachedRecordEntity>() {
      // OR REPLACE means a row that clashes with an existing primary key or unique constraint is
      // deleted and the new one inserted, so writing the same record twice leaves one row holding
      // the latest payload and syncedAtEpochMs.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `cached_records` (`partitionKey`,`tenantId`,`userId`,`entityType`,`recordId`,`payloadJson`,`syncedAtEpochMs`) VALUES (?,?,?,?,?,?,?)"

      // Bind positions are 1-based and follow the column list in createQuery exactly; changing the
      // order on one side only would put values into the wrong columns. All seven values are
      // non-null, so no null branch is needed.
      protected override fun bind(statement: SQLiteStatement, entity: CachedRecordEntity) {
        statement.bindText(1, entity.partitionKey)
        statement.bindText(2, entity.tenantId)
        statement.bindText(3, entity.userId)
        statement.bindText(4, entity.entityType)
        statement.bindText(5, entity.recordId)
        statement.bindText(6, entity.payloadJson)
        statement.bindLong(7, entity.syncedAtEpochMs)
      }
    }
    this.__cachedAuthorizationEntityInsertAdapter = object :
        EntityInsertAdapter<CachedAuthorizationEntity>() {
      // Uses the same replace-on-clash rule as cached_records, so caching a fresh snapshot for the
      // same key overwrites the older one instead of failing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `cached_authorization` (`partitionKey`,`tenantId`,`userId`,`branchId`,`role`,`industry`,`enabledModulesJson`,`permissionsJson`,`validatedAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Nine positions match the nine columns above; validatedAtEpochMs is the only integer
      // column.
      protected override fun bind(statement: SQLiteStatement, entity: CachedAuthorizationEntity) {
        statement.bindText(1, entity.partitionKey)
        statement.bindText(2, entity.tenantId)
        statement.bindText(3, entity.userId)
        statement.bindText(4, entity.branchId)
        statement.bindText(5, entity.role)
        statement.bindText(6, entity.industry)
        statement.bindText(7, entity.enabledModulesJson)
        statement.bindText(8, entity.permissionsJson)
        statement.bindLong(9, entity.validatedAtEpochMs)
      }
    }
    this.__pendingOperationEntityInsertAdapter = object :
        EntityInsertAdapter<PendingOperationEntity>() {
      // OR ABORT makes a clashing queue row raise an error instead of overwriting, so enqueuing
      // the same operation twice fails rather than resetting its status, attempts or errors.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `pending_operations` (`localOperationId`,`partitionKey`,`tenantId`,`userId`,`branchId`,`entityType`,`operationType`,`localEntityId`,`idempotencyKey`,`dependencyOperationId`,`requiredModule`,`requiredPermission`,`payloadJson`,`status`,`attempts`,`createdAtEpochMs`,`updatedAtEpochMs`,`serverEntityId`,`lastErrorCode`,`lastErrorMessage`,`syncGeneration`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Twenty-one positions are bound in column order. Nullable fields get bindNull so the column
      // stores SQL NULL, which the readers below turn back into Kotlin null through isNull.
      protected override fun bind(statement: SQLiteStatement, entity: PendingOperationEntity) {
        statement.bindText(1, entity.localOperationId)
        statement.bindText(2, entity.partitionKey)
        statement.bindText(3, entity.tenantId)
        statement.bindText(4, entity.userId)
        statement.bindText(5, entity.branchId)
        statement.bindText(6, entity.entityType)
        statement.bindText(7, entity.operationType)
        statement.bindText(8, entity.localEntityId)
        statement.bindText(9, entity.idempotencyKey)
        // The value is copied into a local so the null check and the bind see the same value and
        // the smart cast to String applies.
        val _tmpDependencyOperationId: String? = entity.dependencyOperationId
        if (_tmpDependencyOperationId == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpDependencyOperationId)
        }
        val _tmpRequiredModule: String? = entity.requiredModule
        if (_tmpRequiredModule == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpRequiredModule)
        }
        statement.bindText(12, entity.requiredPermission)
        statement.bindText(13, entity.payloadJson)
        statement.bindText(14, entity.status)
        // SQLite stores integers as 64-bit values, so the Int count is widened here and narrowed
        // back with toInt when it is read.
        statement.bindLong(15, entity.attempts.toLong())
        statement.bindLong(16, entity.createdAtEpochMs)
        statement.bindLong(17, entity.updatedAtEpochMs)
        val _tmpServerEntityId: String? = entity.serverEntityId
        if (_tmpServerEntityId == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpServerEntityId)
        }
        val _tmpLastErrorCode: String? = entity.lastErrorCode
        if (_tmpLastErrorCode == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpLastErrorCode)
        }
        val _tmpLastErrorMessage: String? = entity.lastErrorMessage
        if (_tmpLastErrorMessage == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpLastErrorMessage)
        }
        // A null syncGeneration is stored as NULL rather than 0, so readers can tell an unset
        // generation apart from generation zero.
        val _tmpSyncGeneration: Int? = entity.syncGeneration
        if (_tmpSyncGeneration == null) {
          statement.bindNull(21)
        } else {
          statement.bindLong(21, _tmpSyncGeneration.toLong())
        }
      }
    }
  }

  /**
   * Runs the batch insert in one write transaction (not read-only, in a transaction), so a failure
   * part way rolls back the whole list. It upserts the given rows and deletes nothing: rows absent
   * from the list stay, and an empty list writes nothing.
   */
  public override suspend fun replaceRecords(records: List<CachedRecordEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __cachedRecordEntityInsertAdapter.insert(_connection, records)
  }

  /**
   * Has the same body as replaceRecords: it upserts each record by key inside one write
   * transaction.
   */
  public override suspend fun appendRecords(records: List<CachedRecordEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __cachedRecordEntityInsertAdapter.insert(_connection, records)
  }

  /**
   * Writes one snapshot in its own write transaction; an existing row with the same key is
   * replaced.
   */
  public override suspend fun cacheAuthorization(snapshot: CachedAuthorizationEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __cachedAuthorizationEntityInsertAdapter.insert(_connection, snapshot)
  }

  /**
   * Inserts one queue row. Because of OR ABORT, a key clash throws out of this suspend call and
   * nothing is written.
   */
  public override suspend fun enqueue(operation: PendingOperationEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __pendingOperationEntityInsertAdapter.insert(_connection, operation)
  }

  /**
   * Runs the MobileDao default body of confirmOperation inside one transaction, so every write it
   * makes commits together or, if it throws, rolls back together.
   */
  public override suspend fun confirmOperation(
    operation: PendingOperationEntity,
    confirmedRecord: CachedRecordEntity,
    now: Long,
  ): Unit = performInTransactionSuspending(__db) {
    super@MobileDao_Impl.confirmOperation(operation, confirmedRecord, now)
  }

  /**
   * Wraps the inherited replaceCollection body in one transaction, so its writes for this
   * partition and entity type take effect as one unit or not at all.
   */
  public override suspend fun replaceCollection(
    partitionKey: String,
    entityType: String,
    records: List<CachedRecordEntity>,
  ): Unit = performInTransactionSuspending(__db) {
    super@MobileDao_Impl.replaceCollection(partitionKey, entityType, records)
  }

  /**
   * Runs the inherited enqueueDraft body in one transaction, so whatever it writes for the
   * operation and the draft succeeds or rolls back as a unit.
   */
  public override suspend fun enqueueDraft(operation: PendingOperationEntity,
      draft: CachedRecordEntity): Unit = performInTransactionSuspending(__db) {
    super@MobileDao_Impl.enqueueDraft(operation, draft)
  }

  /**
   * Returns a Flow that runs the query when collected and again each time cached_records changes,
   * emitting the full list each time.
   */
  public override fun observeRecords(partitionKey: String, entityType: String):
      Flow<List<CachedRecordEntity>> {
    // Rows whose recordId matches 'local-%' sort first, then the rest, each group in recordId text
    // order. For ids b2, local-9, a1 and local-1 the order is local-1, local-9, a1, b2. SQLite
    // LIKE ignores ASCII case, so LOCAL-x also sorts first.
    val _sql: String = "SELECT * FROM cached_records WHERE partitionKey = ? AND entityType = ? ORDER BY CASE WHEN recordId LIKE 'local-%' THEN 0 ELSE 1 END, recordId"
    // Invalidation watches only the table named here; the false argument means the query runs
    // without a surrounding transaction.
    return createFlow(__db, false, arrayOf("cached_records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally closes the prepared statement whether mapping succeeds or throws, so
      // statements are not left open on the connection.
      try {
        // Arguments are bound in the order the ? marks appear in _sql.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, partitionKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, entityType)
        // Columns are looked up by name because SELECT * fixes no order in this code; a column
        // missing from the result throws here, before any row is read.
        val _columnIndexOfPartitionKey: Int = getColumnIndexOrThrow(_stmt, "partitionKey")
        val _columnIndexOfTenantId: Int = getColumnIndexOrThrow(_stmt, "tenantId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entityType")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfSyncedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "syncedAtEpochMs")
        val _result: MutableList<CachedRecordEntity> = mutableListOf()
        // step returns false after the last row, so no match yields an empty list rather than
        // null.
        while (_stmt.step()) {
          val _item: CachedRecordEntity
          val _tmpPartitionKey: String
          _tmpPartitionKey = _stmt.getText(_columnIndexOfPartitionKey)
          val _tmpTenantId: String
          _tmpTenantId = _stmt.getText(_columnIndexOfTenantId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpSyncedAtEpochMs: Long
          _tmpSyncedAtEpochMs = _stmt.getLong(_columnIndexOfSyncedAtEpochMs)
          // The constructor is positional, so the argument order must match CachedRecordEntity's
          // parameter order.
          _item =
              CachedRecordEntity(_tmpPartitionKey,_tmpTenantId,_tmpUserId,_tmpEntityType,_tmpRecordId,_tmpPayloadJson,_tmpSyncedAtEpochMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Performs a one-off read on a read-only connection without a transaction (true, false),
   * returning the current rows instead of a stream.
   */
  public override suspend fun recordsSnapshot(partitionKey: String, entityType: String):
      List<CachedRecordEntity> {
    // Unlike observeRecords there is no local- grouping: rows come back in plain recordId text
    // order, so local-1 sorts after a1 and before m1.
    val _sql: String = "SELECT * FROM cached_records WHERE partitionKey = ? AND entityType = ? ORDER BY recordId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, partitionKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, entityType)
        val _columnIndexOfPartitionKey: Int = getColumnIndexOrThrow(_stmt, "partitionKey")
        val _columnIndexOfTenantId: Int = getColumnIndexOrThrow(_stmt, "tenantId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entityType")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfSyncedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "syncedAtEpochMs")
        val _result: MutableList<CachedRecordEntity> = mutableListOf()
        // Uses the same row mapping as observeRecords.
        while (_stmt.step()) {
          val _item: CachedRecordEntity
          val _tmpPartitionKey: String
          _tmpPartitionKey = _stmt.getText(_columnIndexOfPartitionKey)
          val _tmpTenantId: String
          _tmpTenantId = _stmt.getText(_columnIndexOfTenantId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpSyncedAtEpochMs: Long
          _tmpSyncedAtEpochMs = _stmt.getLong(_columnIndexOfSyncedAtEpochMs)
          _item =
              CachedRecordEntity(_tmpPartitionKey,_tmpTenantId,_tmpUserId,_tmpEntityType,_tmpRecordId,_tmpPayloadJson,_tmpSyncedAtEpochMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the newest syncedAtEpochMs for the partition and entity type, re-evaluated whenever
   * cached_records changes.
   */
  public override fun observeLastSyncedAt(partitionKey: String, entityType: String): Flow<Long?> {
    // An aggregate without GROUP BY always returns exactly one row. With no matching records MAX
    // is NULL, so no rows gives null, while rows synced at 1000 and 2500 give 2500.
    val _sql: String = "SELECT MAX(syncedAtEpochMs) FROM cached_records WHERE partitionKey = ? AND entityType = ?"
    return createFlow(__db, false, arrayOf("cached_records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, partitionKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, entityType)
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one cached snapshot for the partition, tenant and user, or returns null when none is
   * stored.
   */
  public override suspend fun authorization(
    partitionKey: String,
    tenantId: String,
    userId: String,
  ): CachedAuthorizationEntity? {
    // There is no ORDER BY, so if several rows match, LIMIT 1 returns one of them with no defined
    // choice.
    val _sql: String = "SELECT * FROM cached_authorization WHERE partitionKey = ? AND tenantId = ? AND userId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, partitionKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, tenantId)
        _argIndex = 3
        _stmt.bindText(_argIndex, userId)
        val _columnIndexOfPartitionKey: Int = getColumnIndexOrThrow(_stmt, "partitionKey")
        val _columnIndexOfTenantId: Int = getColumnIndexOrThrow(_stmt, "tenantId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfBranchId: Int = getColumnIndexOrThrow(_stmt, "branchId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfIndustry: Int = getColumnIndexOrThrow(_stmt, "industry")
        val _columnIndexOfEnabledModulesJson: Int = getColumnIndexOrThrow(_stmt, "enabledModulesJson")
        val _columnIndexOfPermissionsJson: Int = getColumnIndexOrThrow(_stmt, "permissionsJson")
        val _columnIndexOfValidatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "validatedAtEpochMs")
        val _result: CachedAuthorizationEntity?
        if (_stmt.step()) {
          val _tmpPartitionKey: String
          _tmpPartitionKey = _stmt.getText(_columnIndexOfPartitionKey)
          val _tmpTenantId: String
          _tmpTenantId = _stmt.getText(_columnIndexOfTenantId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpBranchId: String
          _tmpBranchId = _stmt.getText(_columnIndexOfBranchId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpIndustry: String
          _tmpIndustry = _stmt.getText(_columnIndexOfIndustry)
          val _tmpEnabledModulesJson: String
          _tmpEnabledModulesJson = _stmt.getText(_columnIndexOfEnabledModulesJson)
          val _tmpPermissionsJson: String
          _tmpPermissionsJson = _stmt.getText(_columnIndexOfPermissionsJson)
          val _tmpValidatedAtEpochMs: Long
          _tmpValidatedAtEpochMs = _stmt.getLong(_columnIndexOfValidatedAtEpochMs)
          _result =
              CachedAuthorizationEntity(_tmpPartitionKey,_tmpTenantId,_tmpUserId,_tmpBranchId,_tmpRole,_tmpIndustry,_tmpEnabledModulesJson,_tmpPermissionsJson,_tmpValidatedAtEpochMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Streams the whole queue for a partition, in every status, oldest first, re-emitting on any
   * change to pending_operations.
   */
  public override fun observeOperations(partitionKey: String): Flow<List<PendingOperationEntity>> {
    // Sorts by ascending createdAtEpochMs; rows with equal timestamps have no defined relative
    // order.
    val _sql: String = "SELECT * FROM pending_operations WHERE partitionKey = ? ORDER BY createdAtEpochMs"
    return createFlow(__db, false, arrayOf("pending_operations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, partitionKey)
        // Twenty-one columns are resolved by name, one for each constructor parameter of
        // PendingOperationEntity used below.
        val _columnIndexOfLocalOperationId: Int = getColumnIndexOrThrow(_stmt, "localOperationId")
        val _columnIndexOfPartitionKey: Int = getColumnIndexOrThrow(_stmt, "partitionKey")
        val _columnIndexOfTenantId: Int = getColumnIndexOrThrow(_stmt, "tenantId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfBranchId: Int = getColumnIndexOrThrow(_stmt, "branchId")
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entityType")
        val _columnIndexOfOperationType: Int = getColumnIndexOrThrow(_stmt, "operationType")
        val _columnIndexOfLocalEntityId: Int = getColumnIndexOrThrow(_stmt, "localEntityId")
        val _columnIndexOfIdempotencyKey: Int = getColumnIndexOrThrow(_stmt, "idempotencyKey")
        val _columnIndexOfDependencyOperationId: Int = getColumnIndexOrThrow(_stmt, "dependencyOperationId")
        val _columnIndexOfRequiredModule: Int = getColumnIndexOrThrow(_stmt, "requiredModule")
        val _columnIndexOfRequiredPermission: Int = getColumnIndexOrThrow(_stmt, "requiredPermission")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMs")
        val _columnIndexOfServerEntityId: Int = getColumnIndexOrThrow(_stmt, "serverEntityId")
        val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "lastErrorCode")
        val _columnIndexOfLastErrorMessage: Int = getColumnIndexOrThrow(_stmt, "lastErrorMessage")
        val _columnIndexOfSyncGeneration: Int = getColumnIndexOrThrow(_stmt, "syncGeneration")
        val _result: MutableList<PendingOperationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingOperationEntity
          val _tmpLocalOperationId: String
          _tmpLocalOperationId = _stmt.getText(_columnIndexOfLocalOperationId)
          val _tmpPartitionKey: String
          _tmpPartitionKey = _stmt.getText(_columnIndexOfPartitionKey)
          val _tmpTenantId: String
          _tmpTenantId = _stmt.getText(_columnIndexOfTenantId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpBranchId: String
          _tmpBranchId = _stmt.getText(_columnIndexOfBranchId)
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpOperationType: String
          _tmpOperationType = _stmt.getText(_columnIndexOfOperationType)
          val _tmpLocalEntityId: String
          _tmpLocalEntityId = _stmt.getText(_columnIndexOfLocalEntityId)
          val _tmpIdempotencyKey: String
          _tmpIdempotencyKey = _stmt.getText(_columnIndexOfIdempotencyKey)
          val _tmpDependencyOperationId: String?
          if (_stmt.isNull(_columnIndexOfDependencyOperationId)) {
            _tmpDependencyOperationId = null
          } else {
            _tmpDependencyOperationId = _stmt.getText(_columnIndexOfDependencyOperationId)
          }
          val _tmpRequiredModule: String?
          if (_stmt.isNull(_columnIndexOfRequiredModule)) {
            _tmpRequiredModule = null
          } else {
            _tmpRequiredModule = _stmt.getText(_columnIndexOfRequiredModule)
          }
          val _tmpRequiredPermission: String
          _tmpRequiredPermission = _stmt.getText(_columnIndexOfRequiredPermission)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAttempts: Int
          // attempts is read as a Long and narrowed to Int.
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          val _tmpServerEntityId: String?
          if (_stmt.isNull(_columnIndexOfServerEntityId)) {
            _tmpServerEntityId = null
          } else {
            _tmpServerEntityId = _stmt.getText(_columnIndexOfServerEntityId)
          }
          val _tmpLastErrorCode: String?
          if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
            _tmpLastErrorCode = null
          } else {
            _tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode)
          }
          val _tmpLastErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfLastErrorMessage)) {
            _tmpLastErrorMessage = null
          } else {
            _tmpLastErrorMessage = _stmt.getText(_columnIndexOfLastErrorMessage)
          }
          val _tmpSyncGeneration: Int?
          if (_stmt.isNull(_columnIndexOfSyncGeneration)) {
            _tmpSyncGeneration = null
          } else {
            _tmpSyncGeneration = _stmt.getLong(_columnIndexOfSyncGeneration).toInt()
          }
          // Arguments follow the constructor's positional parameter order; adding or reordering a
          // column needs the same change here and in the insert adapter.
          _item =
              PendingOperationEntity(_tmpLocalOperationId,_tmpPartitionKey,_tmpTenantId,_tmpUserId,_tmpBranchId,_tmpEntityType,_tmpOperationType,_tmpLocalEntityId,_tmpIdempotencyKey,_tmpDependencyOperationId,_tmpRequiredModule,_tmpRequiredPermission,_tmpPayloadJson,_tmpStatus,_tmpAttempts,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs,_tmpServerEntityId,_tmpLastErrorCode,_tmpLastErrorMessage,_tmpSyncGeneration)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same query and mapping as observeOperations, but reads once on a read-only
   * connection.
   */
  public override suspend fun operationsSnapshot(partitionKey: String):
      List<PendingOperationEntity> {
    val _sql: String = "SELECT * FROM pending_operations WHERE partitionKey = ? ORDER BY createdAtEpochMs"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, partitionKey)
        val _columnIndexOfLocalOperationId: Int = getColumnIndexOrThrow(_stmt, "localOperationId")
        val _columnIndexOfPartitionKey: Int = getColumnIndexOrThrow(_stmt, "partitionKey")
        val _columnIndexOfTenantId: Int = getColumnIndexOrThrow(_stmt, "tenantId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfBranchId: Int = getColumnIndexOrThrow(_stmt, "branchId")
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entityType")
        val _columnIndexOfOperationType: Int = getColumnIndexOrThrow(_stmt, "operationType")
        val _columnIndexOfLocalEntityId: Int = getColumnIndexOrThrow(_stmt, "localEntityId")
        val _columnIndexOfIdempotencyKey: Int = getColumnIndexOrThrow(_stmt, "idempotencyKey")
        val _columnIndexOfDependencyOperationId: Int = getColumnIndexOrThrow(_stmt, "dependencyOperationId")
        val _columnIndexOfRequiredModule: Int = getColumnIndexOrThrow(_stmt, "requiredModule")
        val _columnIndexOfRequiredPermission: Int = getColumnIndexOrThrow(_stmt, "requiredPermission")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMs")
        val _columnIndexOfServerEntityId: Int = getColumnIndexOrThrow(_stmt, "serverEntityId")
        val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "lastErrorCode")
        val _columnIndexOfLastErrorMessage: Int = getColumnIndexOrThrow(_stmt, "lastErrorMessage")
        val _columnIndexOfSyncGeneration: Int = getColumnIndexOrThrow(_stmt, "syncGeneration")
        val _result: MutableList<PendingOperationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingOperationEntity
          val _tmpLocalOperationId: String
          _tmpLocalOperationId = _stmt.getText(_columnIndexOfLocalOperationId)
          val _tmpPartitionKey: String
          _tmpPartitionKey = _stmt.getText(_columnIndexOfPartitionKey)
          val _tmpTenantId: String
          _tmpTenantId = _stmt.getText(_columnIndexOfTenantId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpBranchId: String
          _tmpBranchId = _stmt.getText(_columnIndexOfBranchId)
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpOperationType: String
          _tmpOperationType = _stmt.getText(_columnIndexOfOperationType)
          val _tmpLocalEntityId: String
          _tmpLocalEntityId = _stmt.getText(_columnIndexOfLocalEntityId)
          val _tmpIdempotencyKey: String
          _tmpIdempotencyKey = _stmt.getText(_columnIndexOfIdempotencyKey)
          val _tmpDependencyOperationId: String?
          if (_stmt.isNull(_columnIndexOfDependencyOperationId)) {
            _tmpDependencyOperationId = null
          } else {
            _tmpDependencyOperationId = _stmt.getText(_columnIndexOfDependencyOperationId)
          }
          val _tmpRequiredModule: String?
          if (_stmt.isNull(_columnIndexOfRequiredModule)) {
            _tmpRequiredModule = null
          } else {
            _tmpRequiredModule = _stmt.getText(_columnIndexOfRequiredModule)
          }
          val _tmpRequiredPermission: String
          _tmpRequiredPermission = _stmt.getText(_columnIndexOfRequiredPermission)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          val _tmpServerEntityId: String?
          if (_stmt.isNull(_columnIndexOfServerEntityId)) {
            _tmpServerEntityId = null
          } else {
            _tmpServerEntityId = _stmt.getText(_columnIndexOfServerEntityId)
          }
          val _tmpLastErrorCode: String?
          if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
            _tmpLastErrorCode = null
          } else {
            _tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode)
          }
          val _tmpLastErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfLastErrorMessage)) {
            _tmpLastErrorMessage = null
          } else {
            _tmpLastErrorMessage = _stmt.getText(_columnIndexOfLastErrorMessage)
          }
          val _tmpSyncGeneration: Int?
          if (_stmt.isNull(_columnIndexOfSyncGeneration)) {
            _tmpSyncGeneration = null
          } else {
            _tmpSyncGeneration = _stmt.getLong(_columnIndexOfSyncGeneration).toInt()
          }
          _item =
              PendingOperationEntity(_tmpLocalOperationId,_tmpPartitionKey,_tmpTenantId,_tmpUserId,_tmpBranchId,_tmpEntityType,_tmpOperationType,_tmpLocalEntityId,_tmpIdempotencyKey,_tmpDependencyOperationId,_tmpRequiredModule,_tmpRequiredPermission,_tmpPayloadJson,_tmpStatus,_tmpAttempts,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs,_tmpServerEntityId,_tmpLastErrorCode,_tmpLastErrorMessage,_tmpSyncGeneration)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the most recently created queue row for a local entity in the partition, whatever its
   * status, or null when none exists.
   */
  public override suspend fun unresolvedOperationForLocalEntity(partitionKey: String,
      localEntityId: String): PendingOperationEntity? {
    // DESC with LIMIT 1 picks the newest row; for rows created at 100 and 300 it returns the one
    // at 300.
    val _sql: String = "SELECT * FROM pending_operations WHERE partitionKey = ? AND localEntityId = ? ORDER BY createdAtEpochMs DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, partitionKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, localEntityId)
        val _columnIndexOfLocalOperationId: Int = getColumnIndexOrThrow(_stmt, "localOperationId")
        val _columnIndexOfPartitionKey: Int = getColumnIndexOrThrow(_stmt, "partitionKey")
        val _columnIndexOfTenantId: Int = getColumnIndexOrThrow(_stmt, "tenantId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfBranchId: Int = getColumnIndexOrThrow(_stmt, "branchId")
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entityType")
        val _columnIndexOfOperationType: Int = getColumnIndexOrThrow(_stmt, "operationType")
        val _columnIndexOfLocalEntityId: Int = getColumnIndexOrThrow(_stmt, "localEntityId")
        val _columnIndexOfIdempotencyKey: Int = getColumnIndexOrThrow(_stmt, "idempotencyKey")
        val _columnIndexOfDependencyOperationId: Int = getColumnIndexOrThrow(_stmt, "dependencyOperationId")
        val _columnIndexOfRequiredModule: Int = getColumnIndexOrThrow(_stmt, "requiredModule")
        val _columnIndexOfRequiredPermission: Int = getColumnIndexOrThrow(_stmt, "requiredPermission")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMs")
        val _columnIndexOfServerEntityId: Int = getColumnIndexOrThrow(_stmt, "serverEntityId")
        val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "lastErrorCode")
        val _columnIndexOfLastErrorMessage: Int = getColumnIndexOrThrow(_stmt, "lastErrorMessage")
        val _columnIndexOfSyncGeneration: Int = getColumnIndexOrThrow(_stmt, "syncGeneration")
        val _result: PendingOperationEntity?
        if (_stmt.step()) {
          val _tmpLocalOperationId: String
          _tmpLocalOperationId = _stmt.getText(_columnIndexOfLocalOperationId)
          val _tmpPartitionKey: String
          _tmpPartitionKey = _stmt.getText(_columnIndexOfPartitionKey)
          val _tmpTenantId: String
          _tmpTenantId = _stmt.getText(_columnIndexOfTenantId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpBranchId: String
          _tmpBranchId = _stmt.getText(_columnIndexOfBranchId)
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpOperationType: String
          _tmpOperationType = _stmt.getText(_columnIndexOfOperationType)
          val _tmpLocalEntityId: String
          _tmpLocalEntityId = _stmt.getText(_columnIndexOfLocalEntityId)
          val _tmpIdempotencyKey: String
          _tmpIdempotencyKey = _stmt.getText(_columnIndexOfIdempotencyKey)
          val _tmpDependencyOperationId: String?
          if (_stmt.isNull(_columnIndexOfDependencyOperationId)) {
            _tmpDependencyOperationId = null
          } else {
            _tmpDependencyOperationId = _stmt.getText(_columnIndexOfDependencyOperationId)
          }
          val _tmpRequiredModule: String?
          if (_stmt.isNull(_columnIndexOfRequiredModule)) {
            _tmpRequiredModule = null
          } else {
            _tmpRequiredModule = _stmt.getText(_columnIndexOfRequiredModule)
          }
          val _tmpRequiredPermission: String
          _tmpRequiredPermission = _stmt.getText(_columnIndexOfRequiredPermission)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          val _tmpServerEntityId: String?
          if (_stmt.isNull(_columnIndexOfServerEntityId)) {
            _tmpServerEntityId = null
          } else {
            _tmpServerEntityId = _stmt.getText(_columnIndexOfServerEntityId)
          }
          val _tmpLastErrorCode: String?
          if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
            _tmpLastErrorCode = null
          } else {
            _tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode)
          }
          val _tmpLastErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfLastErrorMessage)) {
            _tmpLastErrorMessage = null
          } else {
            _tmpLastErrorMessage = _stmt.getText(_columnIndexOfLastErrorMessage)
          }
          val _tmpSyncGeneration: Int?
          if (_stmt.isNull(_columnIndexOfSyncGeneration)) {
            _tmpSyncGeneration = null
          } else {
            _tmpSyncGeneration = _stmt.getLong(_columnIndexOfSyncGeneration).toInt()
          }
          _result =
              PendingOperationEntity(_tmpLocalOperationId,_tmpPartitionKey,_tmpTenantId,_tmpUserId,_tmpBranchId,_tmpEntityType,_tmpOperationType,_tmpLocalEntityId,_tmpIdempotencyKey,_tmpDependencyOperationId,_tmpRequiredModule,_tmpRequiredPermission,_tmpPayloadJson,_tmpStatus,_tmpAttempts,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs,_tmpServerEntityId,_tmpLastErrorCode,_tmpLastErrorMessage,_tmpSyncGeneration)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Selects the PENDING operations in a partition that are ready to send, oldest first.
   */
  public override suspend fun pendingOperations(partitionKey: String):
      List<PendingOperationEntity> {
    // A row qualifies when it has no dependency, when its dependency in the same partition is
    // SYNCED or is FAILED, CONFLICT, REJECTED, REQUIRES_REVIEW or DISCARDED, or when no row with
    // that localOperationId exists in the partition. It is held back only while its dependency has
    // another status, such as PENDING, SYNCING or REQUIRES_AUTH. For B depending on A: A PENDING
    // hides B, A SYNCED shows B, A removed shows B.
    val _sql: String =
        """
        |
        |        SELECT p.* FROM pending_operations p
        |        WHERE p.partitionKey = ?
        |          AND p.status = 'PENDING'
        |          AND (
        |            p.dependencyOperationId IS NULL
        |            OR EXISTS (
        |                SELECT 1 FROM pending_operations d
        |                WHERE d.localOperationId = p.dependencyOperationId
        |                  AND d.partitionKey = p.partitionKey
        |                  AND d.status = 'SYNCED'
        |            )
        |            OR EXISTS (
        |                SELECT 1 FROM pending_operations d
        |                WHERE d.localOperationId = p.dependencyOperationId
        |                  AND d.partitionKey = p.partitionKey
        |                  AND d.status IN ('FAILED', 'CONFLICT', 'REJECTED', 'REQUIRES_REVIEW', 'DISCARDED')
        |            )
        |            OR NOT EXISTS (
        |                SELECT 1 FROM pending_operations d
        |                WHERE d.localOperationId = p.dependencyOperationId
        |                  AND d.partitionKey = p.partitionKey
        |            )
        |          )
        |        ORDER BY p.createdAtEpochMs
        |    
        """.trimMargin()
    // The single ? is the outer partition key; the subqueries reuse p.partitionKey instead of
    // binding it again.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, partitionKey)
        val _columnIndexOfLocalOperationId: Int = getColumnIndexOrThrow(_stmt, "localOperationId")
        val _columnIndexOfPartitionKey: Int = getColumnIndexOrThrow(_stmt, "partitionKey")
        val _columnIndexOfTenantId: Int = getColumnIndexOrThrow(_stmt, "tenantId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfBranchId: Int = getColumnIndexOrThrow(_stmt, "branchId")
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entityType")
        val _columnIndexOfOperationType: Int = getColumnIndexOrThrow(_stmt, "operationType")
        val _columnIndexOfLocalEntityId: Int = getColumnIndexOrThrow(_stmt, "localEntityId")
        val _columnIndexOfIdempotencyKey: Int = getColumnIndexOrThrow(_stmt, "idempotencyKey")
        val _columnIndexOfDependencyOperationId: Int = getColumnIndexOrThrow(_stmt, "dependencyOperationId")
        val _columnIndexOfRequiredModule: Int = getColumnIndexOrThrow(_stmt, "requiredModule")
        val _columnIndexOfRequiredPermission: Int = getColumnIndexOrThrow(_stmt, "requiredPermission")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMs")
        val _columnIndexOfServerEntityId: Int = getColumnIndexOrThrow(_stmt, "serverEntityId")
        val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "lastErrorCode")
        val _columnIndexOfLastErrorMessage: Int = getColumnIndexOrThrow(_stmt, "lastErrorMessage")
        val _columnIndexOfSyncGeneration: Int = getColumnIndexOrThrow(_stmt, "syncGeneration")
        val _result: MutableList<PendingOperationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingOperationEntity
          val _tmpLocalOperationId: String
          _tmpLocalOperationId = _stmt.getText(_columnIndexOfLocalOperationId)
          val _tmpPartitionKey: String
          _tmpPartitionKey = _stmt.getText(_columnIndexOfPartitionKey)
          val _tmpTenantId: String
          _tmpTenantId = _stmt.getText(_columnIndexOfTenantId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpBranchId: String
          _tmpBranchId = _stmt.getText(_columnIndexOfBranchId)
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpOperationType: String
          _tmpOperationType = _stmt.getText(_columnIndexOfOperationType)
          val _tmpLocalEntityId: String
          _tmpLocalEntityId = _stmt.getText(_columnIndexOfLocalEntityId)
          val _tmpIdempotencyKey: String
          _tmpIdempotencyKey = _stmt.getText(_columnIndexOfIdempotencyKey)
          val _tmpDependencyOperationId: String?
          if (_stmt.isNull(_columnIndexOfDependencyOperationId)) {
            _tmpDependencyOperationId = null
          } else {
            _tmpDependencyOperationId = _stmt.getText(_columnIndexOfDependencyOperationId)
          }
          val _tmpRequiredModule: String?
          if (_stmt.isNull(_columnIndexOfRequiredModule)) {
            _tmpRequiredModule = null
          } else {
            _tmpRequiredModule = _stmt.getText(_columnIndexOfRequiredModule)
          }
          val _tmpRequiredPermission: String
          _tmpRequiredPermission = _stmt.getText(_columnIndexOfRequiredPermission)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          val _tmpServerEntityId: String?
          if (_stmt.isNull(_columnIndexOfServerEntityId)) {
            _tmpServerEntityId = null
          } else {
            _tmpServerEntityId = _stmt.getText(_columnIndexOfServerEntityId)
          }
          val _tmpLastErrorCode: String?
          if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
            _tmpLastErrorCode = null
          } else {
            _tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode)
          }
          val _tmpLastErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfLastErrorMessage)) {
            _tmpLastErrorMessage = null
          } else {
            _tmpLastErrorMessage = _stmt.getText(_columnIndexOfLastErrorMessage)
          }
          val _tmpSyncGeneration: Int?
          if (_stmt.isNull(_columnIndexOfSyncGeneration)) {
            _tmpSyncGeneration = null
          } else {
            _tmpSyncGeneration = _stmt.getLong(_columnIndexOfSyncGeneration).toInt()
          }
          _item =
              PendingOperationEntity(_tmpLocalOperationId,_tmpPartitionKey,_tmpTenantId,_tmpUserId,_tmpBranchId,_tmpEntityType,_tmpOperationType,_tmpLocalEntityId,_tmpIdempotencyKey,_tmpDependencyOperationId,_tmpRequiredModule,_tmpRequiredPermission,_tmpPayloadJson,_tmpStatus,_tmpAttempts,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs,_tmpServerEntityId,_tmpLastErrorCode,_tmpLastErrorMessage,_tmpSyncGeneration)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts queue rows whose status is one of the seven listed; SYNCED and DISCARDED rows are not
   * counted.
   */
  public override suspend fun unresolvedOperationCount(partitionKey: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM pending_operations WHERE partitionKey = ? AND status IN ('PENDING', 'SYNCING', 'FAILED', 'CONFLICT', 'REJECTED', 'REQUIRES_REVIEW', 'REQUIRES_AUTH')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, partitionKey)
        val _result: Int
        // COUNT(*) always returns one row, so the 0 fallback only covers a statement that yields
        // none; the Long count is narrowed to Int.
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the cached records of one type in a partition, keeping any record that an unresolved
   * queue row still refers to.
   */
  public override suspend fun clearRecords(partitionKey: String, entityType: String) {
    // A record survives when some pending_operations row has the same partitionKey and entityType,
    // a localEntityId equal to its recordId, and one of the seven unresolved statuses. For
    // example, record local-5 with a FAILED operation stays, while one whose only operation is
    // SYNCED is deleted.
    val _sql: String = "DELETE FROM cached_records WHERE partitionKey = ? AND entityType = ? AND NOT EXISTS (SELECT 1 FROM pending_operations p WHERE p.partitionKey = cached_records.partitionKey AND p.entityType = cached_records.entityType AND p.localEntityId = cached_records.recordId AND p.status IN ('PENDING', 'SYNCING', 'FAILED', 'CONFLICT', 'REJECTED', 'REQUIRES_REVIEW', 'REQUIRES_AUTH'))"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, partitionKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, entityType)
        // A single step runs the DELETE to completion; it returns no rows, and the deleted count
        // is not reported.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes exactly the record matching all three keys, with no check against the queue, unlike
   * clearRecords; a missing row changes nothing.
   */
  public override suspend fun removeLocalRecord(
    partitionKey: String,
    entityType: String,
    recordId: String,
  ) {
    val _sql: String = "DELETE FROM cached_records WHERE partitionKey = ? AND entityType = ? AND recordId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, partitionKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, entityType)
        _argIndex = 3
        _stmt.bindText(_argIndex, recordId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Puts every SYNCING row in the partition back to PENDING with a new updatedAtEpochMs, so
   * pendingOperations and claimPendingOperation can take it again; attempts keeps its value.
   */
  public override suspend fun recoverInterruptedSync(partitionKey: String, now: Long) {
    val _sql: String = "UPDATE pending_operations SET status = 'PENDING', updatedAtEpochMs = ? WHERE partitionKey = ? AND status = 'SYNCING'"
    // Runs as a write transaction, so the status change lands as one step and Flows watching
    // pending_operations re-emit.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindText(_argIndex, partitionKey)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Pauses sending for the partition: PENDING and SYNCING rows become REQUIRES_AUTH with the
   * SESSION_REQUIRED code and a fixed Arabic message, which keeps them out of pendingOperations
   * until resumed. Rows in other statuses are untouched.
   */
  public override suspend fun pauseOperationsForAuthentication(partitionKey: String, now: Long) {
    val _sql: String = "UPDATE pending_operations SET status = 'REQUIRES_AUTH', lastErrorCode = 'SESSION_REQUIRED', lastErrorMessage = 'سجّل الدخول بالحساب نفسه لإكمال المزامنة؛ بقيت العملية محفوظة', updatedAtEpochMs = ? WHERE partitionKey = ? AND status IN ('PENDING', 'SYNCING')"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindText(_argIndex, partitionKey)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reverses the pause: REQUIRES_AUTH rows go back to PENDING with both error fields cleared.
   */
  public override suspend fun resumeOperationsAfterAuthentication(partitionKey: String, now: Long):
      Int {
    val _sql: String = "UPDATE pending_operations SET status = 'PENDING', lastErrorCode = NULL, lastErrorMessage = NULL, updatedAtEpochMs = ? WHERE partitionKey = ? AND status = 'REQUIRES_AUTH'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindText(_argIndex, partitionKey)
        _stmt.step()
        // The count is read right after step, on the same connection, so it reports the rows this
        // UPDATE changed. Three paused rows give 3; none gives 0.
        getTotalChangedRows(_connection).toInt()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Only PENDING rows become REJECTED, with the BRANCH_CONTEXT_CHANGED code and a fixed Arabic
   * message; SYNCING and REQUIRES_AUTH rows keep their status. A REJECTED dependency also releases
   * its dependents in pendingOperations.
   */
  public override suspend fun rejectPendingOperationsForBranchChange(partitionKey: String,
      now: Long) {
    val _sql: String = "UPDATE pending_operations SET status = 'REJECTED', lastErrorCode = 'BRANCH_CONTEXT_CHANGED', lastErrorMessage = 'تغير الفرع منذ إنشاء العملية؛ احتفظنا بالبيانات ولم نرسلها إلى فرع آخر', updatedAtEpochMs = ? WHERE partitionKey = ? AND status = 'PENDING'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindText(_argIndex, partitionKey)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves one CONFLICT row to DISCARDED with the USER_ARCHIVED_CONFLICT code and a fixed Arabic
   * message.
   */
  public override suspend fun archiveConflict(
    id: String,
    partitionKey: String,
    now: Long,
  ): Int {
    val _sql: String = "UPDATE pending_operations SET status = 'DISCARDED', lastErrorCode = 'USER_ARCHIVED_CONFLICT', lastErrorMessage = 'أرشفت العملية محليًا؛ بقيت بياناتها محفوظة ولن يعاد إرسالها', updatedAtEpochMs = ? WHERE localOperationId = ? AND partitionKey = ? AND status = 'CONFLICT'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _argIndex = 3
        _stmt.bindText(_argIndex, partitionKey)
        _stmt.step()
        // Returns the changed row count, which is 0 when the id and partition do not match or the
        // row is not in CONFLICT, letting the caller tell an archive from a no-op.
        getTotalChangedRows(_connection).toInt()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Requeues an operation only when every condition holds: matching id and partition, entityType
   * sales-invoices, operationType create, status REQUIRES_REVIEW and lastErrorCode
   * SERVER_APPROVAL_REQUIRED. Any other row gives 0.
   */
  public override suspend fun retryServerApprovedInvoice(
    id: String,
    partitionKey: String,
    now: Long,
  ): Int {
    // Clearing the error code means a second call returns 0, because the row no longer carries
    // SERVER_APPROVAL_REQUIRED or REQUIRES_REVIEW.
    val _sql: String = "UPDATE pending_operations SET status = 'PENDING', lastErrorCode = NULL, lastErrorMessage = NULL, updatedAtEpochMs = ? WHERE localOperationId = ? AND partitionKey = ? AND entityType = 'sales-invoices' AND operationType = 'create' AND status = 'REQUIRES_REVIEW' AND lastErrorCode = 'SERVER_APPROVAL_REQUIRED'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _argIndex = 3
        _stmt.bindText(_argIndex, partitionKey)
        _stmt.step()
        getTotalChangedRows(_connection).toInt()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks one PENDING operation as SYNCING and adds one to attempts, so 2 becomes 3. It returns 1
   * when this call took the row and 0 when the row was not PENDING. The match is by
   * localOperationId alone, with no partition filter.
   */
  public override suspend fun claimPendingOperation(id: String, now: Long): Int {
    // The status check and the change are one UPDATE inside a write transaction, so two claims for
    // the same id cannot both succeed: the second finds SYNCING and changes nothing.
    val _sql: String = "UPDATE pending_operations SET status = 'SYNCING', attempts = attempts + 1, updatedAtEpochMs = ? WHERE localOperationId = ? AND status = 'PENDING'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection).toInt()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes the outcome of a send for one operation in a partition without checking its current
   * status. Passing null for serverEntityId, errorCode or errorMessage stores NULL and so clears
   * any earlier value; attempts is not changed.
   */
  public override suspend fun updateOperationResult(
    id: String,
    partitionKey: String,
    status: String,
    serverEntityId: String?,
    errorCode: String?,
    errorMessage: String?,
    now: Long,
  ) {
    // Placeholders 1 to 7 are bound in the order of this text: the four SET values, then
    // updatedAtEpochMs, then the two WHERE keys.
    val _sql: String = "UPDATE pending_operations SET status = ?, serverEntityId = ?, lastErrorCode = ?, lastErrorMessage = ?, updatedAtEpochMs = ? WHERE localOperationId = ? AND partitionKey = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        if (serverEntityId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, serverEntityId)
        }
        _argIndex = 3
        if (errorCode == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, errorCode)
        }
        _argIndex = 4
        if (errorMessage == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, errorMessage)
        }
        _argIndex = 5
        _stmt.bindLong(_argIndex, now)
        _argIndex = 6
        _stmt.bindText(_argIndex, id)
        _argIndex = 7
        _stmt.bindText(_argIndex, partitionKey)
        // Nothing is returned, so a wrong id or partition updates no row and raises no error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The empty list means no type converters are needed, since every column maps directly to text
     * or an integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
