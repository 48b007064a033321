// Stand-in del API del PMS del hotel (api.php), que aquí no se puede tener: atiende las dos llamadas
// que hace la app (partes_kotlin_get y partes_lista_kotlin_get) con los usuarios, tipos y partes de
// stubs/pms-data.txt. La app llega a él por http.proxyHost / http.proxyPort, con sus URLs tal cual.
package pms

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class PmsApi(dataFile: File = File("stubs/pms-data.txt")) {

    private val claves = listOf(
        "ID", "FCH_APE", "DESC", "HOR_APE", "USU_APE", "TIP_PART", "TIP_PART_NAME", "ESTADO",
        "URG", "CRI", "HAB", "ZON_COM", "OBS", "MOT_ESP", "DIAS_ESP", "ASIGNADO_A"
    )
    private val filas = dataFile.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split("|") }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange ->
            val respuesta = responder(exchange.requestURI.query.orEmpty())
            val body = (respuesta?.toString() ?: "").toByteArray()
            exchange.sendResponseHeaders(if (respuesta == null) 404 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    fun start(): PmsApi = apply { server.start() }

    fun stop() = server.stop(0)

    private fun responder(query: String): JSONArray? {
        val vars = query.split("&").firstOrNull { it.startsWith("vars=") }.orEmpty().removePrefix("vars=")
            .split("@").associate { it.substringBefore(":") to it.substringAfter(":", "") }
        if (filas.none { it[0] == "usuario" && it[1] == vars["clave"] && it[2] == vars["psw"] }) {
            return JSONArray().put(JSONObject().put("respuesta", 2))
        }
        return when (vars["acc"]) {
            "partes_kotlin_get" -> JSONArray(filas.filter { it[0] == "parte" && it[1] == vars["edf"] }
                .map { fila -> JSONObject(claves.zip(fila.drop(2)).toMap()) })
            "partes_lista_kotlin_get" -> JSONArray().put(
                JSONObject().put("spin_tip_part", JSONArray(filas.filter { it[0] == "tipo" }.map { it[1] }))
            )
            else -> null
        }
    }
}
