/*
 * Declares the four chat calls the app and the tests make through Retrofit: paged history, sending
 * text, multipart file upload and marking messages seen. Each returns an unexecuted Call, which
 * the caller runs with execute or enqueue.
 */
package com.callatro.retrofit

import com.google.gson.JsonObject
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/** The chat server's REST API. Every answer is a JSON object with a boolean "status". */
interface ApiConnection {

    /**
     * Page and limit travel as query parameters; ChatHost.history asks for page 1 with limit 100.
     */
    @GET("chat/messages")
    fun getMessages(
        @Query("app_key") appKey: String,
        @Query("user_id") userId: String?,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): Call<JsonObject>

    /** Body: app_key, user_id, message. */
    @POST("chat/send")
    fun sendMessage(@Body body: JsonObject): Call<JsonObject>

    /**
     * The three text parts and the file part go out as one multipart request; the file part's
     * form-data name is set where the part is built.
     */
    @Multipart
    @POST("chat/upload")
    fun uploadFile(
        @Part("app_key") appKey: RequestBody,
        @Part("user_id") userId: RequestBody,
        @Part("message") message: RequestBody,
        @Part file: MultipartBody.Part
    ): Call<JsonObject>

    /** Body: app_key, user_id. Marks the admin's messages to this user seen. */
    @POST("chat/seen")
    fun markSeen(@Body body: JsonObject): Call<JsonObject>
}
