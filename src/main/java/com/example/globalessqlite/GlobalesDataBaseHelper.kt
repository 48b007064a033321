/*
 * Owns the app's local SQLite database. onCreate builds six tables and seeds one conf row and the
 * room list from app resources. The other methods read those tables or replace their contents.
 * Parts arrive as Parte objects and are written column by column through PARTES_COLUMNS, which
 * must stay in the same order as the field list in insertPartes. Outgoing URLs are appended to
 * urls, whose autoincrement id keeps insertion order, and each deleteAll method empties one table.
 * readableDatabase and writableDatabase open the file on first use, so onCreate runs on the first
 * call of whichever method comes first.
 */
package com.example.globalessqlite

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class GlobalesDataBaseHelper(private val context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "globales.db"
        private const val DATABASE_VERSION = 1
        /**
         * Column order is the contract with insertPartes: column i receives the i-th Parte field.
         * The first entry must stay id, because onCreate declares it separately as the primary
         * key.
         */
        private val PARTES_COLUMNS = listOf(
            "id", "fch_ape", "descripcion", "hor_ape", "usu_ape", "tip_part", "tip_part_name", "estado",
            "urg", "cri", "hab", "zon_com", "obs", "mot_esp", "dias_esp", "asignado_a"
        )
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE conf (clave TEXT, psw TEXT, id_edf TEXT, perfil TEXT, modo_test INTEGER)")
        db.execSQL("CREATE TABLE conf_aux (clave TEXT, valor TEXT)")
        db.execSQL("CREATE TABLE habs (num TEXT PRIMARY KEY)")
        db.execSQL("CREATE TABLE partes_tipo_lista (tipo TEXT PRIMARY KEY)")
        db.execSQL("CREATE TABLE urls (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT)")
        // Dropping id and joining the rest gives "id TEXT PRIMARY KEY, fch_ape TEXT, descripcion
        // TEXT, …, asignado_a TEXT", so every Partes column is text and a part is identified by
        // its id alone.
        db.execSQL("CREATE TABLE Partes (id TEXT PRIMARY KEY, " + PARTES_COLUMNS.drop(1).joinToString { "$it TEXT" } + ")")

        // Configuración y habitaciones del hotel que vienen con la app
        val res = context.resources
        val conf = ContentValues()
        conf.put("clave", res.getString(R.string.conf_clave))
        conf.put("psw", res.getString(R.string.conf_psw))
        conf.put("id_edf", res.getString(R.string.conf_id_edf))
        conf.put("perfil", res.getString(R.string.conf_perfil))
        // The Boolean is stored as an integer, and getConfig later treats only 1 as true.
        conf.put("modo_test", res.getBoolean(R.bool.conf_modo_test))
        db.insert("conf", null, conf)
        // Each array entry becomes one habs row. Because num is the primary key, a repeated number
        // is not stored twice: insert reports the conflict by returning -1 rather than throwing.
        for (hab in res.getStringArray(R.array.conf_habitaciones)) {
            val values = ContentValues()
            values.put("num", hab)
            db.insert("habs", null, values)
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun getConfig(): List<Config> {
        val configs = mutableListOf<Config>()
        // An empty conf table yields an empty list, which callers take as "no configuration".
        readableDatabase.rawQuery("SELECT clave, psw, id_edf, perfil, modo_test FROM conf", null).use { c ->
            while (c.moveToNext()) {
                // Any modo_test value other than 1, including 0, reads as false.
                configs.add(Config(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4) == 1))
            }
        }
        return configs
    }

    fun existeHab(hab: String): Boolean {
        // Exact text match on num. moveToFirst is true as soon as at least one row matched, and
        // the cursor is closed by use either way.
        readableDatabase.rawQuery("SELECT 1 FROM habs WHERE num = ?", arrayOf(hab)).use { c ->
            return c.moveToFirst()
        }
    }

    fun getPartesTipoLista(): List<ParteTipoLista> {
        val tipos = mutableListOf<ParteTipoLista>()
        // Sorted by tipo in SQLite's default byte-wise order, so callers can show the list as it
        // comes.
        readableDatabase.rawQuery("SELECT tipo FROM partes_tipo_lista ORDER BY tipo", null).use { c ->
            while (c.moveToNext()) {
                tipos.add(ParteTipoLista(c.getString(0)))
            }
        }
        return tipos
    }

    fun insertUrl(url: String) {
        val values = ContentValues()
        values.put("url", url)
        writableDatabase.insert("urls", null, values)
    }

    /**
     * All parts are written in one transaction. If any insert throws, setTransactionSuccessful is
     * skipped and endTransaction rolls every row back, so a sync either lands whole or not at all.
     */
    fun insertPartes(partes: List<Parte>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            for (p in partes) {
                val fields = listOf(
                    p.idParte, p.fechaApertura, p.descripcion, p.horaApertura, p.usuarioApertura, p.tipoParte,
                    p.tipoParteNombre, p.estado, p.urgente, p.critico, p.habitacion, p.zonaComun,
                    p.observaciones, p.motivoEspecial, p.diasEspeciales, p.asignadoA
                )
                val values = ContentValues()
                // zip pairs by position and would silently drop the extras if the two lists ever
                // differed in length; both hold sixteen entries.
                PARTES_COLUMNS.zip(fields).forEach { (column, field) -> values.put(column, field) }
                // REPLACE deletes any row with the same id before inserting, so re-syncing a part
                // overwrites all its columns rather than failing.
                db.insertWithOnConflict("Partes", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun insertParteTipoLista(tipos: List<ParteTipoLista>) {
        for (t in tipos) {
            val values = ContentValues()
            values.put("tipo", t.tipo)
            // IGNORE leaves an existing tipo untouched and skips the duplicate without error. Each
            // row is a separate write with no surrounding transaction.
            writableDatabase.insertWithOnConflict("partes_tipo_lista", null, values, SQLiteDatabase.CONFLICT_IGNORE)
        }
    }

    /**
     * A null where clause deletes every row but keeps the table, so later inserts still work.
     */
    fun deleteAllConf() {
        writableDatabase.delete("conf", null, null)
    }

    fun deleteAllConfAux() {
        writableDatabase.delete("conf_aux", null, null)
    }

    fun deleteAllHabs() {
        writableDatabase.delete("habs", null, null)
    }

    fun deleteAllPartes() {
        writableDatabase.delete("Partes", null, null)
    }

    fun deleteAllUrls() {
        writableDatabase.delete("urls", null, null)
    }
}
