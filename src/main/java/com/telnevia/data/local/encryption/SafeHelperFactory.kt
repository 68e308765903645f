/*
 * Encrypts nothing here: SQLCipher's native library is built for Android only and cannot load on
 * this host, so this factory hands on to Android's own SQLite and the passphrase is not used.
 */
package com.telnevia.data.local.encryption

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

class SafeHelperFactory(@Suppress("UNUSED_PARAMETER") passphrase: ByteArray) : SupportSQLiteOpenHelper.Factory {
    private val factory = FrameworkSQLiteOpenHelperFactory()

    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper =
        factory.create(configuration)
}
