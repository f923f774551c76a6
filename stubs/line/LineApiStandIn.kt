// Stand-in for the LINE Messaging API's broadcast endpoint, for tests and local runs on 127.0.0.1.
// It is not LINE's server: it checks the bearer token it was started with and the JSON body,
// keeps the texts it accepted, and answers 200, 401 or 400.
package stubs.line

import fi.iki.elonen.NanoHTTPD
import org.json.JSONObject

class LineApiStandIn(private val token: String) : NanoHTTPD("127.0.0.1", 0) {
    val accepted: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    val baseUrl: String
        get() = "http://127.0.0.1:$listeningPort"

    override fun serve(session: IHTTPSession): Response {
        if (session.method != Method.POST || session.uri != "/v2/bot/message/broadcast") {
            return answer(Response.Status.NOT_FOUND, "Not found")
        }
        if (session.headers["authorization"] != "Bearer $token") {
            return answer(Response.Status.UNAUTHORIZED, "Authentication failed. Confirm that the access token in the authorization header is valid.")
        }
        val files = HashMap<String, String>()
        session.parseBody(files)
        val texts = try {
            val messages = JSONObject(files["postData"] ?: "").getJSONArray("messages")
            require(messages.length() in 1..5)
            (0 until messages.length()).map {
                val m = messages.getJSONObject(it)
                require(m.getString("type") == "text")
                m.getString("text").also { t -> require(t.isNotEmpty()) }
            }
        } catch (e: Exception) {
            return answer(Response.Status.BAD_REQUEST, "The request body has 1 error(s)")
        }
        accepted.addAll(texts)
        return newFixedLengthResponse(Response.Status.OK, "application/json", "{}")
    }

    private fun answer(status: Response.Status, message: String) =
        newFixedLengthResponse(status, "application/json", JSONObject().put("message", message).toString())
}
