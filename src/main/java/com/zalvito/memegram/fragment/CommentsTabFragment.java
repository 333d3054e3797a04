/*
 * Shows the comments of one meme and lets the user post new ones. ACTION_OPEN_COMMENTS stores the
 * meme id, and loadComments restarts the MemeLoader, whose result fills the list through
 * onMemeLoaded. A typed comment appears at once as a pending row with no id. It is queued in
 * commentsToAdd with the meme it was written for, and AddCommentTask sends queued comments one at
 * a time. Each success, or each retry dialog that is closed, removes the queue's head and starts
 * the next send. On success the meme returned by the server rebuilds the list and is also sent to
 * the feed and meme tabs.
 */
package com.zalvito.memegram.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvito.memegram.App;
import com.zalvito.memegram.R;
import com.zalvito.memegram.activity.NavigationActivity;
import com.zalvito.memegram.domain.Comment;
import com.zalvito.memegram.domain.Meme;
import com.zalvito.memegram.loader.MemeLoader;
import com.zalvito.memegram.service.WebService;
import com.pelderix.android.support.fragment.OnCloseDialogListener;
import com.pelderix.android.support.fragment.RetryDialogFragment;
import com.pelderix.android.support.task.TaskLoaderResult;
import com.pelderix.android.support.task.WebServiceTaskLoader;
import com.pelderix.android.view.LoaderImageView;
import com.pelderix.android.widget.BaseItemAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CommentsTabFragment extends BaseTabFragment implements DynamicAction, LoaderManager.LoaderCallbacks<TaskLoaderResult> {
    /**
     * Used both when the loader is created and when it is looked up in onMemeLoaded;
     * onCreateLoader throws for any other id.
     */
    private final int LOADER_MEME = 101;

    /**
     * Kept from onActivityCreated so that onMemeLoaded can forward the updated meme to other tabs;
     * it is checked for null and for finishing before use.
     */
    private NavigationActivity activity;
    /**
     * The most recently started send, or null before the first one. Its FINISHED status, together
     * with an empty queue, decides whether a new send may start and whether the list preloader may
     * be hidden.
     */
    private AddCommentTask addCommentTask;
    /**
     * Null until ACTION_OPEN_COMMENTS arrives; while it is null, loadComments only clears the
     * list.
     */
    private String memeId;

    /**
     * Comments not yet confirmed by the server, oldest first. The head is the one the running
     * AddCommentTask is sending. It is removed when that task succeeds, or when its retry dialog is
     * closed.
     */
    private final ConcurrentLinkedQueue<Comment> commentsToAdd = new ConcurrentLinkedQueue<Comment>();

    /** The meme each comment in commentsToAdd was written for, which is where it is posted. */
    private final Map<Comment, String> commentsMemeIds = new ConcurrentHashMap<Comment, String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_comments, null);

        // Switches to the profile tab and asks it to reset to the current user.
        view.findViewById(R.id.comments_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NavigationActivity) getActivity()).activateTabWithAction(NavigationActivity.PROFILE_TAB_ID, ACTION_RESET_USER_PROFILE);
            }
        });

        view.findViewById(R.id.comments_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads from the server. loadComments clears the list first, pending rows
                // included, and queued comments are appended again once the meme arrives.
                loadComments();
            }
        });

        ListView listView = (ListView) view.findViewById(R.id.comments_list);
        listView.setAdapter(new CommentsAdapter());

        view.findViewById(R.id.comments_send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText textView = (EditText) getView().findViewById(R.id.comments_send_text);
                // Empty input is ignored, so no comment with empty text is queued.
                if (textView.getText().length() > 0) {
                    // A null id marks the comment as pending; the adapter shows a row preloader
                    // for it until a server copy with an id replaces it.
                    Comment comment = new Comment(null, App.getCurrentUser(), textView.getText().toString());
                    textView.getText().clear();

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);

                    ListView listView = (ListView) getView().findViewById(R.id.comments_list);
                    CommentsAdapter commentsAdapter = (CommentsAdapter) listView.getAdapter();
                    // The row is shown before the server confirms it.
                    commentsAdapter.add(comment);

                    commentsToAdd.add(comment);
                    // The meme id is captured now because the user may open another meme before
                    // this comment is sent.
                    commentsMemeIds.put(comment, memeId);
                    // Only one send runs at a time. If an earlier comment is still queued, being sent
                    // or awaiting its retry dialog, this one waits in the queue, and is started after
                    // the earlier one succeeds or is given up.
                    if (commentsToAdd.peek() == comment && (addCommentTask == null || addCommentTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
                        addCommentTask = new AddCommentTask(comment);
                        addCommentTask.startTask();
                    }
                }
            }
        });

        final EditText commentView = (EditText) view.findViewById(R.id.comments_send_text);
        commentView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either the IME send or done action, or a key-down of Enter, presses the send
                // button. Returning true consumes the event; an Enter key-up falls through and
                // returns false.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    getView().findViewById(R.id.comments_send_button).performClick();
                    return true;
                }
                return false;
            }
        });

        // Focus and the keyboard are requested only once layout has given the field a width.
        commentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (commentView.getWidth() > 0) {
                    // The listener is removed first, so later layouts do not grab focus again.
                    commentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    commentView.requestFocusFromTouch();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(commentView, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.activity = (NavigationActivity) getActivity();
        // By this point onCreateView has run, so the view and its adapter that loadComments uses
        // exist.
        loadComments();
    }

    @Override
    public boolean isSupportAction(int id) {
        return id == ACTION_OPEN_COMMENTS;
    }

    @Override
    public void takeAction(int id, Object... args) {
        switch (id) {
            case ACTION_OPEN_COMMENTS:
                // args[0] must be the meme id as a String. It is stored even without a view, so
                // onActivityCreated loads it later.
                memeId = (String) args[0];
                // A load starts here only while the fragment is attached and not being removed.
                if (!isDetached() && !isRemoving() && getActivity() != null) {
                    loadComments();
                }
                break;
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Loader loader;
        switch (id) {
            case LOADER_MEME:
                loader = new MemeLoader(getActivity(), args);
                break;
            default:
                throw new IllegalArgumentException("Wrong loader id");
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, TaskLoaderResult result) {
        // Results that arrive after the view is gone are dropped.
        if (isDetached() || isRemoving() || getView() == null) {
            return;
        }

        if (result.isSuccess()) {
            switch (loader.getId()) {
                case LOADER_MEME:
                    // The same preloader also covers comments being sent, so it stays visible
                    // while any comment is queued or a send is still running.
                    if (commentsToAdd.size() == 0 && (addCommentTask == null || addCommentTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
                        getView().findViewById(R.id.comments_preloader).setVisibility(View.GONE);
                    }
                    // false means a plain load: the queue is left as it is.
                    onMemeLoaded((Meme) result.getData(), false);
                    break;
                default:
                    throw new IllegalArgumentException("Wrong loader id");
            }
        } else {
            // On failure, the preloader rule above is applied once the error dialog is closed.
            handleLoaderError(loader, result, new OnCloseDialogListener() {
                @Override
                public void onCloseDialog(DialogFragment dialogFragment) {
                    if (commentsToAdd.size() == 0 && (addCommentTask == null || addCommentTask.getStatus().equals(AsyncTask.Status.FINISHED)) &&
                            isFragmentValid()) {
                        getView().findViewById(R.id.comments_preloader).setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Handles both a loaded meme (pushTaskCompleted false) and the meme returned by a successful
     * send (true).
     */
    private void onMemeLoaded(Meme meme, boolean pushTaskCompleted) {
        // The queue work runs before the view check, so the send chain moves on even when no view
        // exists.
        if (pushTaskCompleted) {
            if (activity != null && !activity.isFinishing()) {
                activity.sendActionToTab(NavigationActivity.FEED_TAB_ID, ACTION_MEME_UPDATED, meme);
                activity.sendActionToTab(NavigationActivity.MEME_TAB_ID, ACTION_MEME_UPDATED, meme);
            }
            // Removes the comment that was just sent, which is the head, together with its meme
            // entry.
            commentsMemeIds.remove(commentsToAdd.poll());
            Comment nextComment = commentsToAdd.peek();
            if (nextComment != null) {
                addCommentTask = new AddCommentTask(nextComment);
                addCommentTask.startTask();
            }
        }

        if (isDetached() || isRemoving() || getView() == null) {
            return;
        }

        ListView listView = (ListView) getView().findViewById(R.id.comments_list);
        CommentsAdapter commentsAdapter = (CommentsAdapter) listView.getAdapter();

        // Server comments come first, then the still-pending local ones of this meme, so a refresh
        // does not drop unsent rows. For example, 5 server comments and 2 queued give 7 rows, the
        // last 2 with preloaders. The comment just sent was already polled, so it is not appended
        // again. A comment sent to a meme other than the shown one leaves the list as it is.
        if (meme.id.equals(memeId)) {
            ArrayList<Comment> addedComments = new ArrayList<Comment>(meme.comments.length + commentsToAdd.size());
            Collections.addAll(addedComments, meme.comments);
            for (Comment comment : commentsToAdd) {
                // Only queued comments written for this meme are appended.
                if (meme.id.equals(commentsMemeIds.get(comment))) {
                    addedComments.add(comment);
                }
            }

            commentsAdapter.clearAndAddAll(addedComments);
        }

        // After the last queued comment is sent, the preloader is hidden unless a MemeLoader load
        // is still in progress.
        if (pushTaskCompleted && commentsToAdd.size() == 0 && !((WebServiceTaskLoader) getLoaderManager().getLoader(LOADER_MEME)).isLoading()) {
            getView().findViewById(R.id.comments_preloader).setVisibility(View.GONE);
        }
    }

    /**
     * Clears the list and, when a meme is set, shows the preloader and starts a fresh load for
     * memeId.
     */
    private void loadComments() {
        ListView listView = (ListView) getView().findViewById(R.id.comments_list);
        ((BaseItemAdapter<Comment>) listView.getAdapter()).clear();
        if (memeId == null) {
            return;
        }
        getView().findViewById(R.id.comments_preloader).setVisibility(View.VISIBLE);
        // restartLoader discards any earlier load, so a new meme id or a refresh always queries
        // the server again.
        getLoaderManager().restartLoader(LOADER_MEME, MemeLoader.createArguments(memeId), this);
    }

    /**
     * Sends one comment in the background. Its result holds either the updated meme or the thrown
     * exception.
     */
    private class AddCommentTask extends AsyncTask<String, Integer, TaskLoaderResult<Meme>> {
        private final Comment comment;

        private AddCommentTask(Comment comment) {
            this.comment = comment;
        }

        /**
         * An AsyncTask runs only once, so each send and each retry builds a new instance.
         */
        public void startTask() {
            // params[0] is the id of the meme the comment was written for and params[1] is its text.
            execute(commentsMemeIds.get(comment), comment.text);
        }

        @Override
        protected void onPostExecute(TaskLoaderResult<Meme> result) {
            // On success, onMemeLoaded with true removes this comment from the queue and starts
            // the next one.
            if (result.isSuccess()) {
                onMemeLoaded(result.getData(), true);
            } else {
                // Without a view no dialog is shown, and the failed comment stays at the queue's
                // head.
                if (isDetached() || isRemoving() || getView() == null) {
                    return;
                }

                RetryDialogFragment retryDialog = RetryDialogFragment.createErrorDialog(getString(R.string.dialog_retry_title),
                        result.getErrorMessage(), new Runnable() {
                    @Override
                    public void run() {
                        // A retry sends the same comment. The queue is unchanged, so this comment
                        // stays at its head.
                        addCommentTask = new AddCommentTask(comment);
                        addCommentTask.startTask();
                    }
                }, new OnCloseDialogListener() {
                    @Override
                    public void onCloseDialog(DialogFragment dialogFragment) {
                        // The refused comment, at the queue's head, is given up: it leaves the queue
                        // and its pending row goes. The next queued comment is sent.
                        Comment refused = commentsToAdd.poll();
                        commentsMemeIds.remove(refused);
                        if (isFragmentValid()) {
                            CommentsAdapter commentsAdapter = (CommentsAdapter) ((ListView) getView().findViewById(R.id.comments_list)).getAdapter();
                            commentsAdapter.getItems().remove(refused);
                            commentsAdapter.notifyDataSetChanged();
                        }
                        Comment nextComment = commentsToAdd.peek();
                        if (nextComment != null) {
                            addCommentTask = new AddCommentTask(nextComment);
                            addCommentTask.startTask();
                        }
                        // After the comment is given up, a short failure message is shown and the
                        // fragment back stack is popped.
                        Toast.makeText(getActivity(), R.string.comments_add_fail_message, Toast.LENGTH_SHORT).show();
                        getFragmentManager().popBackStack();
                    }
                });

                retryDialog.show(getFragmentManager(), "retryTask");
            }
        }

        @Override
        protected TaskLoaderResult<Meme> doInBackground(String... params) {
            TaskLoaderResult result;
            try {
                // Any exception becomes a failed result, which onPostExecute receives on the main
                // thread.
                Meme meme = WebService.getInstance().addComment(params[0], params[1]);
                result = new TaskLoaderResult<Meme>(meme);
            } catch (Exception e) {
                result = new TaskLoaderResult<Meme>(e);
            }

            return result;
        }
    }

    private class CommentsAdapter extends BaseItemAdapter<Comment> {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every field below is reset for each item, including the
            // preloader visibility.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.comments_item, parent, false);
            }

            Comment item = getItem(position);
            LoaderImageView avatarView = (LoaderImageView) convertView.findViewById(R.id.comments_item_avatar);
            avatarView.setImageSource(item.user);

            // Comments without an id are still being sent
            View preloader = convertView.findViewById(R.id.comments_item_preloader);
            preloader.setVisibility(item.id == null ? View.VISIBLE : View.GONE);

            TextView usernameTextView = (TextView) convertView.findViewById(R.id.comments_item_username);
            usernameTextView.setText(item.user.displayName);

            TextView commentTextView = (TextView) convertView.findViewById(R.id.comments_item_text);
            commentTextView.setText(item.text);

            return convertView;
        }
    }
}
