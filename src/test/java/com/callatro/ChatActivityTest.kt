/*
 * Drives the chat screen end to end under Robolectric against the stub chat server. Each test
 * seeds the user's history through ChatHost's REST and admin calls, launches ChatActivity, then
 * acts on views. It checks the row strings ChatHost.rows renders or the messages the stub stores.
 * Waits go through idleUntil, which advances the main looper alongside real time so network
 * replies and socket events can arrive. Camera, microphone and playback are played by Robolectric
 * shadows, with the test writing the bytes a device would produce.
 */
package com.callatro

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.callatro.ChatHost.admin
import com.callatro.ChatHost.idleUntil
import com.callatro.ChatHost.rows
import com.callatro.all_adapter.ChatAdapter
import com.callatro.model.ChatMessage
import com.callatro.retrofit.ServerConfig
import com.callatro.web.ImageViewActivity
import io.socket.client.Socket
import java.io.File
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own user id and its own
     * empty chat on the stub.
     */
    private val user = ChatHost.newUser()
    private lateinit var controller: ActivityController<ChatActivity>
    private val activity get() = controller.get()
    /**
     * Looked up anew on every access; the adapter cast below fails if the list has no ChatAdapter.
     */
    private val list get() = activity.findViewById<RecyclerView>(R.id.rvMessages)
    private val adapter get() = list.adapter as ChatAdapter
    /**
     * Matches a row time such as "09:05 PM"; it is spliced into the row regexes below.
     */
    private val time = """\d\d:\d\d [AP]M"""

    private fun open(count: Int) {
        controller = ChatHost.launch(user)
        // Fails after idleUntil's default 10 s if the list never reaches count rows.
        assertTrue(idleUntil { adapter.itemCount == count })
        // With no condition, idleUntil just runs the looper for 200 ms and returns false. That
        // time lets the RecyclerView lay out, so holder() can find on-screen rows.
        idleUntil(200) // the rows are laid out
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so this cast
     * throws for rows off screen.
     */
    private fun holder(position: Int) = list.findViewHolderForAdapterPosition(position) as ChatAdapter.MessageViewHolder

    private fun lastRow() = rows(activity).last()

    @After
    fun close() {
        // Skipped when a test failed before launching; otherwise the activity is walked through
        // pause, stop and destroy before the next test.
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    @Test
    fun opensTheChatWithItsHistory() {
        admin("reply", JSONObject().put("user_id", user).put("message", "Hello, how can we help?"))
        val read = ChatHost.send(user, "My payment failed")
        // Only the first sent message is marked seen by id, which is why the expected rows end
        // blue for it and grey for "Order 42".
        admin("seen", JSONObject().put("user_id", user).put("message_id", read.getString("id")))
        ChatHost.send(user, "Order 42")
        for (name in listOf("photo.png", "invoice.pdf", "note.mp3")) {
            // All three files carry the same 8×8 PNG bytes; the expected rows still differ by
            // type, matching only the file names.
            ChatHost.upload(user, File(cache, name).apply { writeBytes(ChatHost.image(8, 8)) })
        }
        open(6)
        val rows = rows(activity)
        // The uploads show an empty caption, "0 KB" for a PDF under 1024 bytes, and "0:00" for
        // audio whose length is not known yet. "?" is escaped because each entry is a regex.
        val expected = listOf(
            """received text "Hello, how can we help\?" $time""", """sent text "My payment failed" $time tick=blue""",
            """sent text "Order 42" $time tick=grey""", """sent image "" $time tick=grey""",
            """sent pdf "invoice.pdf 0 KB" $time tick=grey""", """sent audio "0:00" $time tick=grey""")
        // The actual row is the failure message, so a mismatch shows what was rendered.
        expected.forEachIndexed { i, row -> assertTrue(rows[i], rows[i].matches(Regex(row))) }
    }

    @Test
    fun withoutAUserTheScreenCloses() {
        // Launching with null removes the stored user id, the case the screen must refuse.
        controller = ChatHost.launch(null)
        assertEquals("Please login again", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    private val cache get() = RuntimeEnvironment.getApplication().cacheDir
    private val field get() = activity.findViewById<TextView>(R.id.etMessage)
    private val fabSend get() = activity.findViewById<View>(R.id.fabSend)

    private fun greetAndOpen() {
        admin("reply", JSONObject().put("user_id", user).put("message", "Hi"))
        // One admin message gives a known single row, so the later counts start from 1.
        open(1)
    }

    private fun joined() {
        // Reads the activity's private socket; the live tests need it connected before the admin
        // acts.
        val socket = ChatHost.field(activity, "socket") as Socket
        assertTrue(idleUntil { socket.connected() })
        // Sleeps in real time, not looper time, because the socket runs on its own threads and
        // needs time to finish what follows the connection.
        Thread.sleep(300)
    }

    @Test
    fun scrollingUpLoadsTheOlderPage() {
        repeat(25) { ChatHost.send(user, "m$it") }
        // With 25 stored, the first page shows the newest 20, m5 to m24.
        open(20)
        ChatHost.send(user, "m25") // the pages shift: page 2 now repeats the oldest row shown
        // A very large upward scroll reaches the top at once, and the loading spinner must show
        // before the looper runs.
        list.scrollBy(0, -100_000)
        val progress = activity.findViewById<View>(R.id.pbLoadMore)
        assertEquals(View.VISIBLE, progress.visibility)
        // After the shift, page 2 holds m0 to m5. m5 is already shown, so only 5 rows join the 20,
        // making 25, and m25 never appears.
        assertTrue(idleUntil { adapter.itemCount == 25 })
        // Each row's text is the part between its first pair of quotes, e.g. m0 from the row sent
        // text "m0".
        assertEquals((0..24).map { "m$it" }, rows(activity).map { it.split('"')[1] })
        assertEquals(View.GONE, progress.visibility)
        idleUntil(500)
        val lm = list.layoutManager as LinearLayoutManager
        // Row 5, the top row before the load, must still be in view: the list keeps its place
        // rather than jumping to the new top.
        assertTrue(lm.findFirstVisibleItemPosition() <= 5 && 5 <= lm.findLastVisibleItemPosition())
    }

    @Test
    fun sendsTypedText() {
        greetAndOpen()
        // The button's tag names its current role, the microphone while the field is empty.
        assertEquals("mic", fabSend.tag)
        // Setting text switches the role at once, without the looper running.
        field.text = "  Where is my refund?  "
        assertEquals("send", fabSend.tag)
        fabSend.performClick()
        // The field is cleared on the click itself; the row appears only after the server answers.
        assertEquals("", field.text.toString())
        assertTrue(idleUntil { adapter.itemCount == 2 })
        // The row shows the trimmed text, with a grey tick until the admin sees it.
        assertTrue(lastRow().matches(Regex("""sent text "Where is my refund\?" $time tick=grey""")))
        assertEquals("mic", fabSend.tag)
    }

    @Test
    fun blankTextIsNotSent() {
        greetAndOpen()
        field.text = "   "
        fabSend.performClick()
        // Waits a full second so that a request, had one been made, would have reached the stub.
        idleUntil(1000)
        assertEquals(1, ChatHost.history(user).size)
        assertEquals(1, adapter.itemCount)
    }

    @Test
    fun showsLiveAdminReplies() {
        greetAndOpen()
        joined()
        admin("reply", JSONObject().put("user_id", user).put("message", "Your refund is on its way"))
        assertTrue(idleUntil { adapter.itemCount == 2 })
        assertTrue(lastRow().startsWith("received text \"Your refund is on its way\""))
    }

    @Test
    fun marksMessagesSeen() {
        val first = ChatHost.send(user, "a")
        ChatHost.send(user, "b")
        admin("reply", JSONObject().put("user_id", user).put("message", "c"))
        open(3)
        // Opening the chat alone must mark the admin's message "c", third in the history, seen on
        // the stub.
        assertTrue(idleUntil { ChatHost.history(user)[2].getString("is_seen") == "1" })
        joined()
        // A seen event carrying a message id turns only that row blue.
        admin("seen", JSONObject().put("user_id", user).put("message_id", first.getString("id")))
        assertTrue(idleUntil { rows(activity)[0].endsWith("tick=blue") })
        assertTrue(rows(activity)[1].endsWith("tick=grey"))
        // Without a message id the event marks every sent message seen, so row 1 turns blue too.
        admin("seen", JSONObject().put("user_id", user))
        assertTrue(idleUntil { rows(activity)[1].endsWith("tick=blue") })
        admin("reply", JSONObject().put("user_id", user).put("message", "d"))
        // Pausing and resuming must mark the admin's new message "d" seen, as opening did for "c".
        controller.pause().resume()
        assertTrue(idleUntil { ChatHost.history(user)[3].getString("is_seen") == "1" })
    }

    @Test
    fun uploadsAGalleryImageCompressed() {
        greetAndOpen()
        // A 3000×2000 PNG is picked through the gallery button of the attach sheet.
        ChatHost.attach(activity, R.id.btnSheetImage, ChatHost.contentUri("big.png", ChatHost.image(3000, 2000)))
        assertTrue(idleUntil { adapter.itemCount == 2 })
        assertTrue(lastRow().startsWith("sent image"))
        // The stored upload is fetched from the file server by its file_url.
        val bytes = URL(ServerConfig.fileBaseUrl + ChatHost.history(user)[1].getString("file_url")).readBytes()
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), bytes.take(2))
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // The expected size matches scaling the longer side from 3000 to 1280 and the other side
        // by the same factor: 2000 × 1280 / 3000 = 853.3, kept as 853.
        assertEquals(listOf(1280, 853), listOf(bitmap.width, bitmap.height))
    }

    @Test
    fun takesAPhotoAfterTheRationale() {
        val camera = ComponentName("com.example.camera", "CameraActivity")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            addActivityIfNotPresent(camera)
            // Registers an activity for ACTION_IMAGE_CAPTURE so the capture intent resolves.
            // Reporting that a rationale is due makes the screen explain itself before requesting.
            addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
            setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        }
        greetAndOpen()
        activity.findViewById<View>(R.id.btnCamera).performClick()
        val rationale = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Camera is needed to take photos for chat.", rationale.findViewById<TextView>(android.R.id.message)!!.text)
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil(100)
        assertEquals(201, shadowOf(activity).lastRequestedPermission.requestCode)
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // Robolectric does not answer permission requests by itself, so the grant is recorded and
        // the result delivered by hand.
        activity.onRequestPermissionsResult(201, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val shot = shadowOf(activity).nextStartedActivityForResult.intent
        val target = shot.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Plays the camera app: a 640×480 JPEG is written to the uri the activity put in
        // EXTRA_OUTPUT.
        activity.contentResolver.openOutputStream(target)!!.use { it.write(ChatHost.image(640, 480, Bitmap.CompressFormat.JPEG)) }
        // No data intent comes back, since with EXTRA_OUTPUT the photo is already at the target
        // uri.
        shadowOf(activity).receiveResult(shot, Activity.RESULT_OK, null)
        assertTrue(idleUntil { adapter.itemCount == 2 })
        assertTrue(lastRow().startsWith("sent image"))
    }

    @Test
    fun cameraDeniedForGoodOffersTheSettings() {
        greetAndOpen()
        activity.findViewById<View>(R.id.btnCamera).performClick()
        // No rationale is set up here, so the click requests the permission directly.
        assertEquals(201, shadowOf(activity).lastRequestedPermission.requestCode)
        // The test expects a denial with no rationale due to lead to the settings dialog.
        activity.onRequestPermissionsResult(201, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Please enable Camera permission from App Settings.", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil(100)
        val settings = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings screen is opened for this app's own package.
        assertEquals("package:com.callatro", settings.dataString)
    }

    @Test
    fun uploadsAPdfWithItsNameAndSize() {
        greetAndOpen()
        // 3 × 1024 × 1024 bytes must show as "3.0 MB", one decimal place in binary megabytes.
        ChatHost.attach(activity, R.id.btnSheetPdf, ChatHost.contentUri("statement.pdf", ByteArray(3 * 1024 * 1024)))
        assertTrue(idleUntil { adapter.itemCount == 2 })
        assertTrue(lastRow().matches(Regex("""sent pdf "statement.pdf 3.0 MB" $time tick=grey""")))
    }

    @Test
    fun refusesAPdfOver25Mb() {
        greetAndOpen()
        // One byte over 25 × 1024 × 1024 is refused with a toast that shows at once, and nothing
        // reaches the stub.
        ChatHost.attach(activity, R.id.btnSheetPdf, ChatHost.contentUri("huge.pdf", ByteArray(25 * 1024 * 1024 + 1)))
        assertEquals("PDF size must be under 25 MB", ShadowToast.getTextOfLatestToast())
        idleUntil(500)
        assertEquals(1, ChatHost.history(user).size)
    }

    @Test
    fun uploadsAnAudioFile() {
        greetAndOpen()
        ChatHost.attach(activity, R.id.btnSheetAudio, ChatHost.contentUri("song.mp3", ByteArray(4096)))
        assertTrue(idleUntil { adapter.itemCount == 2 })
        assertTrue(lastRow().startsWith("sent audio"))
        // The stub keeps the picked file under its display name.
        assertEquals("song.mp3", ChatHost.history(user)[1].getString("file_name"))
    }

    @Test
    fun recordsAVoiceMessageOrCancelsIt() {
        // Granted up front so the microphone tap starts recording without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        greetAndOpen()
        val bar = activity.findViewById<View>(R.id.voiceRecordBar)
        // With the field empty the button acts as the microphone, so this starts recording and
        // swaps the input bar for the record bar.
        fabSend.performClick()
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(bar.visibility, activity.findViewById<View>(R.id.inputBar).visibility))
        // The timer must read 0:02 within 3 s; idleUntil keeps the looper clock no faster than
        // real time.
        assertTrue(idleUntil(3000) { activity.findViewById<TextView>(R.id.tvRecordTimer).text.toString() == "0:02" })
        File(ChatHost.field(activity, "audioFilePath") as String).writeBytes(ByteArray(2048)) // the microphone's part
        activity.findViewById<View>(R.id.btnStopRecord).performClick()
        assertEquals(View.GONE, bar.visibility)
        assertTrue(idleUntil { adapter.itemCount == 2 })
        assertTrue(lastRow().startsWith("sent audio"))

        // A second recording on the same screen, this time cancelled. The history stays at the
        // greeting plus the first voice note.
        fabSend.performClick()
        File(ChatHost.field(activity, "audioFilePath") as String).writeBytes(ByteArray(2048))
        activity.findViewById<View>(R.id.btnCancelRecord).performClick()
        assertEquals(View.GONE, bar.visibility)
        idleUntil(1000)
        assertEquals(2, ChatHost.history(user).size)
    }

    /** As on a device, stop() throws when a recording is too short to hold any audio. */
    @Implements(MediaRecorder::class)
    class TooShortRecorder : ShadowMediaRecorder() {
        /**
         * Throwing from stop() lets the test check that the recorder is still released and nothing
         * is sent.
         */
        @Implementation
        override fun stop(): Unit = throw RuntimeException("stop failed")
    }

    @Test
    @Config(shadows = [TooShortRecorder::class])
    fun aTooShortRecordingIsReleasedAndNotSent() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        greetAndOpen()
        fabSend.performClick()
        // Taken before stopping so its shadow's state can be read after the release.
        val recorder = ChatHost.field(activity, "mediaRecorder") as MediaRecorder
        File(ChatHost.field(activity, "audioFilePath") as String).writeBytes(ByteArray(16))
        activity.findViewById<View>(R.id.btnStopRecord).performClick()
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).state)
        idleUntil(1000)
        assertEquals(1, ChatHost.history(user).size)
    }

    @Test
    fun playsPausesAndResumesAnAudioRow() {
        // As on a device, a call in the wrong state is an error.
        ShadowMediaPlayer.setCreateListener { _, shadow -> shadow.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE }
        // An audio row whose URL the shadow player is then told about.
        val msg = ChatHost.upload(user, File(cache, "tune.mp3").apply { writeBytes(ByteArray(1024)) })
        val url = ServerConfig.fileBaseUrl + msg.getString("file_url")
        // The shadow player treats this URL as a 4000 ms clip that prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(4000, 0))
        open(1)
        // The row's duration text must come to 0:04 from the clip's 4000 ms.
        assertTrue(idleUntil { holder(0).tvSentAudioDuration.text.toString() == "0:04" })
        val play = holder(0).btnSentPlayPause
        fun icon() = shadowOf(play.drawable).createdFromResId
        play.performClick()
        play.performClick() // again while the clip prepares
        assertTrue(idleUntil(1000) { icon() == R.drawable.ic_pause })
        // Pausing and then resuming flip the icon at once, without waiting for the looper.
        play.performClick()
        assertEquals(R.drawable.ic_play_one, icon())
        play.performClick()
        assertEquals(R.drawable.ic_pause, icon())
        // Playback runs to the end of the 4 s clip, which brings back the play icon and rewinds
        // the bar to 0.
        assertTrue(idleUntil(8000) { icon() == R.drawable.ic_play_one })
        assertEquals(0, holder(0).seekSentAudio.progress)
        // Under EMULATE, a call in a wrong state would raise a player error, so no toast may have
        // shown.
        assertEquals(null, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aRowScrolledAwayWhileItsClipPreparesKeepsItsNewMessage() {
        // Twenty audio uploads; only the newest, row 19, gets a 500 ms preparation delay.
        val last = (1..20).map { ChatHost.upload(user, File(cache, "c$it.mp3").apply { writeBytes(ByteArray(64)) }) }.last()
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ServerConfig.fileBaseUrl + last.getString("file_url")),
            ShadowMediaPlayer.MediaInfo(4000, 500))
        open(20)
        // One spare holder at most, so the row scrolled out is the next one reused, whatever the row heights.
        list.setItemViewCacheSize(0)
        list.recycledViewPool.clear()
        list.recycledViewPool.setMaxRecycledViews(0, 1)
        val row = holder(19)
        // Starts preparing row 19's clip, which takes 500 ms of looper time.
        row.btnSentPlayPause.performClick()
        // Scrolls up in 10 px steps until this holder is bound to an earlier row. While detached
        // its position is -1, which also counts as not yet rebound.
        repeat(100) { if (row.bindingAdapterPosition !in 0..18) list.scrollBy(0, -10) }
        // Lets the 500 ms preparation finish after the holder has moved on.
        idleUntil(1000)
        assertTrue(row.bindingAdapterPosition in 0..18)
        // The late preparation must not mark the reused holder as playing or give it the old
        // clip's duration.
        assertEquals(R.drawable.ic_play_one, shadowOf(row.btnSentPlayPause.drawable).createdFromResId)
        assertEquals("0:00", row.tvSentAudioDuration.text.toString())
    }

    @Test
    fun onlyOneAudioPlaysAndAnErrorSaysSo() {
        val urls = listOf("a.mp3", "b.mp3").map {
            ServerConfig.fileBaseUrl + ChatHost.upload(user, File(cache, it).apply { writeBytes(ByteArray(64)) }).getString("file_url")
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(urls[0]), ShadowMediaPlayer.MediaInfo(60_000, 0))
        // Both clips last a minute; the second fails 500 ms into playback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(urls[1]),
            ShadowMediaPlayer.MediaInfo(60_000, 0).apply { scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0) })
        open(2)
        fun icon(row: Int) = shadowOf(holder(row).btnSentPlayPause.drawable).createdFromResId
        holder(0).btnSentPlayPause.performClick()
        assertTrue(idleUntil(1000) { icon(0) == R.drawable.ic_pause })
        // Starting the second clip stops the first, so row 0's icon reverts without the looper
        // running.
        holder(1).btnSentPlayPause.performClick()
        assertEquals(R.drawable.ic_play_one, icon(0))
        // The second clip's failure shows as a toast and leaves its icon at play.
        assertTrue(idleUntil(2000) { ShadowToast.getTextOfLatestToast() == "Cannot play audio" })
        assertEquals(R.drawable.ic_play_one, icon(1))
    }

    @Test
    fun tappingAnImageOpensItFullScreen() {
        // A blue 64×48 PNG, so its pixels can be checked once shown.
        val msg = ChatHost.upload(user, File(cache, "shot.png").apply { writeBytes(ChatHost.image(64, 48)) })
        open(1)
        holder(0).ivSentImage.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ImageViewActivity::class.java.name, intent.component!!.className)
        assertEquals(ServerConfig.fileBaseUrl + msg.getString("file_url"), intent.getStringExtra("web_url"))
        // The captured intent is handed to a real ImageViewActivity, which loads the image from
        // the file server.
        val image = Robolectric.buildActivity(ImageViewActivity::class.java, intent).setup().get()
            .findViewById<ImageView>(R.id.ivFullImage)
        // The centre pixel turning blue shows the uploaded image replaced the placeholder.
        assertTrue(idleUntil { (image.drawable as? BitmapDrawable)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) } == Color.BLUE })
    }

    @Test
    fun tappingAPdfRowOpensItsUrl() {
        val msg = ChatHost.upload(user, File(cache, "terms.pdf").apply { writeBytes(ByteArray(100)) })
        open(1)
        holder(0).layoutSentPdf.performClick()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(ServerConfig.fileBaseUrl + msg.getString("file_url"), view.dataString)
        // The view intent is aimed at one fixed viewer package.
        assertEquals("com.google.android.apps.docs", view.`package`)
    }

    @Test
    fun aPdfRowWithoutAUrlSaysSo() {
        greetAndOpen()
        // A row added straight to the adapter, with no file URL set.
        adapter.addMessage(ChatMessage().apply { id = "local"; senderType = "user"; senderId = user; messageType = "pdf" })
        idleUntil(300)
        // Row 1 is the added row, after the greeting.
        holder(1).layoutSentPdf.performClick()
        assertEquals("File URL not available", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun scrollDownButtonShowsWhileTheLastRowIsHidden() {
        repeat(15) { ChatHost.send(user, "line $it") }
        open(15)
        val lm = list.layoutManager as LinearLayoutManager
        val fab = activity.findViewById<View>(R.id.fabScrollDown)
        // After opening, the list rests at the bottom with the last row fully shown and the button
        // hidden.
        assertTrue(idleUntil { lm.findLastCompletelyVisibleItemPosition() == 14 && fab.visibility == View.GONE })
        // Scrolling up 300 px hides the last row, and the button must appear at once.
        list.scrollBy(0, -300)
        assertEquals(View.VISIBLE, fab.visibility)
        // The button scrolls back to the last row and hides itself again.
        fab.performClick()
        assertTrue(idleUntil { lm.findLastCompletelyVisibleItemPosition() == 14 && fab.visibility == View.GONE })
    }
}
