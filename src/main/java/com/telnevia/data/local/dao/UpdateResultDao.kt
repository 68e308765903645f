/*
 * Room queries over UpdateResult rows, each identified by its startTime. Lists come back newest
 * first.
 */
package com.telnevia.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.telnevia.data.local.entity.UpdateResult
import io.reactivex.Completable
import io.reactivex.Single

@Dao
interface UpdateResultDao {
    @Query("select * from updateresult order by startTime desc")
    fun loadAll(): Single<List<UpdateResult>>

    @Query("select * from updateresult where deviceAddr = :deviceAddr order by startTime desc")
    fun loadByDeviceAddr(deviceAddr: String): Single<List<UpdateResult>>

    /**
     * startTime is the primary key, so at most one row matches. Room fails the Single when none
     * does.
     */
    @Query("select * from updateresult where startTime = :startTime")
    fun load(startTime: Long): Single<UpdateResult>

    /**
     * REPLACE overwrites an earlier result saved with the same startTime.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(result: UpdateResult): Completable

    @Query("delete from updateresult where startTime = :startTime")
    fun delete(startTime: Long)

    @Query("delete from updateresult")
    fun deleteAll()
}
