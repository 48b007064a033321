/*
 * Gives typed access to the fifteen views of the part form. Each property is looked up by id once,
 * when the binding is built around the inflated root, so later reads need no search. The root of
 * activity_parte_formulario must be a ScrollView, or the cast in inflate fails.
 * ParteFormularioTest reads an activity's private binding field to drive these same views.
 */
package com.example.globalessqlite.databinding

import android.view.LayoutInflater
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import com.example.globalessqlite.R

// Enlace de vistas de activity_parte_formulario.xml, escrito como lo genera view binding.
class ActivityParteFormularioBinding private constructor(val root: ScrollView) {
    val txtParte: TextView = root.findViewById(R.id.txtParte)
    val txtAsignado: TextView = root.findViewById(R.id.txtAsignado)
    val btnAsignar: Button = root.findViewById(R.id.btnAsignar)
    val etZona: EditText = root.findViewById(R.id.etZona)
    val etHab: EditText = root.findViewById(R.id.etHab)
    val tipParte: AutoCompleteTextView = root.findViewById(R.id.tipParte)
    val etApertura: EditText = root.findViewById(R.id.etApertura)
    val etObs: EditText = root.findViewById(R.id.etObs)
    val etDiasEspera: EditText = root.findViewById(R.id.etDiasEspera)
    val btnDiasEspera: Button = root.findViewById(R.id.btnDiasEspera)
    val etObsDiasEsp: EditText = root.findViewById(R.id.etObsDiasEsp)
    val etObsChat: EditText = root.findViewById(R.id.etObsChat)
    val btnEnviarChat: Button = root.findViewById(R.id.btnEnviarChat)
    val btnAccionParte: Button = root.findViewById(R.id.btnAccionParte)
    val btnVolver: Button = root.findViewById(R.id.btnVolver)

    companion object {
        // @JvmStatic lets Java call inflate on the class itself. Inflating with a null parent and
        // attachToRoot false leaves the root detached, so it still has to be set as the content
        // view.
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityParteFormularioBinding =
            ActivityParteFormularioBinding(inflater.inflate(R.layout.activity_parte_formulario, null, false) as ScrollView)
    }
}
