package com.callatro

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.callatro.ChatHost.admin
import com.callatro.ChatHost.idleUntil
import com.callatro.ChatHost.rows
import com.callatro.all_adapter.ChatAdapter
import com.callatro.retrofit.ServerConfig
import com.callatro.web.ImageViewActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    private val user = ChatHost.newUser()
    private lateinit var controller: ActivityController<ChatActivity>
    private val activity get() = controller.get()
    private val list get() = activity.findViewById<RecyclerView>(R.id.rvMessages)
    private val adapter get() = list.adapter as ChatAdapter
    private val time = """\d\d:\d\d [AP]M"""

    private fun open(count: Int) {
        controller = ChatHost.launch(user)
        assertTrue(idleUntil { adapter.itemCount == count })
    }

    private fun holder(position: Int) = list.findViewHolderForAdapterPosition(position) as ChatAdapter.MessageViewHolder

    private fun lastRow() = rows(activity).last()

    @After
    fun close() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    @Test
    fun opensTheChatWithItsHistory() {
        admin("reply", JSONObject().put("user_id", user).put("message", "Hello, how can we help?"))
        val read = ChatHost.send(user, "My payment failed")
        admin("seen", JSONObject().put("user_id", user).put("message_id", read.getString("id")))
        ChatHost.send(user, "Order 42")
        for (name in listOf("photo.png", "invoice.pdf", "note.mp3")) {
            ChatHost.upload(user, File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeBytes(ChatHost.png(8, 8)) })
        }
        open(6)
        val rows = rows(activity)
        val expected = listOf(
            """received text "Hello, how can we help\?" $time""", """sent text "My payment failed" $time tick=blue""",
            """sent text "Order 42" $time tick=grey""", """sent image "" $time tick=grey""",
            """sent pdf "invoice.pdf 0 KB" $time tick=grey""", """sent audio "0:00" $time tick=grey""")
        expected.forEachIndexed { i, row -> assertTrue(rows[i], rows[i].matches(Regex(row))) }
    }

    @Test
    fun withoutAUserTheScreenCloses() {
        controller = ChatHost.launch(null)
        assertEquals("Please login again", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}
