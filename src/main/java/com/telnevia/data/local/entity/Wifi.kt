/*
 * Room row saving a Wifi password under its SSID, the primary key.
 */
package com.telnevia.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
class Wifi(@PrimaryKey val ssid: String, var password: String)
