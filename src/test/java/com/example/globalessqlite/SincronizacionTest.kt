/*
 * Checks that the sync tasks fill the local database from a PmsApi server, and what the app does
 * when that server is unreachable or rejects the key. Before each test the server starts on a free
 * local port and the JVM proxy properties point at it. AsyncTask work also runs inline on the
 * calling thread, so once the main looper is idled each task has finished and its results can be
 * read back.
 */
package com.example.globalessqlite

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import pms.PmsApi

// Arranque y sincronización contra el stand-in del PMS (stubs/), al que se llega por el proxy HTTP de la JVM.
@RunWith(RobolectricTestRunner::class)
class SincronizacionTest {

    private val context = RuntimeEnvironment.getApplication()
    private val db = GlobalesDataBaseHelper(context)
    private lateinit var pms: PmsApi

    @Before
    fun arrancarPms() {
        pms = PmsApi().start()
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", pms.port.toString())
        // Running each task's background work inline makes execute() complete it at once. Idling
        // the main looper then runs what the task posts back to the main thread.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        // Un dispositivo real siempre tiene ANDROID_ID; el de Robolectric no
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
    }

    @After
    fun pararPms() {
        pms.stop()
        // Cleared so that later tests in the same JVM do not send HTTP through a stopped server.
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
    }

    /**
     * The table name is pasted into the SQL, so this is only used with the literal table names
     * below.
     */
    private fun contar(tabla: String): Int =
        db.readableDatabase.rawQuery("SELECT COUNT(*) FROM $tabla", null).use { it.moveToFirst(); it.getInt(0) }

    /**
     * Each part as "id|estado|zon_com|asignado_a", sorted by id, for example "502|E|Pasillo
     * 2|MANT1".
     */
    private fun partes(): List<String> =
        db.readableDatabase.rawQuery("SELECT id, estado, zon_com, asignado_a FROM Partes ORDER BY id", null).use { c ->
            generateSequence { if (c.moveToNext()) (0..3).joinToString("|") { c.getString(it) } else null }.toList()
        }

    private fun tipos() = db.getPartesTipoLista().map { it.tipo }

    private fun ejecutar(tarea: android.os.AsyncTask<Void, Void, *>) {
        tarea.execute()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun arranqueSincronizaYAbreParteNuevo() {
        // With the seeded conf row, MainActivity starts both sync tasks, and idling lets them
        // complete.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("501|A||0", "502|E|Pasillo 2|MANT1"), partes())
        // Types come back sorted because getPartesTipoLista orders by tipo.
        assertEquals(listOf("Electricidad", "Fontanería", "Pintura"), tipos())
        val siguiente: Intent = shadowOf(main).nextStartedActivity
        assertEquals(ParteFormulario::class.java.name, siguiente.component?.className)
        // No extras means the form opens for a new part.
        assertNull(siguiente.extras)

        // Sin conexión con el PMS la app arranca igual y no toca la base local
        pms.stop()
        // With the server stopped the tasks cannot reach it, yet the form still opens and the rows
        // stored earlier are kept.
        val sinRed = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("501|A||0", "502|E|Pasillo 2|MANT1"), partes())
        assertEquals(ParteFormulario::class.java.name, shadowOf(sinRed).nextStartedActivity.component?.className)
    }

    @Test
    fun sincronizarTiposLlegaAlFormulario() {
        // Types synced before the form is built appear in its tipParte adapter in stored order.
        ejecutar(PartesTipoListaAsyncTask(db))
        val form = Robolectric.buildActivity(ParteFormulario::class.java).setup().get()
        val lista = form.findViewById<android.widget.AutoCompleteTextView>(R.id.tipParte).adapter
        assertEquals(listOf("Electricidad", "Fontanería", "Pintura"), (0 until lista.count).map { lista.getItem(it) })
    }

    @Test
    fun claveRechazadaBorraLaBaseLocal() {
        // A pending URL is queued first, so the test also shows the queue being wiped.
        db.insertUrl("http://pms.example/ghot/api/api.php?modo=test&vars=pendiente")
        // A wrong password fails the server's credential check, so it answers with its rejection
        // array instead of parts.
        db.writableDatabase.execSQL("UPDATE conf SET psw = ?", arrayOf("mala"))
        ejecutar(PartesAsyncTask(db, "1080x1920", context))
        // conf, conf_aux, habs, Partes and urls all end with zero rows, so getConfig is empty
        // afterwards and MainActivity will skip syncing.
        assertEquals(listOf(0, 0, 0, 0, 0), listOf("conf", "conf_aux", "habs", "Partes", "urls").map { contar(it) })
    }
}
