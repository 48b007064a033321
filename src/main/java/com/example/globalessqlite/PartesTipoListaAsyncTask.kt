/*
 * Fetches the list of part types from the same API and stores it locally. The request uses the
 * first config row, with the same test/real switch, but sends no device data. Only the first
 * element of the response array is read. Its spin_tip_part string array becomes ParteTipoLista
 * objects, which onPostExecute passes to db.insertParteTipoLista. As with Parte downloads,
 * failures produce an empty list rather than null.
 */
package com.example.globalessqlite

import android.os.AsyncTask
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException

class PartesTipoListaAsyncTask(
    private val db: GlobalesDataBaseHelper
) : AsyncTask<Void, Void, List<ParteTipoLista>>() {

    /**
     * An IOException returns an empty list before parsing. Any other exception propagates.
     */
    override fun doInBackground(vararg params: Void?): List<ParteTipoLista> {
        val jsonString = try {
            obtenerJSON()
        } catch (e: IOException) {
            e.printStackTrace()
            return mutableListOf()
        }
        return parsearJSON(jsonString)
    }

    /**
     * Failures arrive here as an empty list, so insertParteTipoLista is still called.
     */
    override fun onPostExecute(result: List<ParteTipoLista>?) {
        super.onPostExecute(result)
        result?.let {
            db.insertParteTipoLista(it)
        }
    }

    private fun obtenerJSON(): String {
        // Obtener la configuración de la base de datos local
        val config = db.getConfig()[0]

        // Decidir entre modo test o real basado en modoTest
        val url = if (config.modoTest) {
            // This is the same URL scheme as the Parte request, with acc partes_lista_kotlin_get
            // and no modelo, resolucion or tlf fields.
            val urlTest = "http://pms.backend.example/app/api/api.php?modo=test&vars=clave:"+config.clave+"@psw:"+config.psw+"@acc:partes_lista_kotlin_get@edf:"+config.idEdf+"@dst_part:"+config.perfil.firstOrNull()?.uppercase()+"@version:1.25"
            URL(urlTest)
        } else {
            val urlReal = "http://pms.backend.example/app/api/api.php?modo=real&vars=clave:"+config.clave+"@psw:"+config.psw+"@acc:partes_lista_kotlin_get@edf:"+config.idEdf+"@dst_part:"+config.perfil.firstOrNull()?.uppercase()+"@version:1.25"
            URL(urlReal)
        }

        // Si llega aqui es porque ya hay un conf_local cargado y preparado para hacer la llamada
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"

        val reader = BufferedReader(InputStreamReader(conn.inputStream))
        val response = StringBuilder()
        var line: String?
        try {
            // Lines are concatenated without separators.
            while (reader.readLine().also { line = it } != null) {
                response.append(line)
            }
        } finally {
            reader.close()
            conn.disconnect()
        }
        return response.toString()
    }

    private fun parsearJSON(jsonString: String): List<ParteTipoLista> {
        val parteTipos = mutableListOf<ParteTipoLista>()
        try {
            // Verificar si el JSON comienza y termina como un array
            if (!jsonString.trim().startsWith("[") || !jsonString.trim().endsWith("]")) {
                throw JSONException("El JSON recibido no es un arreglo válido.")
            }
            val jsonArray = JSONArray(jsonString)
            // An empty array yields an empty list. Elements after index 0 are ignored.
            if (jsonArray.length() > 0) {
                val obj = jsonArray.getJSONObject(0)

                // Falla la respuesta no se insertan datos
                if (obj.optInt("respuesta", -1) == 2) {
                    return parteTipos
                }

                // If the key is missing or is not an array, the result is an empty list.
                val array = obj.optJSONArray("spin_tip_part") ?: return parteTipos
                for (j in 0 until array.length()) {
                    // Each entry becomes one item; for example, ["A","B"] yields two
                    // ParteTipoLista objects.
                    val tipPart = array.getString(j)
                    val parteTipo = ParteTipoLista(tipPart)
                    parteTipos.add(parteTipo)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            return mutableListOf()
        } catch (e: Exception) {
            e.printStackTrace()
            return mutableListOf()
        }
        return parteTipos
    }
}
