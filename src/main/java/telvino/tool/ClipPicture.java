/*
 * Runs a picture flow through other apps. clipPicture starts the gallery picker or the camera.
 * dealPictureResult passes the picked or captured image to the system crop activity, then saves
 * the cropped result as a PNG, caches it in ImageResource's memory and hands it to the subclass's
 * onFinish. Each step starts for a result on the fragment if one was given, else on the activity.
 * That component's onActivityResult must pass every result to dealPictureResult, which recognises
 * its steps only by the three request codes.
 */
package telvino.tool;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import telvino.util.ImageResource;
import telvino.util.StringHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Takes a picture from the gallery (0) or the camera (1), has it cropped to the given aspect
 * ratio, stores it as a file in the cache folder, puts it into ImageResource's memory cache under
 * its cache name and calls onFinish. The results come back through dealPictureResult, called from
 * onActivityResult of the activity (or of the fragment, when one is given).
 */
public abstract class ClipPicture {

	/**
	 * The caller's own request codes must differ from these three, or their results are taken for
	 * picture steps.
	 */
	public static final int REQUEST_GALLERY = 0x7101, REQUEST_CAMERA = 0x7102, REQUEST_CROP = 0x7103;
	private static final int SIZE = 200;

	private final Activity activity;
	private final Fragment fragment;
	private final int aspect;
	private final File capture;

	public ClipPicture(Activity activity, Fragment fragment, int aspect) {
		this.activity = activity;
		this.fragment = fragment;
		this.aspect = aspect;
		// The camera always writes to this one capture.jpg, overwriting the previous shot. It
		// lives in the external cache folder, or in the internal one when there is none.
		this.capture = new File(activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir(), "capture.jpg");
	}

	public void clipPicture(int source) {
		Intent intent;
		// Any source other than 0 opens the camera.
		if (source == 0) {
			intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			start(intent, REQUEST_GALLERY);
		} else {
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes its picture to the file, so the camera result is cropped from
			// capture rather than read from the returned intent.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(capture));
			start(intent, REQUEST_CAMERA);
		}
	}

	public void dealPictureResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed steps end the flow silently, and onFinish is not called.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case REQUEST_GALLERY:
			if (data != null && data.getData() != null) {
				crop(data.getData());
			}
			break;
		case REQUEST_CAMERA:
			crop(Uri.fromFile(capture));
			break;
		case REQUEST_CROP:
			// With return-data the crop sends the bitmap in the "data" extra; otherwise the
			// result's Uri is decoded instead.
			Bitmap bitmap = data == null ? null : (Bitmap) data.getParcelableExtra("data");
			if (bitmap == null && data != null && data.getData() != null) {
				bitmap = decode(data.getData());
			}
			if (bitmap != null) {
				finish(bitmap);
			}
			break;
		}
	}

	public abstract void onFinish(Bitmap bitmap, File picture, String cache_name);

	private void crop(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", aspect);
		intent.putExtra("aspectY", 1);
		// The output is SIZE times aspect by SIZE, so aspect 2 gives 400 by 200 px.
		intent.putExtra("outputX", SIZE * aspect);
		intent.putExtra("outputY", SIZE);
		intent.putExtra("return-data", true);
		start(intent, REQUEST_CROP);
	}

	private void start(Intent intent, int requestCode) {
		if (fragment != null) {
			fragment.startActivityForResult(intent, requestCode);
		} else {
			activity.startActivityForResult(intent, requestCode);
		}
	}

	private Bitmap decode(Uri uri) {
		try {
			InputStream in = activity.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private void finish(Bitmap bitmap) {
		// The name is "clip_" plus the time in milliseconds and 4 random characters, and the file
		// is a PNG in the internal cache folder.
		String cache_name = "clip_" + StringHandler.getcode(4);
		File picture = new File(activity.getCacheDir(), cache_name + ".png");
		try {
			FileOutputStream out = new FileOutputStream(picture);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			// If the file cannot be written, the bitmap is neither cached nor passed to onFinish.
			return;
		}
		// The bitmap is cached before onFinish, so the callback can already look it up by
		// cache_name.
		ImageResource.instance().putBitmap(cache_name, bitmap);
		onFinish(bitmap, picture, cache_name);
	}
}
