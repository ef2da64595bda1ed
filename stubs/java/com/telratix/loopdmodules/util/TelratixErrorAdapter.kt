// Stand-in for the maker's library com.telratix.loopdmodules (not served): reads the error code and
// message of a failed networking API call. The server answers errors with a non-2xx status and a
// body like {"error":{"code":1002,"message":"Relationship already exists"}}.
package com.telratix.loopdmodules.util

import org.json.JSONObject
import retrofit2.HttpException

class TelratixErrorAdapter {

    class ApiError(val code: Int?, val message: String?)

    fun adapt(throwable: Throwable?): ApiError {
        if (throwable is HttpException) {
            val body = try {
                throwable.response()?.errorBody()?.string()
            } catch (e: Exception) {
                null
            }
            val error = try {
                body?.let { JSONObject(it).optJSONObject("error") }
            } catch (e: Exception) {
                null
            }
            if (error != null) {
                return ApiError(if (error.has("code")) error.optInt("code") else null, error.optString("message", null))
            }
            return ApiError(throwable.code(), throwable.message())
        }
        return ApiError(null, throwable?.message)
    }
}
