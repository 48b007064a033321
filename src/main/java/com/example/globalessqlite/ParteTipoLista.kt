/*
 * Holds one part-type name, stored as one partes_tipo_lista row.
 */
package com.example.globalessqlite

data class ParteTipoLista(val tipo: String)
