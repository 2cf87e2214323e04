/*
 * Plays a video message from the app's video cache with the platform's VideoView and its media
 * controller.
 */
package ru.lordanix.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import ru.lordanix.R;
import ru.lordanix.model.ChatMessage;
import ru.lordanix.network.PicassoCustomDownloader;

public class PlayVideoActivity extends BaseActivity {

	private static final String PARAM_MESSAGE = "message";

	/**
	 * The message travels as a parcelable extra, and only its attachment URL is used.
	 */
	public static void startActivity(final Activity activity, ChatMessage message) {
		Intent intent = new Intent(activity, PlayVideoActivity.class);
		intent.putExtra(PARAM_MESSAGE, message);
		activity.startActivity(intent);
	}

	@Override protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_play_video);

		final ChatMessage message = getIntent().getParcelableExtra(PARAM_MESSAGE);

		VideoView videoView = (VideoView) findViewById(R.id.video_view);
		// Gives the view play, pause and seek controls, shown when the view is touched.
		videoView.setMediaController(new MediaController(this));
		// The path is whatever the app's downloader reports as the cached video file for that
		// attachment URL.
		videoView.setVideoPath(PicassoCustomDownloader.getInstance().getCachedVideoFile(message.attachmentUrl));
		// Playback begins once the view has prepared the file.
		videoView.start();
	}
}
