/*
 * Lets the user view and act on an existing maintenance report ("parte") or create a new one. The
 * mode depends on whether the launching intent carries a Parte. Each action runs the same way:
 * read the first Config row from GlobalesDataBaseHelper, change the local Partes table (except
 * creation, which only queues), build a request string with `@`-separated `key:value` pairs, store
 * it through db.insertUrl, then close the screen. No network call happens here; sending the stored
 * requests is left to whatever reads them. modoTest only switches `modo=test` and `modo=real`, so
 * the test and real branches must be kept identical in everything else.
 */
package com.example.globalessqlite

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.globalessqlite.databinding.ActivityParteFormularioBinding
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Locale

/**
 * One activity covers both modes: with a Parte extra it configures the view and action buttons in
 * onCreate, and without one it becomes a creation form whose type dropdown is filled in onResume.
 */
class ParteFormulario : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener or onResume can run, so every handler can use it
     * without a check.
     */
    private lateinit var binding: ActivityParteFormularioBinding
    /**
     * Shared helper used for config lookups, room checks and queuing requests; the actualizar*
     * methods open their own separate helper instead.
     */
    private lateinit var db: GlobalesDataBaseHelper

    /**
     * Produces 12 digits: day, month, two-digit year, hour, minute, second. It is sent as the
     * `random` value, so two creations within the same second get the same value.
     */
    private fun getCurrentTimestamp(): String {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("ddMMyyHHmmss"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityParteFormularioBinding.inflate(layoutInflater)
        setContentView(binding.root)

        db = GlobalesDataBaseHelper(this)

        // The `as?` cast yields null both when the extra is missing and when it is not a Parte,
        // and either case selects creation mode.
        val parte = intent.getSerializableExtra("parte") as? Parte
        // Only read in creation mode, where a non-empty value pre-fills and locks the room field.
        val habNum = intent.getStringExtra("habNum")

        if (parte != null) {
            binding.txtParte.text = "Parte:\n"+parte.idParte
            // The string "0" means nobody is assigned, so only then is the assign button offered;
            // otherwise the assignee is shown as a label instead.
            if (parte.asignadoA == "0") {
                binding.btnAsignar.visibility = View.VISIBLE
            } else {
                binding.txtAsignado.text = "Asignado a:\n"+parte.asignadoA
                binding.txtAsignado.visibility = View.VISIBLE
            }
            // Location cannot change for an existing report, so both fields are locked before one
            // of them is filled.
            binding.etZona.isEnabled = false
            binding.etHab.isEnabled = false
            // Zone takes priority: if zonaComun is non-empty the room is not shown, even if
            // habitacion also has a value.
            if (parte.zonaComun.isNotEmpty()) {
                binding.etZona.text = Editable.Factory.getInstance().newEditable(parte.zonaComun)
            } else {
                binding.etHab.text = Editable.Factory.getInstance().newEditable(parte.habitacion)
            }
            binding.tipParte.text = Editable.Factory.getInstance().newEditable(parte.tipoParteNombre)
            // Joined as user, time and date with " - " between them, e.g. "ana - 10:15 - <date>";
            // it is display text only.
            binding.etApertura.setText(parte.usuarioApertura+" - "+parte.horaApertura+" - "+parte.fechaApertura)
            binding.etObs.text = Editable.Factory.getInstance().newEditable(parte.descripcion)
            binding.etObs.isEnabled = false // Desactiva la edición
            binding.etObs.isFocusable = false // Asegura que el campo no reciba enfoque
            // Left editable: this value and etObsDiasEsp are what btnDiasEspera, close and reopen
            // send as dias_esp and motesp.
            binding.etDiasEspera.text = Editable.Factory.getInstance().newEditable(parte.diasEspeciales)

            // Pressing Done or Enter in the days field moves the cursor to the wait-reason field
            // instead of closing the keyboard.
            binding.etDiasEspera.setOnEditorActionListener { _, actionId, _ ->
                when (actionId) {
                    EditorInfo.IME_ACTION_DONE, EditorInfo.IME_NULL -> {
                        // Pasar el enfoque al siguiente campo
                        binding.etObsDiasEsp.requestFocus()
                        true
                    }
                    else -> false
                }
            }

            binding.etObsDiasEsp.text = Editable.Factory.getInstance().newEditable(parte.motivoEspecial)

            // Stored chat text uses the marker "#n#" for line breaks, so "a#n#b" is shown on two
            // lines. The raw field itself is not converted.
            val newTextChat = parte.observaciones.replace("#n#", "\n")
            binding.etObsChat.text = Editable.Factory.getInstance().newEditable(newTextChat)

            // Configuración para el campo de texto
            binding.etObsChat.isEnabled = true // Campo de texto habilitado

            // Configura para que sea multilínea
            binding.etObsChat.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE

            // Permitir la selección de texto y copiado, pero evitar la edición (deshabilitar el teclado)
            binding.etObsChat.setTextIsSelectable(true)

            // Deshabilitar el teclado y desactivar cualquier intento de edición
            binding.etObsChat.keyListener = null // Evita que el teclado se active


            // Compared in lowercase, so "A" and "a" match. A state other than a, c or e leaves the
            // button's layout text and style unchanged, but its click still runs as a reopen.
            when {
                parte.estado.lowercase() == "a" -> {
                    // Cambiar texto
                    binding.btnAccionParte.text = "Cerrar Parte"
                    binding.btnAccionParte.setTextColor(Color.WHITE)
                    binding.btnAccionParte.setBackgroundColor(Color.parseColor("#FC535B"))
                }

                parte.estado.lowercase() == "c" -> {
                    // Cambiar texto
                    binding.btnAccionParte.text = "Reabrir Parte"
                    binding.btnAccionParte.setTextColor(Color.BLACK)
                    binding.btnAccionParte.setBackgroundColor(Color.parseColor("#B9EE84"))
                }

                parte.estado.lowercase() == "e" -> {
                    // Cambiar texto
                    binding.btnAccionParte.text = "Cerrar Parte"
                    binding.btnAccionParte.setTextColor(Color.BLACK)
                    binding.btnAccionParte.setBackgroundColor(Color.parseColor("#ADD8E6"))
                }
            }

            // Config is re-read at click time rather than captured in onCreate. If the table is
            // empty the click does nothing and the screen stays open.
            binding.btnAccionParte.setOnClickListener {

                val configList = db.getConfig()
                if (configList.isNotEmpty()) {
                    val config = configList[0] // Fetch the first Config item
                    // Determina la acción en función del estado actual del parte
                    val action = when {
                        parte.estado.lowercase() == "a" -> "C" // Si el estado es "a", cambia a "c" (cerrar)
                        parte.estado.lowercase() == "e" -> "C" // Si el estado es "e", también cierra
                        else -> "A" // En cualquier otro estado, reabre
                    }

                    // Closing asks for the closer's name in a dialog before anything is written;
                    // reopening writes and queues at once.
                    if(action == "C"){
                        val input = EditText(this)
                        input.hint = "Nombre"

                        AlertDialog.Builder(this)
                            .setTitle("Confirmación")
                            .setMessage("Por favor, ingrese su nombre para cerrar:")
                            .setView(input)
                            .setPositiveButton("Aceptar") { _, _ ->
                                val nombre = input.text.toString()
                                // With an empty name only a toast appears; the dialog still
                                // closes, nothing is written and the activity stays open.
                                if (nombre.isNotEmpty()) {
                                    // The local state is written before the request is queued, so
                                    // lists read from Partes show the new state even before the
                                    // queued request is sent.
                                    actualizarAccionEnBaseDeDatos(parte.idParte, action)

                                    // Manejo del modo test o real
                                    val urlRequest: String
                                    if (config.modoTest) {
                                        // usuario is clave and the typed name, each URL-encoded
                                        // and joined by "-". dias_esp is inserted without
                                        // encoding, unlike motesp.
                                        urlRequest = "http://pms.example/ghot/api/api.php?" +
                                                "modo=test&vars=clave:${config.clave}@psw:${config.psw}@" +
                                                "acc:partes_estado_mod_kotlin@estado:${action}@id:${parte.idParte}@" +
                                                "usuario:${URLEncoder.encode(config.clave, "UTF-8")}-${URLEncoder.encode(nombre, "UTF-8")}@" +
                                                "motesp:${URLEncoder.encode(binding.etObsDiasEsp.text.toString(), "UTF-8")}@dias_esp:${binding.etDiasEspera.text}"
                                    } else {
                                        urlRequest = "http://pms.example/ghot/api/api.php?" +
                                                "modo=real&vars=clave:${config.clave}@psw:${config.psw}@" +
                                                "acc:partes_estado_mod_kotlin@estado:${action}@id:${parte.idParte}@" +
                                                "usuario:${URLEncoder.encode(config.clave, "UTF-8")}-${URLEncoder.encode(nombre, "UTF-8")}@" +
                                                "motesp:${URLEncoder.encode(binding.etObsDiasEsp.text.toString(), "UTF-8")}@dias_esp:${binding.etDiasEspera.text}"
                                    }

                                    // Queued for later sending; finish() returns to the previous
                                    // screen as soon as the row is stored.
                                    db.insertUrl(urlRequest)
                                    finish()
                                } else {
                                    Toast.makeText(this, "El nombre no puede estar vacío", Toast.LENGTH_SHORT).show()
                                }
                            }
                            .setNegativeButton("Cancelar") { dialog, _ ->
                                dialog.dismiss()
                            }
                            .show()
                    }else{
                        // Reopen path: the same request shape, but usuario is the report's opening
                        // user, encoded, rather than a typed name.
                        actualizarAccionEnBaseDeDatos(parte.idParte, action)

                        // Manejo del modo test o real
                        val urlRequest: String
                        if (config.modoTest) {
                            urlRequest = "http://pms.example/ghot/api/api.php?" +
                                    "modo=test&vars=clave:${config.clave}@psw:${config.psw}@" +
                                    "acc:partes_estado_mod_kotlin@estado:${action}@id:${parte.idParte}@" +
                                    "usuario:${URLEncoder.encode(parte.usuarioApertura, "UTF-8")}@" +
                                    "motesp:${URLEncoder.encode(binding.etObsDiasEsp.text.toString(), "UTF-8")}@dias_esp:${binding.etDiasEspera.text}"
                        } else {
                            urlRequest = "http://pms.example/ghot/api/api.php?" +
                                    "modo=real&vars=clave:${config.clave}@psw:${config.psw}@" +
                                    "acc:partes_estado_mod_kotlin@estado:${action}@id:${parte.idParte}@" +
                                    "usuario:${URLEncoder.encode(parte.usuarioApertura, "UTF-8")}@" +
                                    "motesp:${URLEncoder.encode(binding.etObsDiasEsp.text.toString(), "UTF-8")}@dias_esp:${binding.etDiasEspera.text}"
                        }

                        db.insertUrl(urlRequest)
                        finish()
                    }


                }



            }



        }else{
            // Creation needs a Config row for the user key and credentials; without one the form
            // closes with a toast.
            val configList = db.getConfig()
            if (configList.isNotEmpty()) {
                val config = configList[0] // Fetch the first Config item
                // In the room and zone fields, Done moves to the description field, so both
                // location inputs lead to the same next step.
                binding.etZona.setOnEditorActionListener { _, actionId, _ ->
                    when (actionId) {
                        EditorInfo.IME_ACTION_DONE, EditorInfo.IME_NULL -> {
                            // Pasar el enfoque al siguiente campo
                            binding.etObs.requestFocus()
                            true
                        }
                        else -> false
                    }
                }

                binding.etHab.setOnEditorActionListener { _, actionId, _ ->
                    when (actionId) {
                        EditorInfo.IME_ACTION_DONE, EditorInfo.IME_NULL -> {
                            // Pasar el enfoque al siguiente campo
                            binding.etObs.requestFocus()
                            true
                        }
                        else -> false
                    }
                }
                // In the type and description fields, Done hides the keyboard instead of moving
                // focus.
                binding.tipParte.setOnEditorActionListener { _, actionId, _ ->
                    when (actionId) {
                        EditorInfo.IME_ACTION_DONE, EditorInfo.IME_NULL -> {
                            // Ocultar el teclado
                            val imm = binding.tipParte.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.hideSoftInputFromWindow(binding.tipParte.windowToken, 0)
                            true
                        }
                        else -> false
                    }
                }
                binding.etObs.setOnEditorActionListener { _, actionId, _ ->
                    when (actionId) {
                        EditorInfo.IME_ACTION_DONE, EditorInfo.IME_NULL -> {
                            // Ocultar el teclado
                            val imm = binding.etObs.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.hideSoftInputFromWindow(binding.etObs.windowToken, 0)
                            true
                        }
                        else -> false
                    }
                }


                // The opening user of a new report is always the configured key, shown read-only
                // in the same field that lists the opener for existing reports.
                binding.etApertura.setText(config.clave)
                // Wait days, wait reason, wait button and chat controls are disabled because they
                // all act on a report id that does not exist yet.
                binding.etDiasEspera.isEnabled = false
                binding.etDiasEspera.isFocusable = false

                binding.btnDiasEspera.isEnabled = false
                binding.btnDiasEspera.isFocusable = false

                binding.etObsDiasEsp.isEnabled = false
                binding.etObsDiasEsp.isFocusable = false

                binding.btnEnviarChat.isEnabled = false
                binding.btnEnviarChat.isFocusable = false

                binding.etObsChat.isEnabled = false
                binding.etObsChat.isFocusable = false

                // Multilínea y con texto seleccionable
                binding.etObsChat.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                binding.etObsChat.setTextIsSelectable(true) // Permitir la selección de texto

                // When a room number is passed in, it is filled and both location fields are
                // locked, so the zone cannot be used for this report.
                if (!habNum.isNullOrEmpty()) {
                    binding.etHab.text = Editable.Factory.getInstance().newEditable(habNum)
                    // Desactivar los campos etHab y etZona si se cargan los datos
                    binding.etHab.isEnabled = false
                    binding.etZona.isEnabled = false
                }


                // The button is disabled first so repeated taps cannot queue duplicate requests.
                // Each validation failure below re-enables it, and success closes the screen.
                binding.btnAccionParte.setOnClickListener {
                    binding.btnAccionParte.isEnabled = false

                    val configList = db.getConfig()
                    if (configList.isNotEmpty()) {
                        val config = configList[0] // Fetch the first Config item

                        // Validación: Comprobar si ambos campos están llenos al mismo tiempo
                        if (binding.etZona.text.isNotEmpty() && binding.etHab.text.isNotEmpty()) {
                            binding.etZona.error = "Solo puedes escribir Zona o Habitación, ambas NO!"
                            binding.btnAccionParte.isEnabled =
                                true  // Activar el botón después de mostrar mensaje
                            return@setOnClickListener  // Termina la ejecución para evitar el resto de lógica
                        }

                        // Validación: el tipo de parte es obligatorio
                        if (binding.tipParte.text.isEmpty()) {
                            binding.tipParte.error = "Selecciona un tipo de parte!"
                            binding.btnAccionParte.isEnabled = true
                            return@setOnClickListener
                        }

                        // Worked cases: room "101" found by existeHab gives true; room "101" not
                        // found gives false; any zone text gives true; both empty leaves false and
                        // shows the room error.
                        var existHab = false
                        if (binding.etHab.text.isNotEmpty()) {
                            existHab = db.existeHab(binding.etHab.text.toString())

                        }

                        if (binding.etZona.text.isNotEmpty()) {
                            existHab = true
                        }


                        if (!existHab) {
                            binding.etHab.error = "La habitación no existe!"
                            binding.btnAccionParte.isEnabled = true
                            return@setOnClickListener
                        }

                        val urlRequest: String
                        // Computed once per submission so the test and real strings carry the same
                        // value.
                        val random = getCurrentTimestamp()

                        // Manejo del modo test o real
                        if (config.modoTest) {
                            // The new report is always sent with estado A and es_avisar 1.
                            // ori_part is the first letter of perfil in upper case, e.g.
                            // "recepcion" gives "R"; hab is not encoded, while zona, tipo, desc,
                            // motesp and obs are.
                            urlRequest =
                                "http://pms.example/ghot/api/api.php?" +
                                        "modo=test&vars=clave:${config.clave}@psw:${config.psw}@acc:parte_alta_kotlin@estado:A@hab:${binding.etHab.text}@" +
                                        "zona:${URLEncoder.encode(binding.etZona.text.toString(), "UTF-8")}@usuario:${config.clave}@" +
                                        "motesp:${URLEncoder.encode(binding.etObsDiasEsp.text.toString(), "UTF-8")}@obs:${URLEncoder.encode(binding.etObsChat.text.toString(), "UTF-8")}@" +
                                        "tipo:${URLEncoder.encode(binding.tipParte.text.toString(), "UTF-8")}@desc:${URLEncoder.encode(binding.etObs.text.toString(), "UTF-8")}" +
                                        "@edf:${config.idEdf}@es_avisar:1@ori_part:${config.perfil.firstOrNull()?.uppercaseChar()}@dias_esp:${binding.etDiasEspera.text}@random:$random"
                        } else {
                            urlRequest =
                                "http://pms.example/ghot/api/api.php?" +
                                        "modo=real&vars=clave:${config.clave}@psw:${config.psw}@acc:parte_alta_kotlin@estado:A@hab:${binding.etHab.text}@" +
                                        "zona:${URLEncoder.encode(binding.etZona.text.toString(), "UTF-8")}@usuario:${config.clave}@" +
                                        "motesp:${URLEncoder.encode(binding.etObsDiasEsp.text.toString(), "UTF-8")}@obs:${URLEncoder.encode(binding.etObsChat.text.toString(), "UTF-8")}@" +
                                        "tipo:${URLEncoder.encode(binding.tipParte.text.toString(), "UTF-8")}@desc:${URLEncoder.encode(binding.etObs.text.toString(), "UTF-8")}" +
                                        "@edf:${config.idEdf}@es_avisar:1@ori_part:${config.perfil.firstOrNull()?.uppercaseChar()}@dias_esp:${binding.etDiasEspera.text}@random:$random"
                        }

                        // Unlike close, reopen, assign, wait and chat, creation writes no local
                        // Partes row; the report exists only in the queued request until it is
                        // synced back.
                        db.insertUrl(urlRequest)
                        finish() // Cerrar la actividad después de que se haya completado
                    }
                }

            }
            else{
                Toast.makeText(this, "Falta configuración", Toast.LENGTH_SHORT).show()
                finish() // Cerrar la actividad después de que se haya completado
            }
        }

        // Only reachable for unassigned reports, since the button is made visible only when
        // asignadoA is "0".
        binding.btnAsignar.setOnClickListener {
            val configList = db.getConfig()
            if (configList.isNotEmpty()) {
                val config = configList[0] // Fetch the first Config item

                // Llamar a la función para actualizar en la base de datos local
                parte?.let { it1 ->
                    actualizarAsignadoEnBaseDeDatos(
                        it1.idParte,
                        config.clave // Asignar al clave del config
                    )
                }


                val urlRequest: String
                if (config.modoTest) {
                    urlRequest =
                        "http://pms.example/ghot/api/api.php?" +
                                "modo=test&vars=clave:${config.clave}@psw:${config.psw}@acc:partes_asignar_kotlin@id:${
                                    parte?.idParte?.let { it1 ->
                                        URLEncoder.encode(
                                            it1, "UTF-8"
                                        )
                                    }
                                }@asignado_a:${config.clave}"
                } else {
                    urlRequest =
                        "http://pms.example/ghot/api/api.php?" +
                                "modo=real&vars=clave:${config.clave}@psw:${config.psw}@acc:partes_asignar_kotlin@id:${
                                    parte?.idParte?.let { it1 ->
                                        URLEncoder.encode(
                                            it1, "UTF-8"
                                        )
                                    }
                                }@asignado_a:${config.clave}"
                }
                db.insertUrl(urlRequest)
            }

            // Placed outside the config check, so the screen closes even when no config exists and
            // nothing was written.
            finish() // Cerrar la actividad después de que se haya completado
        }


        // Worked cases: days "0" with a blank reason is rejected; "0" with a reason passes; any
        // other text, including empty, passes because only the exact string "0" is checked.
        binding.btnDiasEspera.setOnClickListener {
            if(binding.etDiasEspera.text.toString() == "0"){
                if(binding.etObsDiasEsp.text.isBlank()){
                    binding.etObsDiasEsp.error = "Mínimo tiene que haber 1 dia o una descripción"
                    return@setOnClickListener
                }
            }

            val configList = db.getConfig()
            if (configList.isNotEmpty()) {
                val config = configList[0] // Fetch the first Config item

                // Llamar a la función para actualizar en la base de datos local
                parte?.let { it1 ->
                    actualizarEnEsperaEnBaseDeDatos(
                        it1.idParte,
                        binding.etObsDiasEsp.text.toString(), // Observaciones
                        binding.etDiasEspera.text // Días al estado "espera"
                    )
                }

                val urlRequest: String
                if (config.modoTest) {
                    urlRequest = "http://pms.example/ghot/api/api.php?" +
                            "modo=test&vars=clave:${config.clave}@psw:${config.psw}@acc:partes_estado_mod_kotlin@estado:E@id:${parte?.idParte?.let { it1 ->
                        URLEncoder.encode(
                            it1, "UTF-8"
                        )
                    }}@usuario:${config.clave}@motesp:${URLEncoder.encode(binding.etObsDiasEsp.text.toString(), "UTF-8")}@dias_esp:${binding.etDiasEspera.text}"
                } else {
                    urlRequest = "http://pms.example/ghot/api/api.php?" +
                            "modo=real&vars=clave:${config.clave}@psw:${config.psw}@acc:partes_estado_mod_kotlin@estado:E@id:${parte?.idParte?.let { it1 ->
                        URLEncoder.encode(
                            it1, "UTF-8"
                        )
                    }}@usuario:${config.clave}@motesp:${URLEncoder.encode(binding.etObsDiasEsp.text.toString(), "UTF-8")}@dias_esp:${binding.etDiasEspera.text}"
                }

                // The request sends estado E with the current key as usuario; the next visit shows
                // the button styled for state "e".
                db.insertUrl(urlRequest)
            }
            finish() // Cerrar la actividad después de que se haya completado
        }

        // Opens a popup with name and message fields; cancelling sends nothing and keeps the
        // report open.
        binding.btnEnviarChat.setOnClickListener {

            // Infla el layout del popup
            val dialogView = layoutInflater.inflate(R.layout.popup_chat_layout, null)

            val etNombre = dialogView.findViewById<EditText>(R.id.et_nombre)
            val etMensaje = dialogView.findViewById<EditText>(R.id.et_mensaje)

            AlertDialog.Builder(this)
                .setView(dialogView)
                .setPositiveButton("Enviar Mensaje") { _, _ ->
                    val nombre = etNombre.text.toString()
                    val mensaje = etMensaje.text.toString()

                    val configList = db.getConfig()
                    if (configList.isNotEmpty()) {
                        val config = configList[0] // Fetch the first Config item


                        // Both parts come from the same Calendar instance, so date and time
                        // describe one moment. The patterns give, e.g., "10:15" and a day without
                        // leading zero.
                        val calendar = Calendar.getInstance()
                        val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
                        val currentTime = timeFormat.format(calendar.time) // "HH:mm"

                        val dateFormat = SimpleDateFormat("d/MM/yy", Locale.getDefault())
                        val currentDate = dateFormat.format(calendar.time) // "d/MM/yy"

                        // The negated isNullOrEmpty contract lets `parte` be used without `?.` in
                        // the first branch. The new line is appended to the raw stored text, which
                        // may still hold "#n#" markers, using a real newline, e.g. "old
                        // text\n<date> 10:15 KEY-Ana: hola".
                        val textoFinal = if (!parte?.observaciones.isNullOrEmpty()) {
                            // Caso: Agregar un salto de línea antes del mensaje
                            "${parte.observaciones}\n$currentDate $currentTime ${config.clave}-$nombre: $mensaje"
                        } else {
                            // Caso: No hay observaciones previas o es nulo, solo agregar la fecha, hora, clave y mensaje
                            "$currentDate $currentTime ${config.clave}-$nombre: $mensaje"
                        }


                        // Llamar a la función para actualizar en la base de datos local
                        parte?.let { it1 ->
                            actualizarChatEnBaseDeDatos(
                                it1.idParte,
                                textoFinal // Observaciones
                            )
                        }

                        // Only the new message is sent, not the full conversation; the remote side
                        // is expected to build its own history.
                        val urlRequest: String
                        if (config.modoTest) {
                            urlRequest = "http://pms.example/ghot/api/api.php?" +
                                    "modo=test&vars=clave:${config.clave}@psw:${config.psw}@acc:chat_kotlin@id:${parte?.idParte?.let { it1 ->
                                URLEncoder.encode(
                                    it1, "UTF-8"
                                )
                            }}@usuario:${config.clave}-${URLEncoder.encode(nombre, "UTF-8")}@obs:${URLEncoder.encode(mensaje, "UTF-8")}"
                        } else {
                            urlRequest = "http://pms.example/ghot/api/api.php?" +
                                    "modo=real&vars=clave:${config.clave}@psw:${config.psw}@acc:chat_kotlin@id:${parte?.idParte?.let { it1 ->
                                URLEncoder.encode(
                                    it1, "UTF-8"
                                )
                            }}@usuario:${config.clave}-${URLEncoder.encode(nombre, "UTF-8")}@obs:${URLEncoder.encode(mensaje, "UTF-8")}"
                        }

                        // Runs only when config exists; otherwise the dialog closes and the
                        // activity stays open with no change.
                        db.insertUrl(urlRequest)
                        finish()
                    }


                }
                .setNegativeButton("Cancelar") { dialog, _ -> dialog.dismiss() }
                .show()

        }

        binding.btnVolver.setOnClickListener {
            finish() // Cierra la actividad
        }




    }

    /**
     * Each update opens its own helper, runs one parameterised UPDATE keyed by id and closes it.
     * The values are passed as bind arguments rather than joined into the SQL text.
     */
    private fun actualizarAsignadoEnBaseDeDatos(idParte: String, asignado: String) {
        val dbHelper = GlobalesDataBaseHelper(this)

        // Usando execSQL para ejecutar la consulta directamente
        val query = "UPDATE Partes SET asignado_a = ? WHERE id = ?"
        val args = arrayOf(asignado, idParte)

        dbHelper.writableDatabase.execSQL(query, args)
        dbHelper.close()
    }

    /**
     * Receives the Editable from etDiasEspera directly, so the stored days are whatever the field
     * holds at click time.
     */
    private fun actualizarEnEsperaEnBaseDeDatos(idParte: String, obsEspera: String, diasEspera: Editable) {
        val dbHelper = GlobalesDataBaseHelper(this)

        // Usando execSQL para ejecutar la consulta directamente
        val query = "UPDATE Partes SET mot_esp = ?, dias_esp = ? , estado = ? WHERE id = ?"
        val args = arrayOf(obsEspera, diasEspera, "E", idParte)

        dbHelper.writableDatabase.execSQL(query, args)
        dbHelper.close()
    }

    /**
     * Overwrites obs entirely; the caller must pass the full conversation, not just the new
     * message.
     */
    private fun actualizarChatEnBaseDeDatos(idParte: String, mensaje: String) {
        val dbHelper = GlobalesDataBaseHelper(this)

        // Usando execSQL para ejecutar la consulta directamente
        val query = "UPDATE Partes SET obs = ? WHERE id = ?"
        val args = arrayOf(mensaje, idParte)

        dbHelper.writableDatabase.execSQL(query, args)
        dbHelper.close()
    }

    /**
     * Receives "C" or "A" from the state toggle; the display logic lowercases it when the report
     * is read again.
     */
    private fun actualizarAccionEnBaseDeDatos(idParte: String, action: String) {
        val dbHelper = GlobalesDataBaseHelper(this)

        // Usando execSQL para ejecutar la consulta directamente
        val query = "UPDATE Partes SET estado = ? WHERE id = ?"
        val args = arrayOf(action, idParte)

        dbHelper.writableDatabase.execSQL(query, args)
        dbHelper.close()
    }

    /**
     * The intent is read again because the Parte is not kept in a field. In creation mode the type
     * list is reloaded from the database on every resume, so types added while the screen was
     * paused appear.
     */
    override fun onResume() {
        super.onResume()
        val parte = intent.getSerializableExtra("parte") as? Parte
        if (parte == null) {
            // Fetch parte types from the database
            val tiposParteArray = db.getPartesTipoLista().map { it.tipo }
            // The adapter shows only the tipo names; nothing links a chosen name back to its row,
            // so the name itself is what gets sent as tipo.
            val adapter = ArrayAdapter(this, R.layout.dropdown_item, tiposParteArray)
            binding.tipParte.setAdapter(adapter)
        }

    }



}
