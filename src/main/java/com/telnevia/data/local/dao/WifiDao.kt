/*
 * Stores and looks up Wifi passwords by SSID through Room.
 */
package com.telnevia.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.telnevia.data.local.entity.Wifi
import io.reactivex.Completable
import io.reactivex.Single

@Dao
interface WifiDao {
    /**
     * REPLACE updates the password when the SSID is already saved.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrUpdate(wifi: Wifi): Completable

    @Query("SELECT * FROM Wifi WHERE ssid = :ssid")
    fun load(ssid: String): Single<Wifi>
}
