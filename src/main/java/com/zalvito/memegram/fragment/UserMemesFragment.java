/*
 * Shows one user's memes as a list, built from a serialized User under "user" and a Meme array
 * under "memes" in the fragment arguments. The title depends on whether the user is the viewer,
 * and tapping the profile header pops the back stack. The inner adapter binds each meme's title,
 * relative time, like count and image to a recycled row.
 */
package com.zalvito.memegram.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvito.memegram.R;
import com.zalvito.memegram.domain.Meme;
import com.zalvito.memegram.domain.User;
import com.pelderix.android.view.LoaderImageView;
import com.pelderix.android.widget.BaseItemAdapter;

import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

public class UserMemesFragment extends BaseFragment {

    public UserMemesFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View root = inflater.inflate(R.layout.user_memes, container, false);

        // Without arguments, or without a "user" entry, this line throws, because user is
        // dereferenced right away.
        User user = (User) getArguments().getSerializable("user");
        ((TextView) root.findViewById(R.id.user_memes_title)).setText(user.isMyself ? getString(R.string.user_memes_title_me) : getString(R.string.user_memes_title, user.displayName));
        root.findViewById(R.id.user_memes_profile).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        ((ListView) root.findViewById(R.id.user_memes_list)).setAdapter(new MemesAdapter((Meme[]) getArguments().getSerializable("memes")));

        return root;
    }

    /**
     * Inner class, so it can call the fragment's getString and getResources, which need the
     * fragment attached.
     */
    private class MemesAdapter extends BaseItemAdapter<Meme> {
        private final PrettyTime prettyTime;
        private final int imageSize;

        private MemesAdapter(Meme[] items) {
            // Relative times such as "3 hours ago" use the language named by the locale_language
            // string resource.
            prettyTime = new PrettyTime(new Locale(getString(R.string.locale_language)));
            // Content width: for example, a 1080px wide screen with a 16px offset gives 1080 - 32
            // = 1048px.
            imageSize = getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(R.dimen.base_content_offset) * 2;

            addAll(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View root;
            // The image height is set only on newly inflated rows, because recycled rows already
            // carry it.
            if (convertView == null) {
                root = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_memes_item, parent, false);
                root.findViewById(R.id.user_memes_item_image).getLayoutParams().height = imageSize;
            } else {
                root = convertView;
            }

            Meme meme = getItem(position);
            TextView title = (TextView) root.findViewById(R.id.user_memes_item_title);
            // A null title hides the view so it takes no space in the row.
            title.setVisibility(meme.title == null ? View.GONE : View.VISIBLE);
            title.setText(meme.title);
            ((TextView) root.findViewById(R.id.user_memes_item_time)).setText(prettyTime.format(meme.added));
            ((TextView) root.findViewById(R.id.user_memes_item_likes)).setText(Integer.toString(meme.likedUsersCount));
            ((LoaderImageView) root.findViewById(R.id.user_memes_item_image)).setImageSource(meme);
            return root;
        }

    }

}
