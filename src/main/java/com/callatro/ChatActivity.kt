/*
 * Runs the chat screen for the logged-in user: it loads message history page by page over
 * Retrofit, sends text, images, PDFs, audio files and voice recordings through the same API, and
 * receives admin replies and seen receipts over Socket.IO. onCreate finishes at once when the
 * session has no user id; otherwise it wires views, the list, the input bar, permissions and the
 * socket, then loads page 1. Every path that adds a message goes through ChatAdapter.addMessage
 * followed by scrollToBottom, while history pages go through setMessages or prependMessages.
 * Fields such as the page counters, the recording flag and the camera Uri are read and written
 * from main-thread callbacks; the socket listeners and the image-compression thread switch back
 * with runOnUiThread before touching them.
 */
package com.callatro

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.callatro.Utility.FileUtils
import com.callatro.Utility.ImageCompressHelper
import com.callatro.all_adapter.ChatAdapter
import com.callatro.model.ChatMessage
import com.callatro.retrofit.ApiConnection
import com.callatro.retrofit.AppKeyHolderClass
import com.callatro.retrofit.RetrofitClient
import com.callatro.retrofit.ServerConfig
import com.callatro.session.MySession

import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Chat screen between the user and admin.
 */
class ChatActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate from RetrofitClient.service and dereferenced with !! by every network
     * call, so no request may be made before onCreate sets it.
     */
    private var appApi: ApiConnection? = null

    companion object {
        private const val TAG = "ChatActivity"

        /**
         * Request codes route onRequestPermissionsResult; REQ_ALL_PERMISSIONS has no branch there,
         * so the result of the upfront request is only passed to super.
         */
        private const val REQ_CAMERA_PERM    = 201
        private const val REQ_AUDIO_PERM     = 202
        private const val REQ_ALL_PERMISSIONS = 200

        @Volatile private var isChatVisible = false

        fun isChatVisible(): Boolean = isChatVisible
    }

    // ── Views ─────────────────────────────────────────────────────────────────
    private var rvMessages: RecyclerView? = null
    /**
     * Shown by the scroll listener whenever the last message is not completely visible, and
     * scrolls back to the end when tapped.
     */
    private var fabScrollDown: FloatingActionButton? = null
    private var pbLoadMore: ProgressBar? = null
    /**
     * voiceRecordBar and inputBar swap visibility: the record bar is visible only while a
     * recording runs, and the input bar is hidden during that time.
     */
    private var voiceRecordBar: LinearLayout? = null
    private var tvRecordTimer: TextView? = null
    private var inputBar: LinearLayout? = null
    private var etMessage: TextInputEditText? = null
    private var fabSend: FloatingActionButton? = null

    /**
     * Created in initRecyclerView with the user id; every message insert, seen update and player
     * release goes through it.
     */
    private var adapter: ChatAdapter? = null
    private var layoutManager: LinearLayoutManager? = null

    private var userId: String? = null
    /**
     * Sent with every API call, as the app_key JSON field or as a multipart text part.
     */
    private val APP_KEY = AppKeyHolderClass().appKey

    /**
     * Paging state: currentPage and totalPages are overwritten from each history response, and
     * isLoadingMore keeps repeated scroll events from starting overlapping requests.
     */
    private var currentPage = 1
    private var totalPages  = 1
    private var isLoadingMore = false

    private var socket: Socket? = null

    /**
     * isRecording gates stopRecording, the timer and the dot animation; recordSeconds counts timer
     * ticks; audioFilePath points into cacheDir for the current take.
     */
    private var isRecording   = false
    private var recordSeconds = 0
    private var audioFilePath: String? = null
    private var mediaRecorder: MediaRecorder? = null
    /**
     * Bound to the main looper so timerRunnable can update tvRecordTimer directly.
     */
    private val timerHandler  = Handler(Looper.getMainLooper())

    /**
     * Set in openCamera before the capture intent starts and read when it returns, because the
     * photo is written to this Uri via EXTRA_OUTPUT.
     */
    private var cameraImageUri: Uri? = null

    // ── Activity result launchers ─────────────────────────────────────────────

    private val cameraLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // The capture result carries no image data; the photo is read from the Uri chosen
            // before launch.
            cameraImageUri?.let { handleImageUri(it) }
        }
    }

    private val galleryLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            // The picked image's content Uri goes through the same compression path as camera
            // photos.
            result.data?.data?.let { uri -> handleImageUri(uri) }
        }
    }

    private val fileLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            // The picked PDF is size-checked and uploaded with type "pdf".
            result.data?.data?.let { uri -> handleFileUri(uri, "pdf") }
        }
    }

    private val audioLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            // The picked audio file is size-checked and uploaded with type "audio".
            result.data?.data?.let { uri -> handleFileUri(uri, "audio") }
        }
    }

    /**
     * The result is ignored; permissions are checked again the next time the camera or microphone
     * is used.
     */
    private val settingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { /* no-op */ }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        val session = MySession(applicationContext)
        userId = session.session_Realuserid
        appApi = RetrofitClient.service

        // An empty or null id ends the screen; the return is needed because finish() does not stop
        // this method, and later code uses userId!!.
        if (TextUtils.isEmpty(userId)) {
            Toast.makeText(this, "Please login again", Toast.LENGTH_SHORT).show()
            finish(); return
        }

        // initViews must run first because the following init methods dereference the view fields
        // with !!.
        initViews()
        initRecyclerView()
        initInputBar()
        requestAllPermissionsUpfront()
        initSocket()
        // Page 1 replaces the list and scrolls to the newest message.
        loadMessages(1, true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the listeners and disconnecting stops socket events from reaching this
        // destroyed activity's adapter.
        disconnectSocket()
        adapter?.releasePlayer()
        // Discards any recording still running; it returns at once when nothing is recording.
        stopRecording(false)
    }


    // ── Init ──────────────────────────────────────────────────────────────────

    private fun initViews() {
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        rvMessages      = findViewById(R.id.rvMessages)
        pbLoadMore      = findViewById(R.id.pbLoadMore)
        fabScrollDown   = findViewById(R.id.fabScrollDown)
        voiceRecordBar  = findViewById(R.id.voiceRecordBar)
        inputBar        = findViewById(R.id.inputBar)
        tvRecordTimer   = findViewById(R.id.tvRecordTimer)
        etMessage       = findViewById(R.id.etMessage)
        fabSend         = findViewById(R.id.fabSend)

        // Cancel discards the take, while stop uploads it.
        findViewById<View>(R.id.btnCancelRecord).setOnClickListener { stopRecording(false) }
        findViewById<View>(R.id.btnStopRecord).setOnClickListener   { stopRecording(true)  }
        fabScrollDown!!.setOnClickListener { scrollToBottom() }
    }

    private fun initRecyclerView() {
        // stackFromEnd makes a short list sit at the bottom, next to the input bar.
        layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        rvMessages!!.layoutManager = layoutManager
        // userId!! holds because onCreate has already returned when the id is null or empty.
        adapter = ChatAdapter(this, userId!!)
        rvMessages!!.adapter = adapter

        // The listener both toggles the scroll-down button and triggers loading of older pages.
        rvMessages!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val lm = layoutManager!!
                // Example: with 30 messages and item 27 as the last completely visible one, 27 <
                // 29, so the button shows.
                fabScrollDown!!.visibility =
                    if (lm.findLastCompletelyVisibleItemPosition() < adapter!!.getCount() - 1)
                        View.VISIBLE else View.GONE
                // Older history loads only when scrolling up (dy < 0) with the first item visible,
                // no request in flight and pages left; with currentPage 2 and totalPages 5 this
                // requests page 3.
                if (!isLoadingMore && currentPage < totalPages &&
                    lm.findFirstVisibleItemPosition() == 0 && dy < 0) {
                    loadMessages(currentPage + 1, false)
                }
            }
        })
    }

    private fun initInputBar() {
        // The tag on fabSend records its mode: "send" while the field has text, "mic" when it is
        // empty.
        etMessage!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isNotEmpty()) { fabSend!!.setImageResource(R.drawable.ic_send); fabSend!!.tag = "send" }
                else                { fabSend!!.setImageResource(R.drawable.ic_mic);  fabSend!!.tag = "mic" }
            }
        })
        // Set explicitly because the watcher fires only on changes and the field starts empty.
        fabSend!!.tag = "mic"
        fabSend!!.setImageResource(R.drawable.ic_mic)
        fabSend!!.setOnClickListener {
            // The tag decides whether the button sends the typed text or starts voice recording.
            if ("send" == fabSend!!.tag) sendTextMessage() else startVoiceRecording()
        }
        findViewById<View>(R.id.btnAttach).setOnClickListener { showAttachmentSheet() }
        findViewById<View>(R.id.btnCamera).setOnClickListener {
            // Opens the camera directly when permission is granted; otherwise it goes through the
            // rationale and request flow.
            if (hasCameraPermission()) openCamera() else requestCameraPermission()
        }
    }

    // ── Permissions ───────────────────────────────────────────────────────────

    private fun requestAllPermissionsUpfront() {
        // Collects only the permissions not yet granted and asks for them in one request; API 33
        // and above uses READ_MEDIA_* and POST_NOTIFICATIONS, and older versions use the storage
        // permissions.
        val needed = mutableListOf<String>()
        val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS
            )
        else
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        for (p in perms) if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) needed.add(p)
        if (needed.isNotEmpty()) ActivityCompat.requestPermissions(this, needed.toTypedArray(), REQ_ALL_PERMISSIONS)
    }

    private fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    private fun hasAudioPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    private fun requestCameraPermission() {
        // When the rationale flag is set, an explanation dialog comes first and the request runs
        // only if the user taps Allow.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
            AlertDialog.Builder(this).setTitle("Camera Permission")
                .setMessage("Camera is needed to take photos for chat.")
                .setPositiveButton("Allow") { _, _ ->
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQ_CAMERA_PERM)
                }
                .setNegativeButton("Cancel", null).show()
        else ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQ_CAMERA_PERM)
    }

    /**
     * Each handled request asks for a single permission, so only results[0] is checked; an empty
     * array means the request was cancelled.
     */
    override fun onRequestPermissionsResult(code: Int, permissions: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(code, permissions, results)
        when (code) {
            REQ_CAMERA_PERM -> if (results.isNotEmpty() && results[0] == PackageManager.PERMISSION_GRANTED)
                openCamera()
            else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
                showGoToSettingsDialog("Camera")
            else Toast.makeText(this, "Camera permission denied", Toast.LENGTH_SHORT).show()
            REQ_AUDIO_PERM -> if (results.isNotEmpty() && results[0] == PackageManager.PERMISSION_GRANTED)
                startVoiceRecording()
            else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO))
                showGoToSettingsDialog("Microphone")
        }
    }

    private fun showGoToSettingsDialog(name: String) {
        // The positive button opens this app's details page in system Settings, where the
        // permission can be granted by hand.
        AlertDialog.Builder(this).setTitle("$name Permission Required")
            .setMessage("Please enable $name permission from App Settings.")
            .setPositiveButton("Open Settings") { _, _ ->
                settingsLauncher.launch(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:$packageName")
                })
            }
            .setNegativeButton("Cancel", null).show()
    }

    // ── Camera ────────────────────────────────────────────────────────────────

    private fun openCamera() {
        try {
            // The target file is created first because the capture intent needs its Uri, and
            // FileProvider exposes it under the "$packageName.fileprovider" authority.
            val photoFile = createImageFile()
            cameraImageUri = FileProvider.getUriForFile(
                this, "$packageName.fileprovider", photoFile
            )

            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
                // These grant flags let the camera app write into the content Uri that this
                // activity owns.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
            // With no activity able to handle the capture intent, launching would fail, so the
            // user is told instead.
            if (intent.resolveActivity(packageManager) == null) {
                Toast.makeText(this, "Camera app not available", Toast.LENGTH_SHORT).show()
                return
            }
            cameraLauncher.launch(intent)
        } catch (e: IOException) {
            Log.e(TAG, "openCamera failed", e)
            Toast.makeText(this, "Cannot open camera", Toast.LENGTH_SHORT).show()
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "openCamera failed", e)
            Toast.makeText(this, "Cannot open camera", Toast.LENGTH_SHORT).show()
        } catch (e: SecurityException) {
            Log.e(TAG, "openCamera failed", e)
            Toast.makeText(this, "Cannot open camera", Toast.LENGTH_SHORT).show()
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // The timestamp becomes part of the prefix, and createTempFile appends a unique part, so
        // two photos in the same second still get different names.
        val ts  = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        // Uses the app-specific external pictures directory, or cacheDir/chat_pictures when
        // getExternalFilesDir returns null.
        val dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            ?: File(cacheDir, "chat_pictures")
        // When the directory cannot be created, the IOException is caught in openCamera.
        if (!dir.exists() && !dir.mkdirs()) {
            throw IOException("Unable to create camera directory")
        }
        return File.createTempFile("IMG_${ts}_", ".jpg", dir)
    }

    // ── Attachment sheet ──────────────────────────────────────────────────────

    private fun showAttachmentSheet() {
        // Each option dismisses the sheet before launching its picker.
        val sheet = BottomSheetDialog(this)
        val v = layoutInflater.inflate(R.layout.sheet_attachment, null)
        sheet.setContentView(v)
        v.findViewById<View>(R.id.btnSheetImage).setOnClickListener { sheet.dismiss(); pickGalleryImage() }
        v.findViewById<View>(R.id.btnSheetPdf).setOnClickListener   { sheet.dismiss(); pickPdf() }
        v.findViewById<View>(R.id.btnSheetAudio).setOnClickListener { sheet.dismiss(); pickAudio() }
        sheet.show()
    }

    private fun pickGalleryImage() {
        galleryLauncher.launch(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply { type = "image/*" })
    }

    private fun pickPdf() {
        // CATEGORY_OPENABLE restricts the chooser to content that can be opened as a stream, which
        // uploadFile then resolves into a File.
        fileLauncher.launch(Intent.createChooser(Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "application/pdf"; addCategory(Intent.CATEGORY_OPENABLE)
        }, "Select PDF"))
    }

    private fun pickAudio() {
        audioLauncher.launch(Intent.createChooser(Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "audio/*"; addCategory(Intent.CATEGORY_OPENABLE)
        }, "Select Audio"))
    }

    // ── Upload ────────────────────────────────────────────────────────────────

    private fun handleImageUri(uri: Uri?) {
        // Compression runs on a new background thread; the size check and upload go back to the UI
        // thread because they show toasts and start Retrofit calls. Only IOException is caught
        // here.
        Thread {
            try {
                val compressed = ImageCompressHelper.compressImage(this, uri)
                runOnUiThread {
                    // 3 MB limit after compression
                    if (compressed.length() > ImageCompressHelper.MAX_IMAGE_SIZE_BYTES) {
                        Toast.makeText(this, "Image too large even after compression (max 3 MB)", Toast.LENGTH_LONG).show()
                    } else uploadFile(Uri.fromFile(compressed), "image", "")
                }
            } catch (e: IOException) {
                runOnUiThread { Toast.makeText(this, "Image processing failed", Toast.LENGTH_SHORT).show() }
            }
        }.start()
    }

    private fun handleFileUri(uri: Uri?, type: String) {
        // A missing Uri is ignored without feedback.
        uri ?: return

        // Both PDFs and audio files are compared with MAX_PDF_SIZE_BYTES, while the error text
        // comes from getFileSizeErrorMsg for the given type.
        val fileSizeBytes = ImageCompressHelper.getFileSizeBytes(this, uri)
        if (fileSizeBytes > ImageCompressHelper.MAX_PDF_SIZE_BYTES) {
            Toast.makeText(
                this,
                ImageCompressHelper.getFileSizeErrorMsg(type),
                Toast.LENGTH_LONG
            ).show()
            return
        }

        uploadFile(uri, type, "")
    }


    private fun uploadFile(fileUri: Uri, fileType: String, caption: String) {
        // Every upload path passes through here: the Uri is resolved into a local File, and the
        // upload stops if that fails.
        val file = FileUtils.getFileFromUri(this, fileUri)
        if (file == null || !file.exists()) {
            Toast.makeText(this, "File not found", Toast.LENGTH_SHORT).show()
            return
        }

        val mime = contentResolver.getType(fileUri).let {
            // When the resolver reports no type, the generic binary type is used so toMediaType
            // has a value to parse.
            if (TextUtils.isEmpty(it)) "application/octet-stream" else it
        }

        val textType = "text/plain".toMediaType()

        // The multipart text fields are app key, user id and caption; every caller here passes an
        // empty caption.
        val reqApp = APP_KEY.toRequestBody(textType)
        val reqUser = userId!!.toRequestBody(textType)
        val reqMessage = caption.toRequestBody(textType)

        val body = file.asRequestBody(mime!!.toMediaType())
        // The server receives the binary under the form field "file" with the local file name.
        val part = MultipartBody.Part.createFormData("file", file.name, body)

        appApi!!.uploadFile(reqApp, reqUser, reqMessage, part).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                // A non-2xx response or an empty body is dropped without a message.
                if (!response.isSuccessful || response.body() == null) return
                try {
                    // The Gson JsonObject is serialized and parsed again as an org.json JSONObject
                    // so parseOneMessage can read it.
                    val res = JSONObject(Gson().toJson(response.body()))
                    if (res.optBoolean("status")) {
                        // The message object echoed back by the server is appended only when
                        // status is true; nothing is inserted before the server confirms.
                        adapter!!.addMessage(parseOneMessage(res.getJSONObject("message")))
                        scrollToBottom()
                    }
                } catch (e: JSONException) {
                    Log.e(TAG, "uploadFile parse", e)
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Toast.makeText(this@ChatActivity, "Upload failed", Toast.LENGTH_SHORT).show()
            }
        })
    }

    // ── Load messages ─────────────────────────────────────────────────────────

    private fun loadMessages(page: Int, scrollToBottom: Boolean) {
        // The flag is set before the request and cleared in both callbacks; the spinner shows only
        // for older pages.
        isLoadingMore = true
        if (page > 1) pbLoadMore!!.visibility = View.VISIBLE

        // Pages hold 20 messages each.
        appApi!!.getMessages(APP_KEY, userId, page, 20)
            .enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    pbLoadMore!!.visibility = View.GONE
                    isLoadingMore = false
                    // The flags and spinner are reset before this return, so a failed response
                    // still allows the next load.
                    if (!response.isSuccessful || response.body() == null) return
                    try {
                        val res = JSONObject(Gson().toJson(response.body()))
                        // The server's page and total_pages win; when total_pages is missing it
                        // defaults to 1, which stops further paging.
                        currentPage = res.optInt("page", page)
                        totalPages  = res.optInt("total_pages", 1)
                        val msgs    = parseMessages(res.getJSONArray("messages"))
                        // Page 1 replaces the whole list; any later page is older history and goes
                        // in front.
                        if (page == 1) {
                            adapter!!.setMessages(msgs)
                            if (scrollToBottom) scrollToBottom()
                        } else {
                            adapter!!.prependMessages(msgs)
                            // Keeps the view near where the reader was: after prepending 20
                            // messages, the former first item sits at index 20.
                            rvMessages!!.scrollToPosition(msgs.size)
                        }
                    } catch (e: JSONException) { Log.e(TAG, "loadMessages parse", e) }
                }
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    pbLoadMore!!.visibility = View.GONE
                    isLoadingMore = false
                    Toast.makeText(this@ChatActivity, "Load failed: ${t.message}", Toast.LENGTH_SHORT).show()
                }
            })
    }

    // ── Send text ─────────────────────────────────────────────────────────────

    private fun sendTextMessage() {
        // The trim predicate strips spaces and control characters at both ends; a null text ends
        // the method.
        val msg = etMessage!!.text?.toString()?.trim { it <= ' ' } ?: return
        if (TextUtils.isEmpty(msg)) return
        // The field is cleared before the request, so the text is not restored on failure;
        // clearing also switches the button back to mic through the watcher.
        etMessage!!.setText("")

        val body = JsonObject().apply {
            addProperty("app_key", APP_KEY)
            addProperty("user_id", userId)
            addProperty("message", msg)
        }
        // The message shows up in the list only after the server returns it.
        appApi!!.sendMessage(body).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if (!response.isSuccessful || response.body() == null) return
                try {
                    val res = JSONObject(Gson().toJson(response.body()))
                    if (res.optBoolean("status")) {
                        adapter!!.addMessage(parseOneMessage(res.getJSONObject("message")))
                        scrollToBottom()
                    }
                } catch (e: JSONException) { Log.e(TAG, "sendMessage parse", e) }
            }
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Toast.makeText(this@ChatActivity, "Send failed", Toast.LENGTH_SHORT).show()
            }
        })
    }

    // ── Voice recording ───────────────────────────────────────────────────────

    private fun startVoiceRecording() {
        // Without the microphone permission, it requests it and returns; the grant branch in
        // onRequestPermissionsResult calls this method again.
        if (!hasAudioPermission()) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), REQ_AUDIO_PERM)
            return
        }
        // The millisecond timestamp gives each take its own file in cacheDir.
        audioFilePath = "${cacheDir.absolutePath}/voice_${System.currentTimeMillis()}.m4a"
        // MediaRecorder needs this order: source, then output format, then encoder, then output
        // file, all before prepare().
        mediaRecorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(audioFilePath)
        }
        try {
            // If prepare or start throws, the recorder is released, isRecording stays false and
            // the UI stays unchanged.
            mediaRecorder!!.prepare(); mediaRecorder!!.start()
            isRecording = true; recordSeconds = 0
            voiceRecordBar!!.visibility = View.VISIBLE
            inputBar!!.visibility = View.GONE
            animateDot()
            // The first tick comes after one second, so the timer counts whole seconds.
            timerHandler.postDelayed(timerRunnable, 1000L)
        } catch (e: Exception) {
            Log.e(TAG, "Record start failed", e)
            mediaRecorder?.release(); mediaRecorder = null
            Toast.makeText(this, "Could not start recording", Toast.LENGTH_SHORT).show()
        }
    }

    private fun animateDot() {
        // Fades the dot out and back in over 500 ms each and repeats while isRecording is true; a
        // missing dot view skips the animation.
        findViewById<View>(R.id.recordDot)?.let { dot ->
            dot.animate().alpha(0f).setDuration(500).withEndAction {
                dot.animate().alpha(1f).setDuration(500).withEndAction {
                    if (isRecording) animateDot()
                }.start()
            }.start()
        }
    }

    private fun stopRecording(send: Boolean) {
        // The guard makes repeated calls no-ops, such as onDestroy after the user has already
        // stopped or cancelled.
        if (!isRecording) return
        isRecording = false
        timerHandler.removeCallbacks(timerRunnable)
        // MediaRecorder.stop() throws when no valid audio was captured, for example on a very
        // short recording. That case is logged, the unusable file is deleted so it is never sent,
        // and the recorder is still released and the UI restored.
        try { mediaRecorder!!.stop() }
        catch (e: Exception) { Log.e(TAG, "stopRecording", e); audioFilePath?.let { File(it).delete() } }
        // The recorder is released and the bars swapped back whether or not stop() succeeded.
        mediaRecorder?.release(); mediaRecorder = null
        voiceRecordBar!!.visibility = View.GONE
        inputBar!!.visibility = View.VISIBLE
        if (send && audioFilePath != null) {
            val f = File(audioFilePath!!)
            // After a failed stop() the file has been deleted, so this existence check keeps it
            // from being uploaded.
            if (f.exists()) uploadFile(Uri.fromFile(f), "audio", "")
        }
    }

    /**
     * Each tick increments the counter and reschedules itself only while recording; 75 seconds is
     * shown as "1:15".
     */
    private val timerRunnable: Runnable = object : Runnable {
        override fun run() {
            if (isRecording) {
                recordSeconds++
                tvRecordTimer!!.text = String.format(
                    Locale.getDefault(), "%d:%02d", recordSeconds / 60, recordSeconds % 60
                )
                timerHandler.postDelayed(this, 1000L)
            }
        }
    }

    // ── Socket.IO ─────────────────────────────────────────────────────────────

    private fun initSocket() {
        try {
            // forceNew gives this screen its own connection instead of a shared one, and
            // reconnection lets it recover from drops.
            val opts = IO.Options().apply { forceNew = true; reconnection = true }
            socket = IO.socket(ServerConfig.socketUrl, opts)
            // EVENT_CONNECT fires on every reconnect as well, so join_user is sent again each
            // time; a non-numeric userId makes toInt() throw, which the inner catch logs.
            socket!!.on(Socket.EVENT_CONNECT) { args ->
                Log.d(TAG, "Socket connected")
                // Register this user with the socket server
                try {
                    socket!!.emit("join_user", JSONObject().apply {
                        put("user_id", userId!!.toInt())
                    })
                    Log.d(TAG, "join_user emitted for userId=$userId")
                } catch (e: Exception) {
                    Log.e(TAG, "join_user emit failed", e)
                }
            }
            // The listeners are kept in fields so disconnectSocket can remove the same instances
            // with off().
            socket!!.on("admin_reply",  onAdminReply)
            socket!!.on("message_seen", onMessageSeen)
            socket!!.connect()
        } catch (e: Exception) { Log.e(TAG, "Socket init failed", e) }
    }

    private fun disconnectSocket() {
        socket?.let {
            it.off("admin_reply",  onAdminReply)
            it.off("message_seen", onMessageSeen)
            it.disconnect()
        }
    }

    private val onAdminReply = Emitter.Listener { args ->
        try {
            val data = args[0] as JSONObject
            val msg = parseOneMessage(data)
            // Adapter changes are posted to the UI thread because RecyclerView may only be touched
            // there.
            runOnUiThread { adapter!!.addMessage(msg); scrollToBottom() }
        } catch (e: Exception) { Log.e(TAG, "onAdminReply", e) }
    }

    private val onMessageSeen = Emitter.Listener { args ->
        try {
            val data   = args[0] as JSONObject
            val msgId  = data.optString("message_id", "")
            // A type of "all" marks every message seen; otherwise only message_id is marked, which
            // is an empty string when absent.
            val allSeen = "all" == data.optString("type", "")
            runOnUiThread {
                if (allSeen) adapter!!.markAllSeen() else adapter!!.markMessageSeen(msgId)
            }
        } catch (e: Exception) { Log.e(TAG, "onMessageSeen", e) }
    }

    // ── Parse ─────────────────────────────────────────────────────────────────

    @Throws(JSONException::class)
    private fun parseMessages(arr: JSONArray): List<ChatMessage> {
        val list = ArrayList<ChatMessage>()
        // Messages keep the order of the server array.
        for (i in 0 until arr.length()) list.add(parseOneMessage(arr.getJSONObject(i)))
        return list
    }

    @Throws(JSONException::class)
    private fun parseOneMessage(o: JSONObject): ChatMessage = ChatMessage().apply {
        id             = o.optString("id")
        conversationId = o.optString("conversation_id")
        senderType     = o.optString("sender_type")
        senderId       = o.optString("sender_id")
        messageType    = o.optString("message_type", "text")
        message        = o.optString("message")
        fileUrl        = o.optString("file_url")
        fileName       = o.optString("file_name")
        fileSize       = o.optString("file_size")
        mimeType       = o.optString("mime_type")
        durationMs     = o.optLong("duration_ms", 0L)
        isSeen         = o.optString("is_seen", "0")
        seenAt         = o.optString("seen_at")
        createdAt      = o.optString("created_at")
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun scrollToBottom() {
        // The count guard avoids scrolling to -1 on an empty list; post defers the scroll until a
        // message just added has been laid out.
        if (adapter!!.getCount() > 0)
            rvMessages!!.post { rvMessages!!.smoothScrollToPosition(adapter!!.getCount() - 1) }
    }

    override fun onResume() {
        super.onResume()
        // Marking messages seen runs on every resume, so returning to the screen repeats the call.
        isChatVisible = true
        // When the user opens the chat, mark messages as seen.
        apiMarkMessagesSeen()
    }
    override fun onPause() { super.onPause(); isChatVisible = false }

    /**
     * Mark the user's messages as seen via the API.
     */
    private fun apiMarkMessagesSeen() {
        // Returns when the id is null or empty; the response is ignored whether the call succeeds
        // or fails.
        val uid = userId ?: return
        if (uid.isEmpty()) return
        val body = JsonObject().apply {
            addProperty("app_key", APP_KEY)
            addProperty("user_id", userId)
        }
        appApi!!.markSeen(body)
            .enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {}
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {}
            })
    }
}
