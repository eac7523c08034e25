package com.dordevan.activity.create;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.dordevan.HPApplication;
import com.dordevan.api.HPAPI;
import com.dordevan.data.HPSessionData;
import com.dordevan.utils.image.HPImageUtils;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Gets the postcard photo from the system camera or the photo library and keeps it as the
 * "original" scratch image.
 */
public class SystemCamera {

	static final int kCamera = 800;
	static final int kLibrary = 801;

	public static void showImageSourceDialog(final Activity activity) {
		new AlertDialog.Builder(activity)
			.setItems(new String[] { "Camera", "Library" }, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						// The camera writes the full photo to our file; the result intent holds
						// no data then.
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getCameraFile()));
						activity.startActivityForResult(intent, kCamera);
					} else {
						activity.startActivityForResult(HPImageUtils.pickImageChooser(), kLibrary);
					}
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finishWithoutImage(activity);
				}
			})
			.show();
	}

	public static void handleResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != kCamera && requestCode != kLibrary) {
			return;
		}

		if (resultCode != Activity.RESULT_OK) {
			finishWithoutImage(activity);
			return;
		}

		String imagePath;

		if (requestCode == kCamera) {
			imagePath = getCameraFile().getPath();
		} else {
			Uri selectedImageUri = data.getData();

			imagePath = HPImageUtils.getMediaPath(activity, selectedImageUri);

			if (imagePath == null) {
				imagePath = selectedImageUri.getPath();
			}
		}

		float[] latLong = new float[2];
		boolean hasLatLong = false;

		try {
			ExifInterface exif = new ExifInterface(imagePath);
			hasLatLong = exif.getLatLong(latLong);
		} catch (IOException e) {
			// No readable EXIF data; continue without a location
		}

		try {
			Bitmap source = HPImageUtils.imageFromUri(Uri.parse("file://" + imagePath), 720, 480, true);

			HPImageUtils.storeScratchImage(source, "original");
		} catch (IOException e) {
			e.printStackTrace();
			finishWithoutImage(activity);
			return;
		}

		// The photo's location becomes the fixed point, as when CameraActivity opens the create
		// screen with it.
		if (hasLatLong) {
			CreateActivity.fixedLat = latLong[0];
			CreateActivity.fixedLon = latLong[1];

			HPAPI.loadLocations(latLong[0], latLong[1], onPhotoLocations);
		}
	}

	/**
	 * Once the places near the photo are here, the nearest of them becomes the place, as when
	 * CameraActivity opens the create screen with the photo's location. It is set here rather than
	 * left to the CHANGED_LOCATIONS broadcast: the places near the phone, which the screen asked for
	 * as it came back, could arrive before that broadcast and take its place.
	 */
	private static JsonHttpResponseHandler onPhotoLocations = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(JSONArray response) {
			try {
				CreateActivity.setPlaceDetails(response.getJSONObject(0));
			} catch (JSONException e) {
				CreateActivity.placeName = "";
			}
			HPSessionData.instance().setLocations(response);
			HPApplication.context().sendBroadcast(new Intent("POSTCARD_DIRTY"));
		}
	};

	/**
	 * Without a photo there is nothing to edit, so the create screen closes.
	 */
	private static void finishWithoutImage(Activity activity) {
		if (!HPImageUtils.getScratchExists("original")) {
			activity.finish();
		}
	}

	private static File getCameraFile() {
		return new File(HPApplication.context().getExternalFilesDir(null), "camera.jpg");
	}
}
