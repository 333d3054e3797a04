/*
 * Fills a meme's likes and comments text views as HTML, with each user name and comment text
 * passed through HtmlUtils.escapeHtml before being bolded. Each update hides its view (for
 * comments, the view's parent) when the array is empty, and then leaves the old text as it was.
 */
package com.zalvito.memegram.widget;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.zalvito.memegram.R;
import com.zalvito.memegram.domain.Comment;
import com.zalvito.memegram.domain.Meme;
import com.zalvito.memegram.util.HtmlUtils;
import com.pelderix.android.util.ArrayHelper;
import com.pelderix.android.widget.BaseIdentifiableItemAdapter;

public abstract class BaseMemeAdapter extends BaseIdentifiableItemAdapter<Meme, String> {

	protected void updateLikes(Meme meme, TextView likedView) {
		int likedUsersCount = meme.likedUsers.length;
		likedView.setVisibility(likedUsersCount > 0 ? View.VISIBLE : View.GONE);

		if (likedUsersCount > 0) {
			// At most three names are shown: with 5 likes, three names are joined and 5 - 3 = 2 is
			// passed as the remaining count to feed_item_likes.
			int displayUsersCount = Math.min(3, likedUsersCount);
			String[] likedSources = new String[displayUsersCount];
			for (int i = 0; i < displayUsersCount; i++) {
				likedSources[i] = "<b>" + HtmlUtils.escapeHtml(meme.likedUsers[i].displayName) + "</b>";
			}
			// With three or fewer likes, the joined names are the whole text and no format string
			// is used.
			likedView.setText(Html.fromHtml(likedUsersCount > 3
					? likedView.getResources().getString(R.string.feed_item_likes,
					ArrayHelper.join(", ", likedSources), likedUsersCount - displayUsersCount)
					: ArrayHelper.join(", ", likedSources)));
		}
	}

	protected void updateComments(Meme meme, TextView commentsView) {
		int commentsCount = meme.comments.length;
		((View) commentsView.getParent()).setVisibility(commentsCount > 0 ? View.VISIBLE : View.GONE);

		if (commentsCount > 0) {
			// The capacity guesses 128 characters per comment, and the builder still grows past
			// that.
			StringBuilder result = new StringBuilder(128 * commentsCount);
			for (Comment comment : meme.comments) {
				// The break goes before each comment but the first, so the text never ends with a
				// break.
				if (result.length() > 0) result.append("<br/>");
				result.append("<b>").append(HtmlUtils.escapeHtml(comment.user.displayName)).append(":</b>&nbsp;")
						.append(HtmlUtils.escapeHtml(comment.text));
			}
			commentsView.setText(Html.fromHtml(result.toString()));
		}
	}
}
