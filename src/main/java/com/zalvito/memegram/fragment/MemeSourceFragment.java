/*
 * Lets the user pick the image a new meme starts from: a camera photo, a gallery image, or the
 * trending tab. For the camera, a temporary file in app storage is created first and its path is
 * kept in memeFilePath. That path is saved with the instance state, because the fragment can be
 * rebuilt while the camera runs. onActivityResult resolves the chosen image to a file path, checks
 * that the file exists, and replaces the create tab's content with EditMemeFragment on the back
 * stack. The temporary photo is deleted when a new photo replaces it or when the fragment is
 * removed for good.
 */
package com.zalvito.memegram.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zalvito.memegram.App;
import com.zalvito.memegram.R;
import com.zalvito.memegram.activity.NavigationActivity;
import com.zalvito.memegram.service.PropertiesService;
import com.pelderix.android.util.Logger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MemeSourceFragment extends BaseWebFragment {

	/**
	 * These codes tell the two kinds of results apart in onActivityResult.
	 */
	private static final int REQUEST_CODE_GET_PHOTO = 0;
	private static final int REQUEST_CODE_GET_IMAGE = 1;

	private String memeFilePath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The camera may outlive this fragment, so the path of the photo it writes is kept.
		if (savedInstanceState != null) {
			memeFilePath = savedInstanceState.getString("memeFilePath");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("memeFilePath", memeFilePath);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.meme_source, container, false);

		if (PropertiesService.isFacebookLogin()) {
			view.findViewById(R.id.meme_source_profile).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((NavigationActivity) getActivity()).activateTabWithAction(NavigationActivity.PROFILE_TAB_ID, DynamicAction.ACTION_RESET_USER_PROFILE);
				}
			});
		} else {
			view.findViewById(R.id.meme_source_profile).setVisibility(View.GONE);
		}
		view.findViewById(R.id.meme_source_capture).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent takePhotoIntent;
				try {
					takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes its full-size photo to the given file, so the file and
					// memeFilePath must exist before the camera starts; any failure, including
					// file creation, shows a toast.
					takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(createPhotoFile()));
					startActivityForResult(takePhotoIntent, REQUEST_CODE_GET_PHOTO);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), R.string.meme_source_camera_unavailable, Toast.LENGTH_SHORT).show();
				}
			}

		});
		view.findViewById(R.id.meme_source_upload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.setType("image/*");
				startActivityForResult(i, REQUEST_CODE_GET_IMAGE);
			}
		});

		view.findViewById(R.id.meme_source_popular).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((NavigationActivity) getActivity()).activateTab(NavigationActivity.TRENDING_TAB_ID);
			}
		});
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			String path = null;
			if (requestCode == REQUEST_CODE_GET_PHOTO) {
				// A camera result carries no data to read, so the path kept before the capture is
				// used.
				path = memeFilePath;
			} else if (requestCode == REQUEST_CODE_GET_IMAGE && data != null) {
				Uri result = data.getData();
				if (result != null) {
					Cursor cursor = null;
					try {
						String[] filePathColumn = {MediaStore.Images.Media.DATA};
						// The gallery URI is resolved to a file path through the MediaStore DATA
						// column.
						cursor = getActivity().getContentResolver().query(result, filePathColumn, null, null, null);
						if (cursor != null && cursor.moveToFirst()) {
							path = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
						} else {
							String url = result.toString();
							if (url.startsWith("file://")) {
								path = result.getPath();
							}
						}
					} catch (Exception e) {
						Logger.error("ImageService", "Failed to read image from gallery DB", e);
					} finally {
						if (cursor != null && !cursor.isClosed()) {
							cursor.close();
						}
					}
				}
			}

			// A null or empty path, or a file that is gone, gives a toast instead of opening the
			// editor.
			if (path == null || path.length() == 0 || !new File(path).exists()) {
				Toast.makeText(getActivity(), R.string.meme_source_image_unavailable, Toast.LENGTH_SHORT).show();
			} else {
				EditMemeFragment fragment = new EditMemeFragment();
				Bundle args = new Bundle();
				args.putString("imagePath", path);
				fragment.setArguments(args);
				// The editor is added under the create tab's back-stack tag, so going back returns
				// to this screen.
				getFragmentManager().beginTransaction().replace(R.id.create_meme_content, fragment).addToBackStack(CreateMemeTabFragment.BACK_STACK_TAG).commit();
			}
		}
	}

	private File createPhotoFile() throws IOException {
		// Only one temporary photo is kept: the earlier one is deleted before a new file is made.
		deletePreviousPhoto();

		return createImageFile();
	}

	private File createImageFile() throws IOException {
		// The timestamp has minute precision; createTempFile adds its own generated part, so two
		// photos in the same minute still get different files.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmm").format(new Date());
		String imageFileName = "temp_photo" + timeStamp + "_";
		return createImageFile(imageFileName);
	}

	private File createImageFile(String imageFileName) throws IOException {
		// Cleared first, so a failing createTempFile leaves no path behind pointing to an old,
		// deleted photo.
		memeFilePath = null;

		File image = File.createTempFile(imageFileName, ".jpg", App.getAppStoragePath(getActivity()));
		memeFilePath = image.getAbsolutePath();

		return image;
	}

	@Override
	public void onDestroy() {
		// The temporary photo is deleted when the fragment goes for good. One destroyed by a turn of
		// the device is rebuilt from its saved state, and the rebuilt fragment takes the photo over.
		if (isRemoving() || getActivity().isFinishing()) {
			deletePreviousPhoto();
		}

		super.onDestroy();
	}

	private void deletePreviousPhoto() {
		if (memeFilePath != null) {
			File file = new File(memeFilePath);
			if (file.exists()) {
				file.delete();
			}
		}
	}

}
