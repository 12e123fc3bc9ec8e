// Stand-in for the training portal's web API (ApiUtil's endpoints), which cannot be had here. It listens on
// 127.0.0.1 with the JDK's HTTP server, reads its trainings from trainings.json beside this file, and keeps
// the attendances and feedback it is sent in memory. Every answer is HTTP 200 with a JSON body holding
// "status" and "message", as the app's listeners read them. Runs and tests point ApiUtil's endpoint vars
// at baseUrl.
package portal

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate

class PortalServer(dataFile: File = File("stubs/portal/trainings.json"), port: Int = 0) {

    private val trainings: List<JsonObject> =
        JsonParser.parseString(dataFile.readText()).asJsonArray.map { it.asJsonObject }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Each recorded attendance and feedback: the form fields sent, with what the server added. */
    val attendances: MutableList<Map<String, String>> = mutableListOf()
    val feedbacks: MutableList<Map<String, String>> = mutableListOf()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/attendence_first_details") { answer(it) { form -> attendance(form, "1") } }
        server.createContext("/attendence_second_details") { answer(it) { form -> attendance(form, "2") } }
        server.createContext("/feedback_details") { answer(it, ::feedback) }
        server.createContext("/reliving_details") { answer(it, ::relieving) }
    }

    fun start(): PortalServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun training(form: Map<String, String>) = trainings.find { it["training_id"].asString == form["training_id"] }

    private fun attendance(form: Map<String, String>, shift: String): JsonObject {
        training(form) ?: return status(404, "Training ID ${form["training_id"]} is not found")
        val record = form + mapOf("shift" to shift, "attendance_date" to LocalDate.now().toString())
        attendances.add(record)
        return status(200, "Attendance marked for shift $shift").apply {
            for (key in listOf("training_id", "trainee_id", "training_date", "attendance_date", "attendance_time")) {
                addProperty(key, record[key] ?: "")
            }
        }
    }

    private fun feedback(form: Map<String, String>): JsonObject {
        training(form) ?: return status(404, "Training ID ${form["training_id"]} is not found")
        feedbacks.add(form)
        return status(200, "Feedback submitted, thank you")
    }

    private fun relieving(form: Map<String, String>): JsonObject {
        val matches = JsonArray().apply { training(form)?.let { add(it) } }
        return status(200, if (matches.size() > 0) "Success" else "No data found").apply { add("0", matches) }
    }

    private fun status(code: Int, message: String) = JsonObject().apply {
        addProperty("status", code)
        addProperty("message", message)
    }

    private fun answer(exchange: HttpExchange, handle: (Map<String, String>) -> JsonObject) {
        val form = decode(exchange.requestURI.rawQuery) + decode(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        val body = synchronized(this) { handle(form) }.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun decode(text: String?): Map<String, String> =
        text.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val (key, value) = (pair.split('=', limit = 2) + "").take(2).map { URLDecoder.decode(it, "UTF-8") }
            key to value
        }
}
