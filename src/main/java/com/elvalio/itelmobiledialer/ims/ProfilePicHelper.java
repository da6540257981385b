/*
 * Loads, scales, uploads and downloads profile pictures. Bitmaps are decoded at a sample size
 * worked out from their bounds first. An upload re-encodes the picked image as a JPEG temp file. A
 * background task then checksums it, authenticates with a fresh nonce and POSTs it. On success it
 * keeps the hash in preferences and copies the file to the own-picture path. A download writes a
 * contact's picture into a given file and broadcasts "image_updated". getProfilePicFile names the
 * files, and loadProfileBitmap falls back to the contact's address-book photo.
 */
package com.elvalio.itelmobiledialer.ims;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.misc.util.MiscUtils;

import com.karumi.dexter.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.DeviceUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;

public class ProfilePicHelper {

	private Context context;
	private String pendingValue;
	/**
	 * Reassigned on each upload to the same temp.jpg path, so every upload overwrites the previous
	 * temporary picture.
	 */
	private File tempFile;
	/**
	 * Used by the download task to tell listeners a contact's picture changed.
	 */
	private LocalBroadcastManager broadcastManager;

	public ProfilePicHelper(Context context) {
		this.context = context;
		broadcastManager = LocalBroadcastManager.getInstance(context);
	}

	/**
	 * Decodes in two passes: bounds only, then pixels at a sample size near the requested size.
	 * Example for 200x200: a 4000x3000 image gives ratios 15 and 20, so 15 is taken.
	 * 12,000,000/225 = 53,333 pixels is under the 80,000 cap, so 15 stays. Returns null when the
	 * file can't be decoded.
	 */
	public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		// Calculate inSampleSize

		// Raw height and width of image
		int imageHeight = options.outHeight;
		int imageWidth = options.outWidth;
		int inSampleSize = 1;

		if (imageHeight > reqHeight || imageWidth > reqWidth) {

			// Calculate ratios of height and width to requested height and
			// width
			final int heightRatio = Math.round((float) imageHeight / (float) reqHeight);
			final int widthRatio = Math.round((float) imageWidth / (float) reqWidth);

			// Choose the smallest ratio as inSampleSize value, this will
			// guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

			// This offers some additional logic in case the image has a strange
			// aspect ratio. For example, a panorama may have a much larger
			// width than height. In these cases the total pixels might still
			// end up being too large to fit into memory. So we should be more
			// aggressive with sample down the image (=larger inSampleSize).

			final float totalPixels = imageWidth * imageHeight;

			// Anything more than 2x the requested pixels we'll sample down
			// further
			final float totalReqPixelsCap = reqWidth * reqHeight * 2;

			// Example for 200x200: an 8000x1000 image starts at 5, since its ratios are 5 and 40.
			// That leaves 320,000 pixels, over the cap, so the size climbs to 10, where
			// 8,000,000/100 = 80,000 is no longer over the cap.
			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
				inSampleSize++;
			}
		}
		options.inSampleSize = inSampleSize;

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Scales so the longer side equals the larger of reqWidth and reqHeight, keeping the aspect
	 * ratio with integer division. For 100x80, a 300x150 bitmap becomes 100x50 and a 150x300 one
	 * becomes 50x100. A null bitmap gives null.
	 */
	public static Bitmap scaleBitmap(Bitmap b, int reqWidth, int reqHeight) {
		if (b == null) {
			return null;
		}
		/*
		 * Scaled bitmap preserves the aspect ratio with the larger dimension
		 * equal to the dimension specified on the side of it
		 */
		int width;
		int height;

		width = reqWidth > reqHeight ? reqWidth : reqHeight;

		if (b.getWidth() > b.getHeight()) {
			height = width * b.getHeight() / b.getWidth();
		}
		else {
			height = width;
			width = width * b.getWidth() / b.getHeight();
		}

		return Bitmap.createScaledBitmap(b, width, height, false);
	}

	/**
	 * Starts a background download of contactNumber's picture into file. A null or empty server
	 * address does nothing. The task gets no image view, so the change reaches the screen only
	 * through its broadcast and static updates.
	 */
	public void sendImageUpdate(File file, ImageView imageView, String serverAddress, String user, String password, String contactNumber) {

		if (serverAddress == null || serverAddress.length() == 0) {
			return;
		}
		new ImageUpdateTask(file, null).execute(new String[]{
				serverAddress, user, password, contactNumber
		});

	}

	public void uploadImage(String serverAddress, ImageView imageView, String user, String password, String imagePath) {

		if (serverAddress == null || serverAddress.length() == 0) {
			return;
		}
		String filePath;
		// One fixed temp.jpg at the root of external storage, overwritten by each upload.
		tempFile = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
		filePath = tempFile.getAbsolutePath();

		// Samples the picked image toward 200x200 before it is re-encoded, which keeps the
		// uploaded file small.
		Bitmap imageBitmap = decodeSampledBitmap(imagePath, 200, 200);
		FileOutputStream fOut;
		try {
			File file = new File(filePath);
			fOut = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			fOut = null;
		}
		// no picture to send: the chosen file decodes to none, or the temporary file can't be written
		if (imageBitmap == null || fOut == null) {
			Toast.makeText(context, "Uploading failed", Toast.LENGTH_SHORT).show();
			return;
		}
		// The JPEG goes into the temp file, and the upload task then reads it back by path.
		imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		new ImageUploadTask(imageView).execute(new String[]{
				serverAddress, user, password, tempFile.getAbsolutePath()
		});
	}

	/**
	 * Reads the whole file into memory in 1 KB chunks. A read error partway through is logged, and
	 * the bytes read so far are returned. A missing file or a failed close is rethrown through
	 * sneakyThrow, so callers receive an IOException they never declared.
	 */
	public static byte[] readFileBytes(String path) {
		try {
			File file = new File(path);
			FileInputStream in = new FileInputStream(file);
			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];
			try {
				for (int len; (len = in.read(buffer)) != -1; ) {
					byteBuffer.write(buffer, 0, len);
				}
			} catch (IOException e1) {
				Log.d("error", "error");
			} finally {
				in.close();
			}
			return byteBuffer.toByteArray();
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * The picture service's proof of the account for one request: a nonce asked of the service,
	 * then MD5(nonce:user:password).
	 */
	private static String auth(String serverAddress, String user, String password) throws IOException {
		// Each call fetches a fresh nonce, so every upload or download costs two requests.
		String nonce = new String(request(serverAddress + "/nonce?user=" + URLEncoder.encode(user, "UTF-8"), null), "UTF-8");
		return SIPProvider.md5(nonce + ":" + user + ":" + password);
	}

	/**
	 * A GET, or a POST of the body when there is one; the answer's bytes. An answer other than
	 * 200 throws.
	 */
	private static byte[] request(String url, byte[] body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (body != null) {
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
		}
		// Connecting and reading happen here; with no body written, the request goes out as a GET.
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int len; (len = in.read(buffer)) != -1; ) {
			answer.write(buffer, 0, len);
		}
		in.close();
		return answer.toByteArray();
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the checked exception passes without a throws
		// clause. The RuntimeException return type only lets callers write "throw sneakyThrow(e)".
		throw (T) thrown;
	}

	/**
	 * Downloads one contact's picture in the background into file, then refreshes views and
	 * notifies listeners on the UI thread.
	 */
	@SuppressLint("InlinedApi")
	private class ImageUpdateTask extends AsyncTask<String, Void, Integer> {

		private File file;
		private ImageView imageView;
		private String contactNumber;

		/**
		 * Creates an empty file if none exists before the download starts; a failure to create it
		 * is only logged.
		 */
		ImageUpdateTask(File file, ImageView imageView) {
			this.imageView = imageView;
			this.file = file;
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {

			try {
				// Parameter order is server, user, password, contact number, as built by
				// sendImageUpdate.
				String serverAddress = params[0];
				String user = params[1];
				String password = params[2];
				// Kept in a field because onPostExecute needs the number after the background work
				// ends.
				contactNumber = params[3];

				if (serverAddress != null && user != null && password != null) {
					Log.d("Jdoe", "**********Inside get nonce new************");
					byte[] picture = request(serverAddress + "/download?user=" + URLEncoder.encode(user, "UTF-8") + "&auth=" + auth(serverAddress, user, password)
							+ "&number=" + URLEncoder.encode(contactNumber, "UTF-8"), null);
					// The whole answer body replaces the file's contents. Any exception on the way
					// returns -1 before the file is written.
					FileOutputStream out = new FileOutputStream(file);
					out.write(picture);
					out.close();
					return 0;
				} else {
					Log.d( "Jdoe","ImageUploader params not properly set");
					return -1;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("Jdoe","Exeption inside do in background");
				return -1;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Runs whatever the result, so the broadcast and both static updates fire even after a
			// failed download.
			if (file.exists() && imageView != null) {
				imageView.setImageBitmap(decodeSampledBitmap(file.getAbsolutePath(), imageView.getHeight(), imageView.getWidth()));
			}

			// notify UI
			Intent updateUISignal = new Intent("com.elvalio.itelmobiledialer.messageintent");
			updateUISignal.putExtra("image_updated", contactNumber);
			broadcastManager.sendBroadcast(updateUISignal);

			GroupMembersDialogFragment.markHighlighted(contactNumber);
			IMSPeopleSelectionActivity.updateImage(contactNumber);
		}
	}


	/**
	 * Uploads the temp JPEG with a checksum as its hash, showing a cancelable progress dialog, and
	 * turns the server's numeric answer into a toast.
	 */
	@SuppressLint("InlinedApi")
	private class ImageUploadTask extends AsyncTask<String, Void, Integer> {
		public ImageView imageView;
		public ProgressDialog progressDialog;
		private String filePath, imageHash;

		ImageUploadTask(ImageView imageView) {

			this.imageView = imageView;
			progressDialog = new ProgressDialog(context, com.elvalio.mobiledialer.inaani_pro.R.style.Dialog_No_Border);
			progressDialog.setMessage("Uploading File...");
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
			pendingValue = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shown on the UI thread here and dismissed in onPostExecute, whatever the result.
			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {

			try {
				String serverAddress = params[0];
				String user = params[1];
				String password = params[2];
				this.filePath = params[3];
				// Parameter order is server, user, password, file path, as built by uploadImage.
				if (serverAddress == null || user == null || password == null || filePath == null) {
					Log.d( "Jdoe","ImageUploader params not properly set");
					return -1;
				}
				byte[] content = readFileBytes(filePath);
				// Pads an odd-length buffer with one zero byte so the loop can read whole 16-bit
				// words. For example, 5 bytes become 6, giving 3 words.
				if (content.length % 2 == 1) {
					int size = content.length + 1;
					ByteBuffer bb = ByteBuffer.allocate(size);
					bb.put(content);
					bb.put((byte) 0);
					content = bb.array();
				}

				// A Fletcher-style 32-bit checksum over big-endian 16-bit words. Both sums start
				// at 0xffff and are folded back toward 16 bits after each block of at most 359
				// words. An empty file skips the loop and gives 0xffff0000 | 0xffff = 4294967295.
				int len = content.length / 2;
				long sum1 = 0xffff;
				long sum2 = 0xffff;
				int index = 0;
				int tlen;
				while (len > 0) {
					tlen = len > 359 ? 359 : len;
					len -= tlen;
					do {
						// Masking with 0xff undoes sign extension, so bytes 0x12, 0x34 make the
						// word 0x1234 = 4660.
						int word = ((content[index] & 0xff) << 8) | (content[index + 1] & 0xff);
						sum1 += word;
						sum2 += sum1;
						index += 2;
					} while (--tlen > 0);

					// Folding adds the carry back in. For example, 0x10005 becomes 0x0005 + 1 = 6.
					sum1 = (sum1 & 0xffff) + (sum1 >> 16);
					sum2 = (sum2 & 0xffff) + (sum2 >> 16);
				}

				// A final fold of each sum; sum2 fills the high 16 bits and sum1 the low 16.
				long checksum = ((sum2 & 0xffff) + (sum2 >> 16)) << 16 | (sum1 & 0xffff) + (sum1 >> 16);
				imageHash = String.valueOf(checksum);
				Log.d( "Jdoe","Image Hash " + imageHash);

				Log.d( "Jdoe","**********Inside get nonce new************");
				// The body is a fresh read of the file, without the padding byte.
				String answer = new String(request(serverAddress + "/upload?user=" + URLEncoder.encode(user, "UTF-8") + "&auth=" + auth(serverAddress, user, password)
						+ "&hash=" + imageHash, readFileBytes(filePath)), "UTF-8");
				// The server answers with a status number. Text that doesn't parse ends in the
				// catch as -1.
				return Integer.parseInt(answer.trim());
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("Jdoe","Exeption inside do in background");
				return -1;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			progressDialog.dismiss();
			// Codes with no case only close the dialog, with no toast.
			switch (result) {
				case 0:
					// On success, stores the hash and copies the temp file to the own-picture path
					// (null contact), where loadProfileBitmap(null) finds it. A failed copy is
					// only logged, and the view is then set only if that file exists.
					context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("mypichash", imageHash).commit();
					File portalImage = getProfilePicFile(context, null);
					try {
						DeviceUtils.copyFile(new File(filePath), portalImage);
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (portalImage.exists() && imageView != null) {
						imageView.setImageBitmap(decodeSampledBitmap(portalImage.getAbsolutePath(), imageView.getHeight(), imageView.getWidth()));
					}
					Toast.makeText(context, "Upload successful", Toast.LENGTH_SHORT).show();
					break;

				case -1:
					Toast.makeText(context, "Uploading failed", Toast.LENGTH_SHORT).show();
					break;
				case 101:
					Toast.makeText(context, "Failed, Internal server error", Toast.LENGTH_SHORT).show();
					break;
				case 106:
					Toast.makeText(context, "Failed, Invalid Nonce", Toast.LENGTH_SHORT).show();
					break;
				case 108:
					Toast.makeText(context, "Failed, Invalid password", Toast.LENGTH_SHORT).show();
					break;
				case 109:
					Toast.makeText(context, "Failed, Invalid user", Toast.LENGTH_SHORT).show();
					break;
				case 113:
					Toast.makeText(context, "Failed, Insufficient Parameters", Toast.LENGTH_SHORT).show();
					break;
				case 114:
					Toast.makeText(context, "Failed, Invalid Parameter", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}

	/**
	 * Builds external storage/app_name/media/, creating it if missing, and names the file
	 * contactNumber.jpg, or OwnPropic.jpg for a null number. For example, number 1234 gives
	 * media/1234.jpg. Returns null if the folder still isn't a directory.
	 */
	public static File getProfilePicFile(Context context, String contactNumber) {
		File profilePicFile = null;
		String folderName = context.getResources().getString(R.string.app_name);
		if (folderName == null) {
			folderName = "ItelMobileDialer";
		}
		File mediaStorageDir = new File(Environment
				.getExternalStorageDirectory(), MiscUtils.newBuilder(folderName).append(File.separator).append("media").toString());

		if (!mediaStorageDir.exists()) {
			mediaStorageDir.mkdirs();
		}
		if (mediaStorageDir.isDirectory()) {
			String imageFileName = "";
			if (contactNumber == null) {
				imageFileName = "OwnPropic" + ".jpg";
			}
			else {
				imageFileName = contactNumber + ".jpg";
			}
			profilePicFile = new File(mediaStorageDir, imageFileName);
		}
		return profilePicFile;
	}

	/**
	 * Prefers the stored file, sampled and then scaled to the requested size. The contact's photo
	 * is used when no file exists or it fails to decode.
	 */
	public static Bitmap loadProfileBitmap(Context context, String contactNumber, int width, int height) {
		Bitmap b;
		File f = ProfilePicHelper.getProfilePicFile(context, contactNumber);
		if (f != null && f.exists()) {
			b = ProfilePicHelper.decodeSampledBitmap(f.getAbsolutePath(), width, height);
			if (b == null) {
				b = ContactUtils.getContactPhoto(context, contactNumber);
			}
			else {
				b = ProfilePicHelper.scaleBitmap(b, width, height);
			}
		}
		else {
			b = ContactUtils.getContactPhoto(context, contactNumber);
		}
		return b;
	}
}
