/*
 * Carries the server's error code, HTTP status (0 when unreached) and error body.
 */
package my.alrilix.app

import org.json.JSONObject

class ApiException(
    val code: String,
    val status: Int,
    val details: JSONObject = JSONObject(),
) : Exception(code)
