package net.zetetic.database.sqlcipher

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

/**
 * Host stand-in for sqlcipher-android's helper factory (tests and the start command only): its
 * native code is built for Android and can't run on the JVM, so the database opens unencrypted
 * through the framework SQLite that Robolectric serves, and the passphrase is ignored. It comes
 * before the AAR's class of the same name on the test class path.
 */
class SupportOpenHelperFactory(@Suppress("UNUSED_PARAMETER") password: ByteArray) :
    SupportSQLiteOpenHelper.Factory by FrameworkSQLiteOpenHelperFactory()
