/*
 * Carries one parte as sixteen strings, in the same order as the Partes columns that insertPartes
 * writes. It is Serializable so a whole part can travel as the "parte" Intent extra.
 */
package com.example.globalessqlite

import java.io.Serializable

data class Parte(
    val idParte: String,
    val fechaApertura: String,
    val descripcion: String,
    val horaApertura: String,
    val usuarioApertura: String,
    val tipoParte: String,
    val tipoParteNombre: String,
    val estado: String,
    val urgente: String,
    val critico: String,
    val habitacion: String,
    val zonaComun: String,
    val observaciones: String,
    val motivoEspecial: String,
    val diasEspeciales: String,
    val asignadoA: String
) : Serializable
