/*
 * Downloads Parte records from a remote HTTP API on a background thread and stores them in the
 * local database. doInBackground calls obtenerJSON, which takes the first row of db.getConfig()
 * and builds a GET URL in test or real mode. The URL carries the device model, the widthXheight
 * string and the Android ID, and obtenerJSON reads the whole response body. parsearJSON then turns
 * the JSON array into Parte objects. onPostExecute runs afterwards on the main thread and passes
 * the list to db.insertPartes. A network or parse failure yields an empty list rather than null,
 * so insertPartes is still called.
 */
package com.example.globalessqlite

import android.content.Context
import android.os.AsyncTask
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException

class PartesAsyncTask(
    private val db: GlobalesDataBaseHelper,
    private val widthXheight: String,
    private val context: Context
) : AsyncTask<Void, Void, List<Parte>>() {

    /**
     * Only IOException from the request is caught here, and it returns an empty list without
     * parsing. Other exceptions from obtenerJSON propagate, for example an empty config list from
     * getConfig()[0].
     */
    override fun doInBackground(vararg params: Void?): List<Parte> {
        val jsonString = try {
            obtenerJSON()
        } catch (e: IOException) {
            e.printStackTrace()
            return mutableListOf()
        }
        return parsearJSON(jsonString)
    }

    override fun onPostExecute(result: List<Parte>?) {
        super.onPostExecute(result)
        result?.let {
            db.insertPartes(it)
        }
    }

    private fun obtenerJSON(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // The check stops the manufacturer being repeated. With manufacturer "Acme" and model "X1"
        // the value is "Acme X1", while model "Acme X1" stays as it is. startsWith is
        // case-sensitive.
        val deviceModel = if (model.startsWith(manufacturer)) {
            model
        } else {
            "$manufacturer $model"
        }
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

        // Obtener la configuración de la base de datos local
        val config = db.getConfig()[0]

        // Decidir entre modo test o real basado en modoTest
        val url = if (config.modoTest) {
            // The two branches differ only in the modo value. dst_part is the first character of
            // perfil in upper case; an empty perfil concatenates as the text "null". htmlEncode
            // escapes HTML entities; it does not URL-encode.
            val urlTest = "http://pms.backend.example/app/api/api.php?modo=test&vars=clave:" + config.clave + "@psw:" + config.psw + "@acc:partes_kotlin_get@edf:" + config.idEdf + "@dst_part:" + config.perfil.firstOrNull()?.uppercase() +
                    "@version:1.25@modelo:" + TextUtils.htmlEncode(deviceModel) + "@resolucion:" + TextUtils.htmlEncode(widthXheight) + "@tlf:" + TextUtils.htmlEncode(androidId)
            URL(urlTest)
        } else {
            val urlReal = "http://pms.backend.example/app/api/api.php?modo=real&vars=clave:" + config.clave + "@psw:" + config.psw + "@acc:partes_kotlin_get@edf:" + config.idEdf + "@dst_part:" + config.perfil.firstOrNull()?.uppercase() +
                    "@version:1.25@modelo:" + TextUtils.htmlEncode(deviceModel) + "@resolucion:" + TextUtils.htmlEncode(widthXheight) + "@tlf:" + TextUtils.htmlEncode(androidId)
            URL(urlReal)
        }

        // Si llega aqui es porque ya hay un conf_local cargado y preparado para hacer la llamada
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"

        // Reading inputStream sends the request. An HTTP error status raises IOException, which
        // doInBackground turns into an empty list.
        val reader = BufferedReader(InputStreamReader(conn.inputStream))
        val response = StringBuilder()
        var line: String?
        try {
            // readLine strips line terminators, so the lines are joined with no newlines between
            // them.
            while (reader.readLine().also { line = it } != null) {
                response.append(line)
            }
        } finally {
            // The reader is closed and the connection dropped even when reading throws partway
            // through.
            reader.close()
            conn.disconnect()
        }
        return response.toString()
    }

    private fun parsearJSON(jsonString: String): List<Parte> {
        val partes = mutableListOf<Parte>()
        try {
            // Verificar si el JSON comienza y termina como un array
            if (!jsonString.trim().startsWith("[") || !jsonString.trim().endsWith("]")) {
                throw JSONException("El JSON recibido no es un arreglo válido.")
            }

            val jsonArray = JSONArray(jsonString)
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)

                // Falla la respuesta: no se insertan datos y se resetea la base local
                if (jsonObject.optInt("respuesta", -1) == 2) {
                    db.deleteAllConfAux()
                    db.deleteAllConf()
                    db.deleteAllHabs()
                    db.deleteAllPartes()
                    db.deleteAllUrls()
                    continue
                }

                // getString throws if any key is missing, and that discards the whole list, not
                // just this entry.
                val id = jsonObject.getString("ID")
                val fchApe = jsonObject.getString("FCH_APE")
                val desc = jsonObject.getString("DESC")
                val horApe = jsonObject.getString("HOR_APE")
                val usuApe = jsonObject.getString("USU_APE")
                val tipPart = jsonObject.getString("TIP_PART")
                val tipPartName = jsonObject.getString("TIP_PART_NAME")
                val estado = jsonObject.getString("ESTADO")
                val urg = jsonObject.getString("URG")
                val cri = jsonObject.getString("CRI")
                val hab = jsonObject.getString("HAB")
                val zonCom = jsonObject.getString("ZON_COM")
                val obs = jsonObject.getString("OBS")
                val motEsp = jsonObject.getString("MOT_ESP")
                val diasEsp = jsonObject.getString("DIAS_ESP")
                val asignado = jsonObject.getString("ASIGNADO_A")

                val parte = Parte(id, fchApe, desc, horApe, usuApe, tipPart, tipPartName, estado, urg, cri, hab, zonCom, obs, motEsp, diasEsp, asignado)
                partes.add(parte)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            return mutableListOf()
        } catch (e: Exception) {
            e.printStackTrace()
            return mutableListOf()
        }
        return partes
    }
}
