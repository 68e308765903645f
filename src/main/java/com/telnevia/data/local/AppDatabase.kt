/*
 * Declares the Room database for the Wifi, SmsCodeRecord, UpdateResult and UpdateLog tables and
 * hands out one DAO for each. A single instance is built the first time instance is read, through
 * the Holder object. It opens the database file in the application's database directory. It uses a
 * passphrase obtained for the package name and passes it to the open-helper factory from the
 * encryption package. Databases still at schema version 1 get their old tables renamed during the
 * upgrade to version 2.
 */
package com.telnevia.data.local

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import cn.wandersnail.commons.base.entity.DatabaseContext
import cn.wandersnail.commons.util.DbUtils
import com.telnevia.basic.BaseApplication
import com.telnevia.data.local.converter.DataConverter
import com.telnevia.data.local.dao.SmsCodeRecordDao
import com.telnevia.data.local.dao.UpdateLogDao
import com.telnevia.data.local.dao.UpdateResultDao
import com.telnevia.data.local.dao.WifiDao
import com.telnevia.data.local.encryption.SafeHelperFactory
import com.telnevia.data.local.entity.SmsCodeRecord
import com.telnevia.data.local.entity.UpdateLog
import com.telnevia.data.local.entity.UpdateResult
import com.telnevia.data.local.entity.Wifi
import com.telnevia.jni.privateinfo.PrivateInfoProvider
import java.io.File

@Database(entities = [Wifi::class, SmsCodeRecord::class, UpdateResult::class, UpdateLog::class], version = 2, exportSchema = false)
@TypeConverters(DataConverter::class)
abstract class AppDatabase : RoomDatabase() {
    companion object {
        /**
         * Reading this first triggers class initialization of Holder, which the JVM runs once and
         * thread-safely, so every caller shares one database.
         */
        val instance: AppDatabase get() = Holder.database
    }

    abstract fun wifiDao(): WifiDao
    abstract fun smsCodeRecordDao(): SmsCodeRecordDao
    abstract fun updateResultDao(): UpdateResultDao
    abstract fun updateLogDao(): UpdateLogDao

    private object Holder {
        val database : AppDatabase = newDatabaseInstance()

        private fun newDatabaseInstance(): AppDatabase {
            val app = BaseApplication.instance
            val context = DatabaseContext(app, File(app.directoryManager.databasePath))
            val passphrase = PrivateInfoProvider.getDatabasePassphrase(app.packageName).toByteArray()
            val factory = SafeHelperFactory(passphrase)
            return Room.databaseBuilder(context, AppDatabase::class.java, "feiyu_on.db")
                .addMigrations(Migration1To2())
                .openHelperFactory(factory)
                .build()
        }
    }

    /**
     * Renames the version 1 tables to the names the UpdateResult and UpdateLog entities declare; a
     * rename keeps the existing rows.
     */
    private class Migration1To2 : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            DbUtils.renameTable(database, "UpgradeResult", "UpdateResult")
            DbUtils.renameTable(database, "UpgradeLog", "UpdateLog")
        }
    }

    private class Migration2To3 : Migration(2, 3) {
        override fun migrate(database: SupportSQLiteDatabase) {
        }
    }
}
