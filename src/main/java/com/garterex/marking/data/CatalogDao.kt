/*
 * Room DAO for the catalog table: wipe it, bulk insert with replace on a matching id, and look up
 * one row by barcode or by id.
 */
package com.garterex.marking.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CatalogDao {

    @Query("DELETE FROM catalog")
    suspend fun clearCatalog()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCatalog(items: List<CatalogEntity>)

    /**
     * Matches the barcode column, not gtinUnit or gtinPack.
     */
    @Query("SELECT * FROM catalog WHERE barcode = :gtin LIMIT 1")
    suspend fun findByGtin(gtin: String): CatalogEntity?

    @Query("SELECT * FROM catalog WHERE id = :skuId LIMIT 1")
    suspend fun getById(skuId: String): CatalogEntity?
}
