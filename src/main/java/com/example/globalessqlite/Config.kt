/*
 * Holds one row of the conf table, with modo_test as a Boolean.
 */
package com.example.globalessqlite

data class Config(
    val clave: String,
    val psw: String,
    val idEdf: String,
    val perfil: String,
    val modoTest: Boolean
)
