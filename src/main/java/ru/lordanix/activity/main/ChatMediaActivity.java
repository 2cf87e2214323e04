/*
 * Shows the images of a chat full screen, one per page, starting at the tapped one. The pages
 * come from the chat's attachment messages in ChatCache; Picasso loads each image, from the
 * local file before upload and through the app's file cache after.
 */
package ru.lordanix.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import ru.lordanix.R;
import ru.lordanix.cache.ChatCache;
import ru.lordanix.model.ChatMessage;

public class ChatMediaActivity extends BaseActivity {

	private static final String PARAM_MESSAGE = "message";

	public static void startActivity(Fragment fragment, ChatMessage message) {
		Intent intent = new Intent(fragment.getActivity(), ChatMediaActivity.class);
		intent.putExtra(PARAM_MESSAGE, message);
		fragment.startActivity(intent);
	}

	@Override protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_chat_media);

		// The tapped message arrives as an extra; its chatId selects the cached attachment list.
		final ChatMessage message = getIntent().getParcelableExtra(PARAM_MESSAGE);
		final List<ChatMessage> images = new ArrayList<>();
		// Stays 0 when the tapped message is not among the cached images.
		int current = 0;
		for (ChatMessage m : ChatCache.getInstance().loadAttachmentMessagesForChat(message.chatId)) {
			if (m.cellType == ChatMessage.CellType.IMAGE.getValue()) {
				// Matched by local id and recorded before the add, so it equals that image's page
				// index. Example: image A, video B and tapped image C give pages A and C, with
				// current 1.
				if (m.id == message.id) {
					current = images.size();
				}
				images.add(m);
			}
		}

		ViewPager pager = (ViewPager) findViewById(R.id.chat_media_pager);
		pager.setAdapter(new PagerAdapter() {
			@Override public int getCount() {
				return images.size();
			}

			// Each page's key object is its ImageView itself.
			@Override public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override public Object instantiateItem(ViewGroup container, int position) {
				ImageView imageView = new ImageView(ChatMediaActivity.this);
				// With fit, Picasso waits until the view has a size, then scales the picture
				// inside it.
				Picasso.with(ChatMediaActivity.this).load(images.get(position).attachmentUrl).fit().centerInside().into(imageView);
				container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				return imageView;
			}

			@Override public void destroyItem(ViewGroup container, int position, Object object) {
				// Pages the pager drops are taken out of the container here.
				container.removeView((View) object);
			}
		});
		// Called after setAdapter so the page to jump to exists.
		pager.setCurrentItem(current);
	}
}
