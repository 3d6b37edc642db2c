/*
 * Loads one image by URL into the full-screen view with Glide, using the same placeholder while
 * loading and on failure.
 */
package com.callatro.web

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.callatro.R

/** Shows the image at the "web_url" extra full screen. */
class ImageViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_view)
        // Glide.with(this) ties the request to this activity's lifecycle, so the load stops when
        // the activity is destroyed.
        Glide.with(this).load(intent.getStringExtra("web_url"))
            .placeholder(R.drawable.placeholder).error(R.drawable.placeholder)
            .into(findViewById<ImageView>(R.id.ivFullImage))
    }
}
