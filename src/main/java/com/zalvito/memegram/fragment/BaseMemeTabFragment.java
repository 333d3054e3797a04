/*
 * Base tab fragment for meme actions: commenting, sharing, saving to the gallery, removing and
 * opening a profile. onShareMeme checks login and the share URL, then shows a share dialog that
 * targets this fragment. onActivityResult reads the chosen network and URL from that result and
 * posts a Facebook feed dialog or opens a Twitter link. A Facebook UiLifecycleHelper is created in
 * onActivityCreated and is fed the lifecycle calls and all other activity results. A pending flag
 * blocks a second Facebook session open while one is in progress.
 */
package com.zalvito.memegram.fragment;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.zalvito.memegram.App;
import com.zalvito.memegram.R;
import com.zalvito.memegram.activity.NavigationActivity;
import com.zalvito.memegram.domain.Meme;
import com.zalvito.memegram.domain.User;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.WebDialog;
import com.pelderix.android.service.ImageRequestService;
import com.pelderix.android.support.fragment.AlertDialogFragment;
import com.pelderix.android.support.task.ErrorDialogTask;
import com.pelderix.android.text.MapFormat;
import com.pelderix.android.util.Logger;

import java.io.File;

import org.apache.commons.io.FileUtils;

public abstract class BaseMemeTabFragment extends BaseTabFragment {

    /**
     * Request code that tags results from the share dialog, keeping them apart from the codes the
     * Facebook helper handles.
     */
    private static final int REQUEST_CODE_SHARE = 0x3C9;

    /**
     * Null until onActivityCreated runs; onDestroy and onSaveInstanceState check for null, while
     * onResume, onPause and onActivityResult expect it to be set.
     */
    private UiLifecycleHelper uiHelper;

    /**
     * True from the start of an openForRead request until its callback runs; while it is true,
     * further Facebook shares only show a wait toast.
     */
    private boolean pendingFacebookRequest = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        uiHelper = new UiLifecycleHelper(getActivity(), null);
        uiHelper.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Share results are consumed here and are not passed to the parent or the Facebook helper;
        // all other request codes go to both.
        if(requestCode == REQUEST_CODE_SHARE){
            // A cancelled dialog or a missing result intent does nothing.
            if(resultCode == Activity.RESULT_OK && data != null) {
                // Check Provider
                String network = data.getStringExtra("network");
                String shareUrl = data.getStringExtra("data");

                // Invoke Share
                if("facebook".equalsIgnoreCase(network)){
                    onShareMemeByFacebook(shareUrl);
                }
                else if("twitter".equalsIgnoreCase(network)){
                    onShareMemeByTwitter(shareUrl);
                }
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
            uiHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        uiHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    /**
     * A tab restored detached, after the activity was rebuilt, is created and destroyed without
     * onActivityCreated, so it has no uiHelper here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (uiHelper != null) {
            uiHelper.onDestroy();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (uiHelper != null) {
            uiHelper.onSaveInstanceState(outState);
        }
    }

    protected void onCommentMeme(Meme meme){
        // Check if user is logged in with Facebook
        if (requestFacebookLoginState()){
            // The navigation activity switches to the comments tab before the meme id is sent to
            // it as an open-comments action.
            NavigationActivity activity = getNavigationActivity();
            activity.activateTab(NavigationActivity.COMMENTS_TAB_ID);
            activity.sendActionToTab(NavigationActivity.COMMENTS_TAB_ID, DynamicAction.ACTION_OPEN_COMMENTS, meme.id);
        }
    }

    protected void onShareMeme(Meme meme){
        // Check if user is logged in with Facebook
        if (requestFacebookLoginState() && meme != null){
            // A null or empty share URL shows a message instead of the share dialog.
            if (meme.shareUrl == null || meme.shareUrl.length() == 0){
                AlertDialogFragment.createMessageDialog("Share", "Sorry this meme cannot be shared")
                    .show(getFragmentManager(), "message");
            }
            else {
                // Show Share Option List
                ShareDialogFragment dialog = ShareDialogFragment.newInstance(meme.shareUrl);
                // Targeting this fragment routes the chosen network back through onActivityResult
                // with REQUEST_CODE_SHARE.
                dialog.setTargetFragment(this, REQUEST_CODE_SHARE);
                dialog.show(getFragmentManager(), "share");
            }
        }
    }

    private void onShareMemeByFacebook(final String url){
        if (url != null) {

            // An open session shares at once; otherwise read permission is requested, and the
            // share is retried from that request's callback.
            Session session = Session.getActiveSession();

            // If user was logged in with Facebook share
            if (session.isOpened()) {

                // The capacity of 3 matches the three entries put below.
                Bundle params = new Bundle(3);
                params.putString("name", getString(R.string.app_name));
                params.putString("caption", getString(R.string.feed_item_share_message));
                params.putString("link", url);

                WebDialog dialog = (new WebDialog.FeedDialogBuilder(getActivity(), Session.getActiveSession(), params))
                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                        @Override
                        public void onComplete(Bundle values, FacebookException error) {
                            // Only real failures are shown; success, a cancelled dialog or a
                            // fragment that is leaving shows nothing.
                            if (!isRemoving() && !isDetached() && error != null) {
                                if (!(error instanceof FacebookOperationCanceledException)) {
                                    AlertDialogFragment.createErrorDialog("Facebook", error.getMessage())
                                        .show(getFragmentManager(), "error");
                                }
                            }
                        }
                    }).build();
                dialog.show();
            }
            else {
                // Ask user for ReadPermission, also using UiHelper,
                // so after login will open completer session new share operation
                if (!pendingFacebookRequest) {
                    // Set before opening, so a second tap during login shows the wait toast
                    // instead of starting a second open.
                    pendingFacebookRequest = true;
                    try {
                        Session.getActiveSession().openForRead(
                                (new Session.OpenRequest(this)).setCallback(new Session.StatusCallback() {
                                    @Override
                                    public void call(Session session, SessionState state, Exception exception) {
                                        // Ignore next action for paused fragment
                                        pendingFacebookRequest = false;
                                        // The flag is cleared even when the fragment is gone, so a
                                        // later share can try again; UI work then stops.
                                        if (isDetached() || isRemoving() || getView() == null){
                                            return;
                                        }

                                        if (state.isOpened()) {
                                            // Once the session opens, the share is retried with
                                            // the same URL and now takes the feed dialog path.
                                            onShareMemeByFacebook(url);
                                        }
                                        else if (exception != null && !(exception instanceof FacebookOperationCanceledException)) {
                                            // A cancelled login stays silent; other errors show an
                                            // error dialog through the delayed task.
                                            scheduleTask(ErrorDialogTask.newInstance(BaseMemeTabFragment.this, exception.getMessage()));
                                        }
                                    }
                                }));
                    }
                    catch (UnsupportedOperationException ex) {
                        // Session is opening still, Facebook SDK does not allow for multiple
                        // simultaneous calling of openForRead / openForPublish. (except for reauthorization)
                        Toast.makeText(getActivity(), R.string.facebook_session_wait, Toast.LENGTH_SHORT).show();
                    }
                    catch (Exception e) {
                        // Any other failure to open clears the flag so the user can retry, then
                        // shows the error.
                        pendingFacebookRequest = false;
                        AlertDialogFragment.createErrorDialog("Facebook", e.getMessage())
                                .show(getFragmentManager(), "message");
                    }
                }
                else {
                    // Session is opening still, Facebook SDK does not allow for multiple
                    // simultaneous calling of openForRead / openForPublish. (except for reauthorization)
                    Toast.makeText(getActivity(), R.string.facebook_session_wait, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void onShareMemeByTwitter(String url){
        try {
            // Create Intent to share Tweet
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The share message and URL are joined with a space and URL-encoded, then put into the
            // link template resource by MapFormat and opened with a view intent; for example,
            // message M and URL u become encode("M u").
            intent.setData(Uri.parse(MapFormat.formatWithArray(getString(R.string.share_twitter_link),
                    Uri.encode(getString(R.string.feed_item_share_message)+ " " + url))));
            startActivity(intent);
        }
        catch (Exception ex){
            // Failures, such as no installed app being able to handle the link, are only logged.
            Logger.error("MemeShare", "Failed to share with twitter: ", ex);
        }
    }

    protected void onDownloadMeme(Meme meme){
        // A meme without an image URL is ignored; every failure below becomes an exception whose
        // message is shown in an error dialog.
        if (meme.imageUrl != null) {
            try {
                // Check if picture is locally available
                ImageRequestService imageService = ImageRequestService.getInstance(getActivity());
                // Only a copy already in the image service's file cache is saved; nothing is
                // downloaded here.
                File source = imageService.getFromFileCache(meme);
                if (source != null && source.exists()) {
                    // Find the pictures directory using the API
                    File sdcard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    if (sdcard != null) {
                        // Create subfolder if not exists
                        sdcard = new File(sdcard, "Memegram");
                        if (!sdcard.exists()) {
                            if (!sdcard.mkdirs()) {
                                throw new IllegalAccessException("Cannot access pictures directory");
                            }
                        }

                        // Save latest picture
                        String fileName = meme.imageUrl.substring(meme.imageUrl.lastIndexOf('/') + 1);
                        File destination = new File(sdcard, fileName);
                        if (destination.exists()) {
                            // An existing file with the same name is replaced.
                            FileUtils.deleteQuietly(destination);
                        }
                        FileUtils.copyFile(source, destination);

                        // Scan the new file so it shows up in the gallery
                        MediaScannerConnection.scanFile(App.getAppContext(), new String[]{destination.getPath()}, null, null);

                        // Show toast message to user
                        Toast.makeText(App.getAppContext(), getString(R.string.meme_saved_to_gallery,
                                (meme.title == null || meme.title.length() == 0) ? fileName : meme.title), Toast.LENGTH_SHORT).show();

                        // The toast names the meme by its title, or by the file name when the
                        // title is empty; returning here skips the missing-directory exception
                        // below.
                        return;
                    }

                    throw new IllegalAccessException("No pictures directory found");
                }

                // Show AlertDialog Message
                throw new IllegalAccessException("Meme picture not available");
            } catch (Exception e) {
                // Exceptions without a message get a generic text.
                AlertDialogFragment.createErrorDialog((e.getMessage() != null) ? e.getMessage() : "Unknown error during saving meme")
                    .show(getFragmentManager(), "message");
            }
        }
    }

    /**
     * Shows a confirmation dialog and hands it the callback; nothing is removed in this method.
     */
    protected void onRemoveMeme(final Runnable callback){
        ConfirmDialogFragment.createDialog(getString(R.string.dialog_confirm_title),
                            getString(R.string.dialog_remove_meme), callback)
                .show(getFragmentManager(), "confirm");
    }

    protected void onProfileOpen(User user) {
        // The user's own profile resets the profile tab; any other user is passed along so that
        // user's profile opens.
        if (user.isMyself) {
            // Redirect to Profile Tab
            getNavigationActivity().activateTabWithAction(NavigationActivity.PROFILE_TAB_ID, DynamicAction.ACTION_RESET_USER_PROFILE);
        }
        else {
            // Redirect to Profile Tab and display other user profile
            getNavigationActivity().activateTabWithAction(NavigationActivity.PROFILE_TAB_ID, DynamicAction.ACTION_OPEN_USER_PROFILE, user);
        }
    }


}
