/*
 * Supplies the shared harness for ChatActivityTest. It logs a user in through MySession, launches
 * the activity with a paused frame clock, and runs the main looper in step with real time until a
 * condition holds. It talks to the stub server on two sides: as the user through the app's own
 * Retrofit service, and as the admin through plain OkHttp posts. Other helpers render each chat
 * row as a comparable string, build image bytes and content uris, read private activity fields and
 * drive the attach sheet.
 */
package com.callatro

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.callatro.all_adapter.ChatAdapter
import com.callatro.retrofit.AppKeyHolderClass
import com.callatro.retrofit.RetrofitClient
import com.callatro.retrofit.ServerConfig
import com.callatro.session.MySession
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import retrofit2.Call

/** The host's part, as the start and the tests play it: the login, the launch and the waiting. */
object ChatHost {
    /**
     * A plain client for the admin routes, which ApiConnection does not declare.
     */
    private val http = OkHttpClient()
    /**
     * Seeds ids from the epoch second modulo 1,000,000, times 100, leaving 100 ids per run before
     * the next second's base. E.g. a second count ending in 123456 gives base 12,345,600 and first
     * user "12345601". The largest base, 99,999,900, stays within Int range.
     */
    private val users = AtomicInteger((System.currentTimeMillis() / 1000 % 1_000_000).toInt() * 100)
    private val app get() = RuntimeEnvironment.getApplication()

    /** A user id that no earlier run has used, so each test has its own chat on the stub. */
    fun newUser(): String = users.incrementAndGet().toString()

    fun launch(userId: String?): ActivityController<ChatActivity> {
        // Stored before the activity is built, so the activity finds it while starting; null
        // removes the key.
        MySession(app).session_Realuserid = userId
        // Frames every 16 ms as the clock moves, as on a device; unpaused, the record dot's endless
        // blink would never let the clock reach its target.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // Cleared so FileProvider reads its paths afresh for this launch.
        forgetFileProviderPaths()
        // setup() takes the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(ChatActivity::class.java).setup()
    }

    /** Runs the main looper, in step with the clock, until done() or the timeout. */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean = { false }): Boolean {
        // The timeout is wall-clock time, not looper time.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // Each pass advances the looper clock 20 ms and then sleeps 20 ms, so the clock never
            // runs ahead of real time. Network and socket threads meanwhile get real time to
            // answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(20)
        }
        // One last check, so a condition met during the final sleep still counts.
        return done()
    }

    /** Each row of the chat list as it shows: side, type, text or file name, time, tick. */
    fun rows(activity: ChatActivity): List<String> {
        val rv = activity.findViewById<RecyclerView>(R.id.rvMessages)
        val adapter = rv.adapter as ChatAdapter
        // Built with the colour and mode a seen tick must use; PorterDuffColorFilter compares
        // equal on both.
        val blue = PorterDuffColorFilter(activity.getColor(R.color.blue_tick), PorterDuff.Mode.SRC_ATOP)
        return (0 until adapter.itemCount).map { i ->
            val h = adapter.createViewHolder(rv, 0).also { adapter.bindViewHolder(it, i) }
            val sent = h.layoutSent.visibility == View.VISIBLE
            val side = if (sent) "sent" else "received"
            fun shown(v: View) = v.visibility == View.VISIBLE
            // The first visible attachment view decides the type; a row with none counts as text.
            val (type, text) = if (sent) when {
                shown(h.cardSentImage) -> "image" to h.tvSentCaption.text
                shown(h.layoutSentPdf) -> "pdf" to "${h.tvSentPdfName.text} ${h.tvSentPdfSize.text}"
                shown(h.layoutSentAudio) -> "audio" to h.tvSentAudioDuration.text
                else -> "text" to h.tvSentText.text
            } else when {
                shown(h.cardReceivedImage) -> "image" to h.tvReceivedCaption.text
                shown(h.layoutReceivedPdf) -> "pdf" to "${h.tvReceivedPdfName.text} ${h.tvReceivedPdfSize.text}"
                shown(h.layoutReceivedAudio) -> "audio" to h.tvReceivedAudioDuration.text
                else -> "text" to h.tvReceivedText.text
            }
            val time = (if (sent) h.tvSentTime else h.tvReceivedTime).text
            // Received rows carry no tick; any sent tick not filtered exactly blue reads as grey.
            val tick = if (!sent) "" else if (h.ivSentTick.colorFilter == blue) " tick=blue" else " tick=grey"
            "$side $type \"$text\" $time$tick"
        }
    }

    /** A message the user sent earlier, through the app's REST client. */
    fun send(userId: String, text: String): JSONObject = RetrofitClient.service.sendMessage(JsonObject().apply {
        // The same three fields the app's send call carries.
        addProperty("app_key", AppKeyHolderClass().appKey); addProperty("user_id", userId); addProperty("message", text)
    }).serverCopy()

    fun upload(userId: String, file: File): JSONObject {
        val text = "text/plain".toMediaType()
        // The part is named "file" and carries the file's own name, with a generic binary type.
        val part = MultipartBody.Part.createFormData("file", file.name, file.asRequestBody("application/octet-stream".toMediaType()))
        return RetrofitClient.service.uploadFile(AppKeyHolderClass().appKey.toRequestBody(text), userId.toRequestBody(text),
            "".toRequestBody(text), part).serverCopy()
    }

    /** The stored message that the server answers with. */
    private fun Call<JsonObject>.serverCopy() = JSONObject(execute().body()!!.getAsJsonObject("message").toString())

    /** The user's messages on the stub, oldest first (at most 100). */
    fun history(userId: String): List<JSONObject> {
        // Page 1 with limit 100 covers every history these tests build, the largest holding 26
        // messages.
        val body = RetrofitClient.service.getMessages(AppKeyHolderClass().appKey, userId, 1, 100).execute().body()!!
        return body.getAsJsonArray("messages").map { JSONObject(it.toString()) }
    }

    /** Each test is a new app process on a device; here FileProvider would keep an earlier test's folders. */
    private fun forgetFileProviderPaths() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /** A file as a picker or the gallery hands it over: a content uri of the app's FileProvider. */
    fun contentUri(name: String, bytes: ByteArray): Uri {
        forgetFileProviderPaths()
        // The file goes under cacheDir/chat_pictures; getUriForFile throws for a file outside the
        // provider's configured folders.
        val file = File(app.cacheDir, "chat_pictures/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        return FileProvider.getUriForFile(app, "com.callatro.fileprovider", file)
    }

    fun image(width: Int, height: Int, format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG): ByteArray =
        ByteArrayOutputStream().also {
            // Fills the whole bitmap with blue and compresses at quality 100, which PNG ignores
            // and JPEG uses.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(format, 100, it)
        }.toByteArray()

    /** A private field of the activity, where the test plays a part that only the device has. */
    fun field(activity: ChatActivity, name: String): Any? =
        ChatActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(activity)

    /** Attach -> a sheet button -> the picker returns the uri. */
    fun attach(activity: ChatActivity, button: Int, uri: Uri) {
        activity.findViewById<View>(R.id.btnAttach).performClick()
        // The latest dialog is the attach sheet the previous click opened.
        ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
        // Answers the picker the activity just started with RESULT_OK and the uri as the intent's
        // data.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** The admin's side of the stub server. */
    fun admin(path: String, body: JSONObject): JSONObject {
        // The admin routes sit under admin/ of the API address.
        val request = Request.Builder().url(ServerConfig.apiBaseUrl + "admin/" + path)
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        // use closes the response after its body is read as JSON.
        return http.newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }
}
