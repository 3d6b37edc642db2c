/*
 * Shows a chat conversation in a RecyclerView: it keeps one list of messages, skipping any message
 * whose non-empty id it already holds, and draws each row as a sent or received bubble with text,
 * image, PDF or audio content. Audio rows share a single MediaPlayer, so only one clip plays at a
 * time. Three fields record which player, URL and row that clip belongs to, and a main-thread
 * handler moves that row's seek bar while it plays. Durations come from the message, from a cache
 * keyed by full URL, or from short-lived probe players. Each audio row's seek bar and duration
 * text are tagged with their URL, so late callbacks can tell when the row now shows a different
 * message. releasePlayer frees the shared player and any probes still pending.
 */
package com.callatro.all_adapter

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.callatro.R
import com.callatro.model.ChatMessage
import com.callatro.retrofit.ServerConfig
import com.callatro.web.ImageViewActivity

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

class ChatAdapter(private val context: Context, private val myUserId: String) :
        RecyclerView.Adapter<ChatAdapter.MessageViewHolder>() {

    /**
     * Index 0 is the oldest message: addMessage appends and prependMessages inserts at the front.
     * Non-empty ids are unique in this list; messages with an empty id are never treated as
     * duplicates.
     */
    private val messages = ArrayList<ChatMessage>()
    private val audioProgressHandler = Handler(Looper.getMainLooper())
    /**
     * Duration in milliseconds per full audio URL. It is filled from the server value, a probe
     * player or onPrepared, and it lets rebound rows show a duration without probing again.
     */
    private val audioDurationCache = linkedMapOf<String, Int>()
    /**
     * Probe players that are still preparing. They are kept here so each one can be removed and
     * released on prepare or error, or by releasePlayer.
     */
    private val durationPlayers = mutableSetOf<MediaPlayer>()
    /**
     * Together these three fields describe the clip now loaded. The holder is compared by identity
     * (===) so that a tap can tell whether it came from the row that owns the player.
     */
    private var currentMediaPlayer: MediaPlayer? = null
    private var currentAudioUrl: String? = null
    private var currentAudioHolder: MessageViewHolder? = null
    /** False from the new player's creation until onPrepared, while start() is not yet allowed. */
    private var currentPlayerPrepared = false

    /**
     * Null messages and ids already in the list are dropped, so the same message delivered twice
     * shows only once.
     */
    fun addMessage(msg: ChatMessage?) {
        if (msg == null || containsMessageId(msg.id)) {
            return
        }
        messages.add(msg)
        notifyItemInserted(messages.size - 1)
    }

    /**
     * Filters out nulls, ids already shown and repeats within the batch, then inserts the rest at
     * the top in the given order. Example: list [c] with older [a, b, a, c] gives unique [a, b],
     * list [a, b, c] and notifyItemRangeInserted(0, 2).
     */
    fun prependMessages(older: List<ChatMessage?>?) {
        if (older.isNullOrEmpty()) {
            return
        }

        val unique = ArrayList<ChatMessage>()
        for (msg in older) {
            if (msg != null && !containsMessageId(msg.id) && !containsMessageId(unique, msg.id)) {
                unique.add(msg)
            }
        }
        if (unique.isEmpty()) {
            return
        }

        messages.addAll(0, unique)
        notifyItemRangeInserted(0, unique.size)
    }

    /**
     * Replaces everything and keeps only the first occurrence of each non-empty id. A full
     * notifyDataSetChanged is used because every position may have changed.
     */
    fun setMessages(list: List<ChatMessage?>?) {
        messages.clear()
        if (list != null) {
            for (msg in list) {
                if (msg != null && !containsMessageId(messages, msg.id)) {
                    messages.add(msg)
                }
            }
        }
        notifyDataSetChanged()
    }

    private fun containsMessageId(id: String?): Boolean {
        return containsMessageId(messages, id)
    }

    /**
     * Linear scan, so prepending m messages to n costs about n·m comparisons. An empty or null id
     * returns false, which lets such messages always be added.
     */
    private fun containsMessageId(source: List<ChatMessage>, id: String?): Boolean {
        if (TextUtils.isEmpty(id)) {
            return false
        }
        for (msg in source) {
            if (id == msg.id) {
                return true
            }
        }
        return false
    }

    /**
     * Only the first message with a matching id is updated and redrawn.
     */
    fun markMessageSeen(messageId: String) {
        for (i in messages.indices) {
            if (messages[i].id == messageId) {
                messages[i].setIsSeen("1")
                notifyItemChanged(i)
                return
            }
        }
    }

    /**
     * Only my own messages that are not yet read are touched, and each one is redrawn on its own.
     */
    fun markAllSeen() {
        for (i in messages.indices) {
            val msg = messages[i]
            if (msg.isSentByMe(myUserId) && !msg.isRead) {
                msg.setIsSeen("1")
                notifyItemChanged(i)
            }
        }
    }

    /**
     * Returns the same value as getItemCount.
     */
    fun getCount(): Int {
        return messages.size
    }

    override fun getItemCount(): Int {
        return messages.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.item_message, parent, false)
        return MessageViewHolder(v)
    }

    /**
     * Each row layout holds both bubbles. One is hidden, based on whether the sender matches
     * myUserId.
     */
    override fun onBindViewHolder(h: MessageViewHolder, position: Int) {
        val msg = messages[position]
        val sent = msg.isSentByMe(myUserId)

        h.layoutSent.visibility = if (sent) View.VISIBLE else View.GONE
        h.layoutReceived.visibility = if (sent) View.GONE else View.VISIBLE

        if (sent) bindSent(h, msg) else bindReceived(h, msg)
    }

    /**
     * The views are reset first because a recycled holder may still show parts of its previous
     * message. Any type other than image, audio or pdf is drawn as plain text.
     */
    private fun bindSent(h: MessageViewHolder, msg: ChatMessage) {
        resetSentViews(h)

        when (msg.messageType) {
            "image" -> {
                h.cardSentImage.visibility = View.VISIBLE
                loadImage(msg.fileUrl, h.ivSentImage)
                h.ivSentImage.setOnClickListener { openFullImage(msg.fileUrl) }
                showCaption(msg.message, h.tvSentCaption)
            }
            "audio" -> {
                h.layoutSentAudio.visibility = View.VISIBLE
                setupAudioPlayer(h, msg, true)
            }
            "pdf" -> {
                h.layoutSentPdf.visibility = View.VISIBLE
                h.tvSentPdfName.text =
                        if (TextUtils.isEmpty(msg.fileName)) "Document.pdf" else msg.fileName
                showFileSize(msg.fileSize, h.tvSentPdfSize)
                h.layoutSentPdf.setOnClickListener { openPdf(msg.fileUrl) }
                showCaption(msg.message, h.tvSentCaption)
            }
            else -> {
                h.tvSentText.visibility = View.VISIBLE
                h.tvSentText.text = msg.message
            }
        }

        h.tvSentTime.text = formatTime(msg.createdAt)
        h.ivSentTick.visibility = View.VISIBLE
        // The tick is blue once the message is read and grey otherwise. Received bubbles have no
        // tick.
        h.ivSentTick.setColorFilter(
                if (msg.isRead) context.resources.getColor(R.color.blue_tick)
                else context.resources.getColor(R.color.grey_tick)
        )
    }

    private fun bindReceived(h: MessageViewHolder, msg: ChatMessage) {
        // Mirrors bindSent on the received-side views, without a read tick.
        resetReceivedViews(h)

        when (msg.messageType) {
            "image" -> {
                h.cardReceivedImage.visibility = View.VISIBLE
                loadImage(msg.fileUrl, h.ivReceivedImage)
                h.ivReceivedImage.setOnClickListener { openFullImage(msg.fileUrl) }
                showCaption(msg.message, h.tvReceivedCaption)
            }
            "audio" -> {
                h.layoutReceivedAudio.visibility = View.VISIBLE
                setupAudioPlayer(h, msg, false)
            }
            "pdf" -> {
                h.layoutReceivedPdf.visibility = View.VISIBLE
                h.tvReceivedPdfName.text =
                        if (TextUtils.isEmpty(msg.fileName)) "Document.pdf" else msg.fileName
                showFileSize(msg.fileSize, h.tvReceivedPdfSize)
                h.layoutReceivedPdf.setOnClickListener { openPdf(msg.fileUrl) }
                showCaption(msg.message, h.tvReceivedCaption)
            }
            else -> {
                h.tvReceivedText.visibility = View.VISIBLE
                h.tvReceivedText.text = msg.message
            }
        }

        h.tvReceivedTime.text = formatTime(msg.createdAt)
    }

    private fun resetSentViews(h: MessageViewHolder) {
        h.tvSentText.visibility = View.GONE
        h.cardSentImage.visibility = View.GONE
        h.layoutSentPdf.visibility = View.GONE
        h.layoutSentAudio.visibility = View.GONE
        h.tvSentCaption.visibility = View.GONE
    }

    private fun resetReceivedViews(h: MessageViewHolder) {
        h.tvReceivedText.visibility = View.GONE
        h.cardReceivedImage.visibility = View.GONE
        h.layoutReceivedPdf.visibility = View.GONE
        h.layoutReceivedAudio.visibility = View.GONE
        h.tvReceivedCaption.visibility = View.GONE
    }

    /**
     * An empty URL shows the placeholder directly. Otherwise Glide loads the full URL, with the
     * placeholder shown while loading and on error, and caches it on disk.
     */
    private fun loadImage(fileUrl: String?, imageView: ImageView) {
        if (TextUtils.isEmpty(fileUrl)) {
            imageView.setImageResource(R.drawable.placeholder)
            return
        }
        Glide.with(context)
                .load(buildFullUrl(fileUrl))
                .apply(
                        RequestOptions()
                                .placeholder(R.drawable.placeholder)
                                .error(R.drawable.placeholder)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                )
                .into(imageView)
    }

    /**
     * Resets the row's audio controls to a stopped state and tags them with this message's URL. It
     * then sets the duration and wires the play button and seek bar to the shared player.
     */
    private fun setupAudioPlayer(h: MessageViewHolder, msg: ChatMessage, sent: Boolean) {
        val btnPlay: ImageButton =
                if (sent) h.btnSentPlayPause else h.btnReceivedPlayPause
        val seek: SeekBar = if (sent) h.seekSentAudio else h.seekReceivedAudio
        val tvDur: TextView =
                if (sent) h.tvSentAudioDuration else h.tvReceivedAudioDuration

        btnPlay.setImageResource(R.drawable.ic_play_one)
        seek.progress = 0
        tvDur.text = "0:00"

        val url = buildFullUrl(msg.fileUrl)
        // The value is clamped before toInt so a huge Long becomes Int.MAX_VALUE instead of
        // wrapping to a negative number. Zero or negative values fall through to the probe.
        val serverDuration = msg.durationMs.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        seek.tag = url
        tvDur.tag = url
        if (serverDuration > 0) {
            audioDurationCache[url] = serverDuration
            seek.max = serverDuration
            tvDur.text = msToTime(serverDuration)
        } else {
            loadAudioDuration(url, seek, tvDur)
        }

        // A tap has three outcomes. If this row's clip is playing, it pauses. If it is paused, it
        // resumes, but only once prepared. Anything else stops the current clip and starts a new
        // player for this URL.
        btnPlay.setOnClickListener {
            val player = currentMediaPlayer
            if (player != null && player.isPlaying && currentAudioHolder === h && currentAudioUrl == url) {
                player.pause()
                btnPlay.setImageResource(R.drawable.ic_play_one)
                stopProgressUpdate()
                return@setOnClickListener
            }

            if (player != null && !player.isPlaying && currentAudioHolder === h && currentAudioUrl == url) {
                // A tap while the clip is still preparing is ignored; onPrepared starts it.
                if (!currentPlayerPrepared) return@setOnClickListener
                player.start()
                btnPlay.setImageResource(R.drawable.ic_pause)
                startProgressUpdate(seek, tvDur, url)
                return@setOnClickListener
            }

            // Stopping here also resets the old row's icon and progress, so two rows never both
            // show a pause icon.
            stopCurrentPlayer()
            if (TextUtils.isEmpty(url)) {
                Toast.makeText(context, "Audio file not found", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Holder and URL are set before preparing, so a second tap during preparation reaches
            // the resume branch and is ignored there.
            currentAudioHolder = h
            currentAudioUrl = url

            val mediaPlayer = MediaPlayer()
            currentMediaPlayer = mediaPlayer
            currentPlayerPrepared = false
            try {
                mediaPlayer.setDataSource(url)
                mediaPlayer.prepareAsync()
                mediaPlayer.setOnPreparedListener { mp ->
                    val duration =
                            (audioDurationCache[url].takeIf { it != null && it > 0 }
                                            ?: mp.duration.coerceAtLeast(0))
                    audioDurationCache[url] = duration
                    currentPlayerPrepared = true
                    mp.start()
                    // The row may have been bound to another message while the clip prepared.
                    if (seek.tag == url) {
                        btnPlay.setImageResource(R.drawable.ic_pause)
                        seek.max = duration.coerceAtLeast(1)
                        tvDur.text = msToTime(duration)
                    }
                    // The progress loop is started even if the row was recycled; it ends itself on
                    // its first tick when the tags no longer match.
                    startProgressUpdate(seek, tvDur, url)
                }
                // On completion the player is released and all current-clip state cleared, so the
                // next tap creates a fresh player.
                mediaPlayer.setOnCompletionListener { mp ->
                    if (seek.tag == url) {
                        btnPlay.setImageResource(R.drawable.ic_play_one)
                        seek.progress = 0
                        tvDur.text = msToTime(audioDurationCache[url] ?: 0)
                    }
                    stopProgressUpdate()
                    mp.release()
                    currentMediaPlayer = null
                    currentAudioHolder = null
                    currentAudioUrl = null
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                mediaPlayer.setOnErrorListener { _, _, _ ->
                    Toast.makeText(context, "Cannot play audio", Toast.LENGTH_SHORT).show()
                    stopCurrentPlayer()
                    true
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(context, "Audio error: ${e.message}", Toast.LENGTH_SHORT).show()
                stopCurrentPlayer()
            }
        }

        // A user drag seeks only when this row owns the current player. Programmatic progress
        // updates arrive with fromUser false and are ignored.
        seek.setOnSeekBarChangeListener(
                object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                            sb: SeekBar,
                            progress: Int,
                            fromUser: Boolean
                    ) {
                        val player = currentMediaPlayer
                        if (fromUser && player != null && currentAudioHolder === h) {
                            player.seekTo(progress)
                        }
                    }
                    override fun onStartTrackingTouch(sb: SeekBar) {}
                    override fun onStopTrackingTouch(sb: SeekBar) {}
                }
        )
    }

    /**
     * If the URL is empty, nothing happens. A cached duration is applied straight away. Otherwise
     * a separate player prepares the file only to read its duration, caches it, applies it if the
     * row's tag still matches, and releases itself on success or error.
     */
    private fun loadAudioDuration(url: String, seek: SeekBar, tvDuration: TextView) {
        if (TextUtils.isEmpty(url)) {
            return
        }
        tvDuration.tag = url

        audioDurationCache[url]?.let {
            seek.max = it
            tvDuration.text = msToTime(it)
            return
        }

        val durationPlayer = MediaPlayer()
        durationPlayers.add(durationPlayer)
        try {
            durationPlayer.setDataSource(url)
            durationPlayer.setOnPreparedListener { mp ->
                val duration = mp.duration.coerceAtLeast(0)
                audioDurationCache[url] = duration
                // The row may have been recycled for another message meanwhile
                if (tvDuration.tag == url) {
                    seek.max = duration
                    tvDuration.text = msToTime(duration)
                }
                durationPlayers.remove(mp)
                mp.release()
            }
            durationPlayer.setOnErrorListener { mp, _, _ ->
                durationPlayers.remove(mp)
                mp.release()
                true
            }
            durationPlayer.prepareAsync()
        } catch (e: Exception) {
            durationPlayers.remove(durationPlayer)
            durationPlayer.release()
        }
    }

    /**
     * Any earlier loop is cancelled first, so only one ticker runs. The ticker stops itself by not
     * reposting once the player pauses or stops, another URL is loaded, or either view has been
     * rebound to a different URL.
     */
    private fun startProgressUpdate(
            seek: SeekBar,
            tvDuration: TextView,
            url: String?
    ) {
        stopProgressUpdate()
        audioProgressHandler.post(
                object : Runnable {
                    override fun run() {
                        val player = currentMediaPlayer
                        if (player != null &&
                                        player.isPlaying &&
                                        currentAudioUrl == url &&
                                        seek.tag == url &&
                                        tvDuration.tag == url
                        ) {
                            val pos = player.currentPosition.coerceAtLeast(0)
                            // Progress is clamped to seek.max, so a position past a short server
                            // duration does not overrun the bar.
                            seek.progress = pos.coerceAtMost(seek.max)
                            audioProgressHandler.postDelayed(this, 300)
                        }
                    }
                }
        )
    }

    /**
     * Passing null removes every pending callback on this handler. Only the progress ticker posts
     * to it.
     */
    private fun stopProgressUpdate() {
        audioProgressHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Stops if playing, releases and forgets the player. Exceptions from a player in a bad state
     * are swallowed, so cleanup always runs. Both sides of the old row are reset because this
     * method does not know which bubble was in use.
     */
    private fun stopCurrentPlayer() {
        stopProgressUpdate()

        val player = currentMediaPlayer
        if (player != null) {
            try {
                if (player.isPlaying) {
                    player.stop()
                }
                player.release()
            } catch (e: Exception) {
            }
            currentMediaPlayer = null
        }
        currentAudioUrl = null

        currentAudioHolder?.let { holder ->
            holder.btnSentPlayPause.setImageResource(R.drawable.ic_play_one)
            holder.btnReceivedPlayPause.setImageResource(R.drawable.ic_play_one)
            holder.seekSentAudio.progress = 0
            holder.seekReceivedAudio.progress = 0
            currentAudioHolder = null
        }
    }

    /**
     * Frees the shared player and every probe still pending, then empties the probe set.
     */
    fun releasePlayer() {
        stopCurrentPlayer()
        for (player in durationPlayers.toList()) {
            try {
                player.release()
            } catch (e: Exception) {
            }
        }
        durationPlayers.clear()
    }

    /**
     * An empty URL only shows a toast. The first attempt targets one specific viewer package. If
     * that activity cannot be started, a generic PDF chooser is tried, and a toast is shown if
     * nothing can open it.
     */
    private fun openPdf(fileUrl: String?) {
        val fullUrl = buildFullUrl(fileUrl)
        if (TextUtils.isEmpty(fullUrl)) {
            Toast.makeText(context, "File URL not available", Toast.LENGTH_SHORT).show()
            return
        }

        val uri = Uri.parse(fullUrl)
        val driveIntent = Intent(Intent.ACTION_VIEW)
        driveIntent.setDataAndType(uri, "application/pdf")
        driveIntent.setPackage("com.google.android.apps.docs")
        driveIntent.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
        )

        try {
            context.startActivity(driveIntent)
        } catch (e2: Exception) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "application/pdf")
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY or
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            try {
                context.startActivity(Intent.createChooser(intent, "Open PDF with"))
            } catch (e: Exception) {
                Toast.makeText(context, "Google Drive or a PDF viewer is required", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The full URL is passed as the web_url extra. An empty file URL still opens the activity,
     * with an empty string.
     */
    private fun openFullImage(fileUrl: String?) {
        val fullUrl = buildFullUrl(fileUrl)
        val intent = Intent(context, ImageViewActivity::class.java)
        intent.putExtra("web_url", fullUrl)
        context.startActivity(intent)
    }

    /**
     * A null or empty path gives "". Absolute http or https URLs are returned unchanged. Other
     * paths are appended to ServerConfig.fileBaseUrl with one leading slash removed, so
     * "/uploads/a.jpg" and "uploads/a.jpg" both give the base URL followed by uploads/a.jpg.
     */
    private fun buildFullUrl(fileUrl: String?): String {
        if (TextUtils.isEmpty(fileUrl)) {
            return ""
        }
        return if (fileUrl!!.startsWith("http://") || fileUrl.startsWith("https://")) {
            fileUrl
        } else {
            ServerConfig.fileBaseUrl +
                    if (fileUrl.startsWith("/")) fileUrl.substring(1) else fileUrl
        }
    }

    private fun showCaption(caption: String?, tv: TextView) {
        if (!TextUtils.isEmpty(caption)) {
            tv.text = caption
            tv.visibility = View.VISIBLE
        } else {
            tv.visibility = View.GONE
        }
    }

    /**
     * sizeStr is a byte count. At 1048576 bytes or more it shows one decimal in MB (1572864 gives
     * "1.5 MB"); below that it shows whole KB by integer division (1536 gives "1 KB", 500 gives "0
     * KB"). Non-numeric text hides the view.
     */
    private fun showFileSize(sizeStr: String?, tvSize: TextView?) {
        if (tvSize == null) {
            return
        }
        if (TextUtils.isEmpty(sizeStr)) {
            tvSize.visibility = View.GONE
            return
        }
        try {
            val bytes = sizeStr!!.toLong()
            val readable =
                    if (bytes >= 1024 * 1024) {
                        String.format(Locale.getDefault(), "%.1f MB", bytes / (1024.0 * 1024.0))
                    } else {
                        String.format(Locale.getDefault(), "%d KB", bytes / 1024)
                    }
            tvSize.text = readable
            tvSize.visibility = View.VISIBLE
        } catch (e: NumberFormatException) {
            tvSize.visibility = View.GONE
        }
    }

    /**
     * Parses the server timestamp in the device's default time zone and locale and shows the
     * 12-hour clock, so a time part of 14:05:00 becomes "02:05 PM" in an English locale. Text that
     * cannot be parsed is returned as it is.
     */
    private fun formatTime(raw: String?): String {
        if (TextUtils.isEmpty(raw)) {
            return ""
        }
        try {
            val inFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val date = inFormat.parse(raw!!) ?: return raw
            val outFormat = SimpleDateFormat("hh:mm a", Locale.getDefault())
            return outFormat.format(date)
        } catch (e: ParseException) {
            return raw!!
        }
    }

    /**
     * Milliseconds are truncated to whole seconds, and minutes are not capped at 60. For example,
     * 125400 gives "2:05" and 3725000 gives "62:05".
     */
    private fun msToTime(ms: Int): String {
        val secs = ms / 1000
        return String.format(Locale.getDefault(), "%d:%02d", secs / 60, secs % 60)
    }

    /**
     * Looks up both the sent and received views once per inflated row. Binding then only toggles
     * visibility and content.
     */
    class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var layoutSent: LinearLayout = itemView.findViewById(R.id.layoutSent)
        var cardSent: CardView = itemView.findViewById(R.id.cardSent)
        var tvSentText: TextView = itemView.findViewById(R.id.tvSentText)
        var tvSentCaption: TextView = itemView.findViewById(R.id.tvSentCaption)
        var tvSentTime: TextView = itemView.findViewById(R.id.tvSentTime)
        var tvSentPdfName: TextView = itemView.findViewById(R.id.tvSentPdfName)
        var tvSentPdfSize: TextView = itemView.findViewById(R.id.tvSentPdfSize)
        var tvSentAudioDuration: TextView = itemView.findViewById(R.id.tvSentAudioDuration)
        var cardSentImage: CardView = itemView.findViewById(R.id.cardSentImage)
        var ivSentImage: ImageView = itemView.findViewById(R.id.ivSentImage)
        var ivSentTick: ImageView = itemView.findViewById(R.id.ivSentTick)
        var layoutSentPdf: LinearLayout = itemView.findViewById(R.id.layoutSentPdf)
        var layoutSentAudio: LinearLayout = itemView.findViewById(R.id.layoutSentAudio)
        var btnSentPlayPause: ImageButton = itemView.findViewById(R.id.btnSentPlayPause)
        var seekSentAudio: SeekBar = itemView.findViewById(R.id.seekSentAudio)

        var layoutReceived: LinearLayout = itemView.findViewById(R.id.layoutReceived)
        var cardReceived: CardView = itemView.findViewById(R.id.cardReceived)
        var tvReceivedText: TextView = itemView.findViewById(R.id.tvReceivedText)
        var tvReceivedCaption: TextView = itemView.findViewById(R.id.tvReceivedCaption)
        var tvReceivedTime: TextView = itemView.findViewById(R.id.tvReceivedTime)
        var tvReceivedPdfName: TextView = itemView.findViewById(R.id.tvReceivedPdfName)
        var tvReceivedPdfSize: TextView = itemView.findViewById(R.id.tvReceivedPdfSize)
        var tvReceivedAudioDuration: TextView =
                itemView.findViewById(R.id.tvReceivedAudioDuration)
        var cardReceivedImage: CardView = itemView.findViewById(R.id.cardReceivedImage)
        var ivReceivedImage: ImageView = itemView.findViewById(R.id.ivReceivedImage)
        var layoutReceivedPdf: LinearLayout = itemView.findViewById(R.id.layoutReceivedPdf)
        var layoutReceivedAudio: LinearLayout =
                itemView.findViewById(R.id.layoutReceivedAudio)
        var btnReceivedPlayPause: ImageButton =
                itemView.findViewById(R.id.btnReceivedPlayPause)
        var seekReceivedAudio: SeekBar = itemView.findViewById(R.id.seekReceivedAudio)
    }
}
