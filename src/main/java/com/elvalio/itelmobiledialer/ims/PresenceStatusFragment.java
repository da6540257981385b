/*
 * Lets the user pick a presence state, edit a status note and change the profile picture. The
 * static presenceStatus and presenceNote outlive the fragment's views: onCreateView restores the
 * checkmarks from presenceStatus. Each status tap or confirmed note edit goes through selectStatus
 * and then postStatus, which saves both values to the "MobileDialer" preferences and broadcasts a
 * local change intent. A picture change runs from launchImageChooser through a camera-or-gallery
 * chooser to onActivityResult, which resolves the image to a file and passes it to
 * ProfilePicHelper for upload with the stored credentials.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.afilechooser.FileUtils;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.DeviceUtils;
import com.elvalio.itelmobiledialer.util.SmileyParser;
import com.elvalio.mobiledialer.inaani_pro.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PresenceStatusFragment extends Fragment implements OnClickListener {
	/**
	 * Holds one of "available", "busy", "away" or "closed", or stays empty until a status is
	 * chosen. It is static, so it survives view recreation.
	 */
	public static String presenceStatus="";
	public static String presenceNote="";
	private LinearLayout statusLayout;
	private ViewGroup rootView=null;
	private TextView statusText;
	private CheckedTextView availableCheck;
	/**
	 * The box that selectStatus last checked. Starts null, so the first selection always toggles.
	 */
	private CheckedTextView selectedCheck=null;
	private CheckedTextView busyCheck;
	private CheckedTextView awayCheck;
	private CheckedTextView offlineCheck;
	private TextView currentStateText;
	private SharedPreferences preferences;
	private String username;
	private String password;
	private ImageView ownerImage;
	/**
	 * File URI given to camera apps as EXTRA_OUTPUT. onActivityResult uses it for a camera result
	 * and deletes its file otherwise.
	 */
	private Uri imageUri;
	private String imagePath;

	/**
	 * Maps a box id to its status string and system presence icon, unchecks the other boxes and
	 * checks the chosen one. An unknown id returns before anything changes.
	 */
	private void selectStatus(int statusCheckId){
		CheckedTextView statusCheck=availableCheck;
		CheckedTextView allStatusCheck[]=new CheckedTextView[4];
		allStatusCheck[0]=availableCheck;
		allStatusCheck[1]=busyCheck;
		allStatusCheck[2]=awayCheck;
		allStatusCheck[3]=offlineCheck;
		int stateIcon=android.R.drawable.presence_online;
		switch (statusCheckId) {
		case R.id.ims_status_available_chek:
			presenceStatus="available";
			stateIcon=android.R.drawable.presence_online;
			statusCheck=availableCheck;
			break;
		case R.id.ims_status_busy_chek:
			presenceStatus="busy";
			stateIcon=android.R.drawable.presence_busy;
			statusCheck=busyCheck;
			break;
		case R.id.ims_status_away_chek:
			presenceStatus="away";
			stateIcon=android.R.drawable.presence_away;
			statusCheck=awayCheck;
			break;
		case R.id.ims_status_offline_chek:
			presenceStatus="closed";
			stateIcon=android.R.drawable.presence_offline;
			statusCheck=offlineCheck;
			break;
		default:
			return;
		}
		for (int i=0; i < 4; i++) {
			// Every other box that is still checked is toggled off, so afterwards only the chosen
			// box can be checked.
			if (allStatusCheck[i] != statusCheck && !(statusCheck.getId() == allStatusCheck[i].getId())) {
				if (allStatusCheck[i].isChecked()) {
					allStatusCheck[i].toggle();
				}
			}
		}
		// toggle() flips the state, so toggling only when the choice changes keeps a second tap on
		// the same box from unchecking it. For example, tapping busy twice toggles it on the first
		// time and skips the toggle the second time.
		if(selectedCheck != statusCheck){
			statusCheck.toggle();
			selectedCheck=statusCheck;
		}
		
		// The header repeats the chosen box's label with its presence icon on the right.
		currentStateText.setText(statusCheck.getText().toString());
		currentStateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, stateIcon, 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView=(ViewGroup)inflater.inflate(R.layout.ims_status_change_new_layout, null);

		// The credentials are read once here and later passed to the picture upload.
		preferences=getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		username = preferences.getString("username", "");
		password = preferences.getString("password", "");

		statusText=(TextView) rootView.findViewById(R.id.ims_status_textview);
		currentStateText=(TextView) rootView.findViewById(R.id.ims_status_current_state);
		availableCheck=(CheckedTextView) rootView.findViewById(R.id.ims_status_available_chek);
		availableCheck.setOnClickListener(this);
		busyCheck=(CheckedTextView) rootView.findViewById(R.id.ims_status_busy_chek);
		busyCheck.setOnClickListener(this);
		awayCheck=(CheckedTextView) rootView.findViewById(R.id.ims_status_away_chek);
		awayCheck.setOnClickListener(this);
		offlineCheck=(CheckedTextView) rootView.findViewById(R.id.ims_status_offline_chek);
		offlineCheck.setOnClickListener(this);

		// An empty presenceStatus matches no branch, so no box is checked and the header keeps its
		// layout text.
		if(presenceStatus.equals("available")){
			selectStatus(R.id.ims_status_available_chek);
		}else if(presenceStatus.equals("busy")){
			selectStatus(R.id.ims_status_busy_chek);
		}else if(presenceStatus.equals("away")){
			selectStatus(R.id.ims_status_away_chek);
		}else if(presenceStatus.equals("closed")){
			selectStatus(R.id.ims_status_offline_chek);
		}
		
		statusLayout=(LinearLayout) rootView.findViewById(R.id.ims_status_layout);
		statusLayout.setOnClickListener(this);
		// The note shown comes from the preferences, not from the static presenceNote. addSmileys
		// turns its text into smiley images.
		statusText.setText(SmileyParser.addSmileys(getActivity(),preferences.getString("presence_note", "")));
		ownerImage = (ImageView)rootView.findViewById(R.id.ownerImage);

		// the view's own size: it has no measured size before it is laid out
		Bitmap imageBitmap = ProfilePicHelper.decodeSampledBitmap(ProfilePicHelper.getProfilePicFile(getActivity(),null).getAbsolutePath(),ownerImage.getLayoutParams().height,ownerImage.getLayoutParams().width);

		// Falls back from the saved profile picture to the owner's contact photo, then to a
		// placeholder image.
		if(imageBitmap!=null){
			ownerImage.setImageBitmap(imageBitmap);
		}else{
			Uri filepath = ContactUtils.getOwnerPhotoUri(getActivity());
			if(filepath!=null)
				ownerImage.setImageURI(filepath);
			else
				ownerImage.setImageResource(R.drawable.pic_phonebook_no_image);
		}

		ImageView uploadButton = (ImageView)rootView.findViewById(R.id.upload_image);
		// The upload button is hidden when the STUN info carries no profile picture base URL. The
		// click listener below is still attached.
		if(SIPProvider.getStunInfo().profilePictureBaseUrl.isEmpty()){
			uploadButton.setVisibility(View.GONE);
		}
		uploadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				launchImageChooser(PresenceStatusFragment.this);
			}
		});
		
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				(BroadcastReceiver) null,
				new IntentFilter("uploadComplete"));
		return rootView;
	}
	
	/**
	 * Creates an image file for a camera shot, builds one capture intent per installed camera
	 * activity writing to that file, and offers them beside the gallery picker. If creating the
	 * file throws, the error is logged and imageUri keeps whatever value it held before.
	 */
	static void launchImageChooser(PresenceStatusFragment fragment){
		try {
			File imageFile = DeviceUtils.createImageFile();
			fragment.imageUri = Uri.fromFile(imageFile);
		} catch (IOException e2) {
			Log.e("Jdoe", "Expetion creating Image File "+e2);
			e2.printStackTrace();
		}

		// camera apps are offered next to the gallery picker
		List<Intent> cameraIntents = new ArrayList<Intent>();
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		PackageManager packageManager = fragment.getActivity().getPackageManager();
		List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
		for(ResolveInfo res : listCam) {
			final String packageName = res.activityInfo.packageName;
			final Intent intent = new Intent(captureIntent);
			// Pinning each copy to one camera activity makes each appear as its own entry in the
			// chooser.
			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			intent.setPackage(packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, fragment.imageUri);
			cameraIntents.add(intent);
		}

		Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
		Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");
		// EXTRA_INITIAL_INTENTS lists the camera entries in the chooser alongside the apps that
		// answer the gallery intent.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
		// Request code 100 must match the check in onActivityResult.
		fragment.startActivityForResult(chooserIntent, 100);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 100) {
			if (resultCode == Activity.RESULT_OK) {
				Uri selectedImage = null;
				Log.d("Jdoe","On activity result");
				// A camera app given EXTRA_OUTPUT may return no data Intent, or one with neither an
				// action nor a picked image, so those count as a camera result.
				boolean isCamera = (data == null ?true : false);
				if (data != null) {
					String action = data.getAction();
					// A gallery pick usually returns a null action with a content URI, so isCamera
					// is false. A camera result with a null action and no data gives true.
					isCamera = action == null ? data.getData() == null : action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
				}
				if (isCamera) {
					selectedImage = imageUri;
				} else {
					selectedImage = (data == null ? null : data.getData());
					// After a gallery pick the file made for the camera is unused, so it is
					// deleted.
					String imagePath = imageUri == null ? null : FileUtils.getPath(getActivity(), imageUri);
					if (imagePath != null) {
						File imageFile = new File(imagePath);
						imageFile.delete();
					}
				}
				
				Log.d("Jdoe","Image uri "+selectedImage);
				if (selectedImage != null) {
					// FileUtils resolves the URI to a file path. A URI it cannot resolve gives
					// null and leads to the "could not be resolved" toast.
					imagePath = FileUtils.getPath(getActivity(), selectedImage);
					File input = imagePath == null ? null : new File(imagePath);
					if (imagePath != null && input.exists()) {
						ProfilePicHelper profilePicHelper = new ProfilePicHelper(getActivity());
						// The upload is given the image view to update, the base URL, the stored
						// credentials and the resolved file path.
						profilePicHelper.uploadImage(
							SIPProvider.getStunInfo().profilePictureBaseUrl.toString(), 
							ownerImage, username, password, imagePath);

					} else {
						Toast.makeText(getActivity(), "Selected file path could not be resolved", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getActivity(), "No image was selected", Toast.LENGTH_SHORT).show();
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(getActivity(), "No image was selected", Toast.LENGTH_SHORT).show();
				// A cancelled chooser also leaves the camera file unused, so it is deleted here
				// too.
				String imagePath = imageUri == null ? null : FileUtils.getPath(getActivity(), imageUri);
				if (imagePath != null) {
					File imageFile = new File(imagePath);
					imageFile.delete();
				}
			}
		}
	}
	
	/**
	 * Copies the shown note into presenceNote, stores the note and status in the preferences where
	 * onCreateView reads the note back, and broadcasts the dialer intent with an empty
	 * "changestatus" array.
	 */
	public void postStatus(){
		presenceNote=statusText.getText().toString();
		preferences.edit()
		.putString("presence_note", presenceNote)
		.putString("presence_status", presenceStatus).commit();
		Intent intent=new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("changestatus", new String[]{});
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
		// setTextKeepState replaces the text with its smiley version while keeping the current
		// selection.
		statusText.setTextKeepState(SmileyParser.addSmileys(getActivity(),statusText.getText().toString()));
		Toast.makeText(getActivity(), R.string.status_posted, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onDestroyView() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver((BroadcastReceiver) null);
		super.onDestroyView();
	}
	
	@Override
	public void onPause() {
		super.onPause();
        // Hides the soft keyboard when the fragment pauses.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(statusText.getWindowToken(), 0);
	}

	@Override
	public void onClick(View v) {
		// The note layout opens an edit dialog. Every other click is treated as a status box and
		// passed to selectStatus, which ignores unknown ids.
		if(v.getId() == R.id.ims_status_layout){
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.set_status);
			
			final EditText input = new EditText(getActivity());
			input.setText(statusText.getText().toString());
            // Caps the note at 500 characters.
            input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(500)});
		   	// Puts the cursor at the end of the existing note.
		   	input.setSelection(input.getText().toString().length());
			builder.setView(input);

			builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK writes the plain text back and posts it. Cancel leaves the note
					// unchanged.
					statusText.setText(input.getText().toString());
					postStatus();
				}
			});

			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
		else{
			// A status tap is posted at once, together with the note as it is currently shown.
			selectStatus(v.getId());
			postStatus();
		}
	}
}
