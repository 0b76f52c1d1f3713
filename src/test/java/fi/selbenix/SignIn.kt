package fi.selbenix

import fi.selbenix.stubs.backend.BackendServer
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Signs in with the backend stand-in's sign-in service, as the asset pack's sign-in page does, and
 * gives the user's token.
 */
fun signIn(server: BackendServer, email: String, password: String): String {
    val connection = URL(server.baseUrl() + "account/sign-in").openConnection() as HttpURLConnection
    connection.doOutput = true
    connection.outputStream.use { it.write("email=${URLEncoder.encode(email, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}".toByteArray()) }
    return JSONObject(connection.inputStream.use { String(it.readBytes()) }).getString("token")
}
