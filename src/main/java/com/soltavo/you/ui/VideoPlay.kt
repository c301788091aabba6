/*
 * Plays one recorded video full screen: the path in the "video_uri" extra goes to the VideoView,
 * which starts at once, and the close button finishes the activity.
 */
package com.soltavo.you.ui

import android.os.Bundle
import android.widget.ImageButton
import android.widget.VideoView

import com.soltavo.you.R
import com.soltavo.you.ui.base.BaseActivity

/**
 * Plays a recorded video. "video_uri" holds an absolute file path, not a Uri.
 */
class VideoPlay : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_play)

        val videoView = findViewById<VideoView>(R.id.video_view)
        // Without the extra, nothing is loaded and the view stays empty, but the close button
        // still works.
        intent.getStringExtra("video_uri")?.let {
            videoView.setVideoPath(it)
            videoView.start()
        }

        findViewById<ImageButton>(R.id.close_btn).setOnClickListener { finish() }
    }
}
