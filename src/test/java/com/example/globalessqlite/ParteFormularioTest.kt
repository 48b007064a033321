/*
 * Drives ParteFormulario under Robolectric and checks what each action leaves behind: the row of
 * part 7 in Partes, the URLs appended to urls, toasts, and whether the activity finishes. Tests
 * start from the database that onCreate seeds. They rely on its conf row giving clave MANT1 in
 * test mode, and on room 101 existing while 999 does not. A new part is opened with no extras, an
 * existing part with a Parte under "parte", and a fixed room with "habNum". Dialogs are filled and
 * confirmed through ShadowAlertDialog.
 */
package com.example.globalessqlite

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.example.globalessqlite.databinding.ActivityParteFormularioBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ParteFormularioTest {

    private val context = RuntimeEnvironment.getApplication()
    private val db = GlobalesDataBaseHelper(context)
    /**
     * Expected start of every URL in test mode: base address, modo=test, then the conf key and
     * password as the first vars, each var written as name:value and closed by @.
     */
    private val api = "http://pms.example/ghot/api/api.php?modo=test&vars=clave:MANT1@psw:mant1pw@"

    /**
     * Builds part 7 and stores it before the form opens. Calling it twice in one test replaces the
     * same row, since insertPartes uses CONFLICT_REPLACE on id.
     */
    private fun parte(estado: String, asignado: String = "0", obs: String = "") =
        Parte("7", "16/12/26", "Grifo roto", "09:15", "RECEP", "2", "Fontanería", estado, "0", "0",
            "101", "", obs, "", "0", asignado).also { db.insertPartes(listOf(it)) }

    /**
     * setup() takes the activity through create, start and resume, so its onCreate has already
     * filled the form by the time this returns.
     */
    private fun abrir(extra: (Intent) -> Unit = {}): ParteFormulario {
        val intent = Intent(context, ParteFormulario::class.java).also(extra)
        return Robolectric.buildActivity(ParteFormulario::class.java, intent).setup().get()
    }

    private fun abrir(parte: Parte) = abrir { it.putExtra("parte", parte) }

    /**
     * Reads one column of part 7 directly from the database, to see what the form wrote.
     */
    private fun columna(nombre: String): String =
        db.readableDatabase.rawQuery("SELECT $nombre FROM Partes WHERE id = '7'", null).use { it.moveToFirst(); it.getString(0) }

    // Las URLs encoladas tal como las lee el PMS: modo y vars ya decodificados
    private fun urls(): List<String> =
        db.readableDatabase.rawQuery("SELECT url FROM urls ORDER BY id", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }.map { Uri.parse(it).run { "$scheme://$authority$path?modo=${getQueryParameter("modo")}&vars=${getQueryParameter("vars")}" } }

    /**
     * Reads ParteFormulario's private binding field by reflection, so renaming that field breaks
     * every test that uses it.
     */
    private fun binding(activity: ParteFormulario) = ParteFormulario::class.java.getDeclaredField("binding")
        .apply { isAccessible = true }.get(activity) as ActivityParteFormularioBinding

    // Escribe en los campos del último diálogo (id 0: la vista que se le dio) y pulsa Aceptar
    private fun aceptarDialogo(vararg textos: Pair<Int, String>) {
        val dialogo = ShadowAlertDialog.getLatestAlertDialog()
        // The shadow's view is the one given to the dialog with setView. An id of 0 means that
        // view is itself the EditText.
        val vista = shadowOf(dialogo).view
        textos.forEach { (id, valor) ->
            ((if (id == 0) vista else vista.findViewById(id)) as EditText).setText(valor)
        }
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs whatever the click handler posted, so its writes, toasts and
        // finish are done before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun nuevoParteEncolaAltaYCierra() {
        // Stored before the form opens so that the type adapter already holds it.
        db.insertParteTipoLista(listOf(ParteTipoLista("Fontanería")))
        val activity = abrir()
        val b = binding(activity)
        assertEquals("MANT1", b.etApertura.text.toString())
        assertEquals("Fontanería", b.tipParte.adapter.getItem(0))
        b.etHab.setText("101")
        b.tipParte.setText("Fontanería")
        // The & and # would break the query if sent raw. urls() decodes with getQueryParameter, so
        // the expected text below is the plain message.
        b.etObs.setText("Gotea & moja #2")
        b.btnAccionParte.performClick()
        assertTrue(activity.isFinishing)
        val url = urls().single()
        // The prefix pins the action, state A, room 101, an empty zona (none was typed) and the
        // clave as user.
        assertTrue(url, url.startsWith(api + "acc:parte_alta_kotlin@estado:A@hab:101@zona:@usuario:MANT1@"))
        // Uses contains rather than startsWith, because the segments between usuario and tipo are
        // not pinned by this test.
        assertTrue(url, url.contains("@tipo:Fontanería@desc:Gotea & moja #2@edf:1@es_avisar:1@ori_part:M@"))
    }

    @Test
    fun nuevoParteRechazaDatosErroneos() {
        val activity = abrir()
        val b = binding(activity)
        b.etZona.setText("Piscina")
        b.etHab.setText("101")
        b.tipParte.setText("Pintura")
        b.btnAccionParte.performClick()
        assertTrue(b.etZona.error != null)

        b.etZona.setText("")
        b.tipParte.setText("")
        b.btnAccionParte.performClick()
        assertTrue(b.tipParte.error != null)

        b.tipParte.setText("Pintura")
        b.etHab.setText("999")
        b.btnAccionParte.performClick()
        assertTrue(b.etHab.error != null)
        // After the rejections the button stays enabled, the activity stays open and no URL is
        // queued.
        assertTrue(b.btnAccionParte.isEnabled)
        assertFalse(activity.isFinishing)
        assertTrue(urls().isEmpty())
    }

    @Test
    fun nuevoParteSinConfiguracionAvisaYCierra() {
        // With no conf row, getConfig returns an empty list, and the form then toasts and closes.
        db.deleteAllConf()
        val activity = abrir()
        assertEquals("Falta configuración", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun habitacionDadaQuedaFija() {
        // A room passed as habNum is shown, and both location fields are locked so neither can be
        // changed.
        val b = binding(abrir { it.putExtra("habNum", "102") })
        assertEquals("102", b.etHab.text.toString())
        assertFalse(b.etHab.isEnabled)
        assertFalse(b.etZona.isEnabled)
    }

    @Test
    fun verParteMuestraSusDatosSegunEstado() {
        // State "a" shows header "Parte:\n7", a visible assign button, and the opening as user -
        // time - date. The obs "linea1#n#linea2" appears in the chat field with each #n# turned
        // into a line break.
        val b = binding(abrir(parte("a", obs = "linea1#n#linea2")))
        assertEquals("Parte:\n7", b.txtParte.text.toString())
        assertEquals(View.VISIBLE, b.btnAsignar.visibility)
        assertEquals("101", b.etHab.text.toString())
        assertEquals("Fontanería", b.tipParte.text.toString())
        assertEquals("RECEP - 09:15 - 16/12/26", b.etApertura.text.toString())
        assertEquals("Grifo roto", b.etObs.text.toString())
        assertEquals("linea1\nlinea2", b.etObsChat.text.toString())
        assertEquals("Cerrar Parte", b.btnAccionParte.text.toString())

        // Opening again with state c replaces row 7. A closed part hides the assign button, shows
        // its assignee and offers reopening.
        val cerrado = binding(abrir(parte("c", asignado = "PEPE")))
        assertEquals("Asignado a:\nPEPE", cerrado.txtAsignado.text.toString())
        assertEquals(View.GONE, cerrado.btnAsignar.visibility)
        assertEquals("Reabrir Parte", cerrado.btnAccionParte.text.toString())
    }

    @Test
    fun cerrarPartePideNombre() {
        val activity = abrir(parte("e"))
        binding(activity).btnAccionParte.performClick()
        // Confirming with an empty name only shows a toast; the stored state stays "e".
        aceptarDialogo()
        assertEquals("El nombre no puede estar vacío", ShadowToast.getTextOfLatestToast())
        assertEquals("e", columna("estado"))

        binding(activity).btnAccionParte.performClick()
        // With a name the part closes: estado becomes C, and usuario is sent as the clave, a dash,
        // then the name typed.
        aceptarDialogo(0 to "Juan")
        assertEquals("C", columna("estado"))
        assertTrue(urls().single().startsWith(api + "acc:partes_estado_mod_kotlin@estado:C@id:7@usuario:MANT1-Juan@"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun reabrirParte() {
        val activity = abrir(parte("c"))
        binding(activity).btnAccionParte.performClick()
        // Reopening needs no dialog, and the URL's usuario is the part's opener RECEP rather than
        // the clave.
        assertEquals("A", columna("estado"))
        assertTrue(urls().single().startsWith(api + "acc:partes_estado_mod_kotlin@estado:A@id:7@usuario:RECEP@"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun asignarmeElParteEnModoReal() {
        // modo_test 0 turns the URL's modo into real; the vars keep the same shape as in test
        // mode.
        db.writableDatabase.execSQL("UPDATE conf SET modo_test = ?", arrayOf(0))
        val activity = abrir(parte("a"))
        binding(activity).btnAsignar.performClick()
        // Assigning to oneself writes the clave into asignado_a and queues exactly one URL.
        assertEquals("MANT1", columna("asignado_a"))
        assertEquals(listOf("http://pms.example/ghot/api/api.php?modo=real&vars=clave:MANT1@psw:mant1pw@" +
            "acc:partes_asignar_kotlin@id:7@asignado_a:MANT1"), urls())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun ponerEnEspera() {
        val activity = abrir(parte("a"))
        val b = binding(activity)
        // With 0 days and no reason, the error lands on the reason field and nothing is queued.
        b.etDiasEspera.setText("0")
        b.btnDiasEspera.performClick()
        assertTrue(b.etObsDiasEsp.error != null)
        assertTrue(urls().isEmpty())

        b.etDiasEspera.setText("3")
        b.etObsDiasEsp.setText("Falta pieza")
        b.btnDiasEspera.performClick()
        // A valid wait stores the reason, the days and state E in row 7, and queues one URL
        // carrying motesp and dias_esp.
        assertEquals(listOf("Falta pieza", "3", "E"), listOf(columna("mot_esp"), columna("dias_esp"), columna("estado")))
        assertEquals(listOf(api + "acc:partes_estado_mod_kotlin@estado:E@id:7@usuario:MANT1@motesp:Falta pieza@dias_esp:3"), urls())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun mensajeDeChat() {
        val activity = abrir(parte("a", obs = "Previo"))
        binding(activity).btnEnviarChat.performClick()
        // The chat dialog has separate name and message fields, filled by id.
        aceptarDialogo(R.id.et_nombre to "Ana", R.id.et_mensaje to "Hola & adiós")
        // The new line is appended after the previous obs with a line break. It holds the date as
        // d/MM/yy (one or two day digits), the time as HH:mm, then clave-name and the message.
        assertTrue(columna("obs"), Regex("Previo\n\\d{1,2}/\\d{2}/\\d{2} \\d{2}:\\d{2} MANT1-Ana: Hola & adiós").matches(columna("obs")))
        assertEquals(listOf(api + "acc:chat_kotlin@id:7@usuario:MANT1-Ana@obs:Hola & adiós"), urls())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun volverCierra() {
        val activity = abrir(parte("a"))
        // Going back finishes the activity without queuing any URL.
        binding(activity).btnVolver.performClick()
        assertTrue(activity.isFinishing)
        assertNull(urls().firstOrNull())
    }
}
