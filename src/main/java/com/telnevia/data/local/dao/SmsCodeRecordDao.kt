/*
 * Room access to SmsCodeRecord rows keyed by phone number, returned as RxJava types.
 */
package com.telnevia.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.telnevia.data.local.entity.SmsCodeRecord
import io.reactivex.Completable
import io.reactivex.Single

@Dao
interface SmsCodeRecordDao {
    @Query("SELECT * FROM smscoderecord WHERE phone = :phone")
    fun load(phone: String): Single<SmsCodeRecord>

    /**
     * REPLACE overwrites the row for a phone already stored, so each number keeps one timestamp.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrUpdate(record: SmsCodeRecord): Completable
}
