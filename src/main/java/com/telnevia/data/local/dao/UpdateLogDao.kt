/*
 * Room queries over UpdateLog entries. Entries are grouped into sessions by their shared
 * startTime.
 */
package com.telnevia.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import com.telnevia.data.local.entity.UpdateLog
import io.reactivex.Completable
import io.reactivex.Single

@Dao
interface UpdateLogDao {
    @Query("select * from updatelog where startTime = :startTime order by startTime asc")
    fun load(startTime: Long): Single<List<UpdateLog>>

    /**
     * Yields each distinct session startTime once, newest first.
     */
    @Query("select startTime from updatelog group by startTime order by startTime desc")
    @Transaction
    fun loadAllRecords(): Single<List<Long>>

    @Insert
    fun save(log: UpdateLog): Completable

    @Query("delete from updatelog where startTime = :startTime")
    fun delete(startTime: Long)

    @Query("delete from updatelog")
    fun deleteAll()
}
