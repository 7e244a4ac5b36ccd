/*
 * Lets a Unity caller get an image from the camera or the gallery, crop it, and receive the path
 * of the cropped file. onCreate reads the receiver object, receiver method and image source from
 * the launching intent, then starts either captureCamera or getAlbum. Both go through
 * checkPermission first, and onRequestPermissionsResult re-runs whichever one was chosen, as
 * recorded in the static mIsCamera flag. A camera shot returns to onActivityResult and passes
 * through galleryAddPic into cropImage, while a gallery pick goes straight to cropImage. The crop
 * writes to the file from createImageFile, whose path SendToUnity reports before the activity
 * finishes.
 */
package lib.bluegames.com.clubaudition.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.garrifen.aum.R;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ProfileActivity extends Activity {

	private static final String TAG = "ProfileActivity";
	/**
	 * onActivityResult and onRequestPermissionsResult branch on these request codes, so each value
	 * must stay distinct from the others.
	 */
	private static final int REQUEST_IMAGE_CROP = 2004;
	private static final int REQUEST_TAKE_ALBUM = 2003;
	private static final int REQUEST_TAKE_PHOTO = 2002;
	private static final int PERMISSION_CAMERA = 2001;
	private static final int PERMISSION_EXTERNAL_STORAGE = 1900;

	ImageView iv_view;
	Button btn_dispose;

	/**
	 * photoUri is the source that cropImage reads and albumUri is where it writes. The crop result
	 * handler both displays albumUri and sends its path to Unity.
	 */
	Uri photoUri, albumUri;
	/**
	 * Set by createImageFile and read by galleryAddPic to locate the captured file.
	 */
	String mCurrentPhotoPath;
	/**
	 * The camera's output location, shown in iv_view once the capture succeeds.
	 */
	Uri imageUri;
	/**
	 * Because this is static, the flag outlives any single instance. It decides what the retry
	 * button and the permission callback start again.
	 */
	private static boolean mIsCamera = false;
	/**
	 * The Unity GameObject and method that SendToUnity targets, both taken from intent extras.
	 */
	private String mReciverObjName = null;
	private String mReciverMethodName = null;
	/**
	 * True only when the receiver method is "OnReciveProfileImagePath"; in that case the crop asks
	 * for a square 1:1 aspect.
	 */
	private boolean mIsProfile = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		// The extras are read as Serializable and cast to String. FunctionName and CallMethod must
		// be present, because equals is called on both.
		mReciverObjName = (String) getIntent().getSerializableExtra("ObjectName");
		mReciverMethodName = (String) getIntent().getSerializableExtra("FunctionName");
		String callMethod = (String) getIntent().getSerializableExtra("CallMethod");
		mIsProfile = mReciverMethodName.equals("OnReciveProfileImagePath");

		btn_dispose = findViewById(R.id.btn_dispose);
		// Re-runs the last chosen source, so the user can try again after a permission prompt.
		btn_dispose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsCamera) {
                    captureCamera();
                } else {
                    getAlbum();
                }
            }
        });
		iv_view = findViewById(R.id.iv_view);

		// Any CallMethod value other than "camera" opens the gallery.
		if (callMethod.equals("camera")) {
			captureCamera();
		} else {
			getAlbum();
		}
	}

	private void captureCamera() {
		// Set before the permission check so that onRequestPermissionsResult knows to resume the
		// camera path.
		mIsCamera = true;

		// When a permission is missing, checkPermission has already shown a dialog or a request,
		// and the flow continues from onRequestPermissionsResult.
		if (!checkPermission()) {
			return;
		}

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

				File photoFile = null;
				try {
					photoFile = createImageFile();
				} catch (IOException ex) {
					Log.e("captureCamera Error", ex.toString());
				}

				if (photoFile != null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						imageUri = FileProvider.getUriForFile(this, getPackageName(), photoFile);
						takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
						takePictureIntent.putExtra("result", imageUri);
					} else {
						imageUri = Uri.fromFile(photoFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        takePictureIntent.putExtra("result", imageUri);
					}
                    setResult(RESULT_OK, takePictureIntent);
                    // The capture result arrives in onActivityResult under REQUEST_TAKE_PHOTO.
                    startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
				}
			}
		} else {
			Toast.makeText(this, getString(R.string.camera_cannot_access_storage) , Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns <external storage>/Android/data/<package>/files/profileimage.jpg. The name is fixed,
	 * so every call yields the same file and each capture or crop replaces the previous image.
	 * mkdir creates only the last directory level.
	 */
	public File createImageFile() throws IOException {

		File pictureFileDir = new File(Environment.getExternalStorageDirectory()
                        + "/Android/data/"
                        + UnityPlayer.currentActivity.getApplicationContext().getPackageName(),
                "files");

		if (!pictureFileDir.exists()) {
			pictureFileDir.mkdir();
		}
		String photoFileName="profileimage.jpg";
		File photoFile = new File(pictureFileDir, photoFileName);
		mCurrentPhotoPath = photoFile.getAbsolutePath();
		return photoFile;
	}

	private void getAlbum() {
		mIsCamera = false;

		// As with the camera, the flag is cleared before the permission check so a granted
		// permission resumes the gallery path.
		if (!checkPermission()) {
			return;
		}

		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		intent.setType("vnd.android.cursor.dir/image");
		startActivityForResult(intent, REQUEST_TAKE_ALBUM);
	}

	/**
	 * Points the crop source at the captured file, as a content uri, and the crop destination at
	 * createImageFile's file. Both refer to the same profileimage.jpg, so the crop writes over its
	 * own input. Any exception logs and closes the activity.
	 */
	private void galleryAddPic() {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(mCurrentPhotoPath);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);

		try {
			File albumFile = createImageFile();

			photoUri = FileProvider.getUriForFile(this, getPackageName(), f);
			albumUri = Uri.fromFile(albumFile);
			cropImage();
		} catch (Exception e) {
			Log.e("CROP_START ERROR", e.toString());
			finish();
		}
	}

	/**
	 * Callers must set photoUri and albumUri first. The result returns under REQUEST_IMAGE_CROP
	 * with the output written to albumUri through EXTRA_OUTPUT, and "scale" is set to false.
	 */
	public void cropImage() {
		Intent cropIntent = new Intent("com.android.camera.action.CROP");

		cropIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		cropIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		cropIntent.setDataAndType(photoUri, "image/*");
		if(mIsProfile) {
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY",1);
        }
		cropIntent.putExtra("scale", false);
		cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, albumUri);
		startActivityForResult(cropIntent, REQUEST_IMAGE_CROP);
	}

	/**
	 * Crops the given uri in place, since the input and EXTRA_OUTPUT are the same uri.
	 */
	public void cropSingleImage(Uri uri) {
		Intent cropIntent = new Intent("com.android.camera.action.CROP");

        cropIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        cropIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		cropIntent.setDataAndType(uri, "image/*");
		if(mIsProfile) {
			cropIntent.putExtra("aspectX", 1);
			cropIntent.putExtra("aspectY", 1);
		}
		cropIntent.putExtra("scale", false);
		cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		// At least one activity must resolve the crop intent, because the first match is read
		// without a size check and receives read/write access to the uri.
		List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(cropIntent,0);
		grantUriPermission(resInfoList.get(0).activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		Intent send = new Intent(cropIntent);
		ResolveInfo ri = resInfoList.get(0);
		send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION );
		send.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		grantUriPermission(ri.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		send.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));

		startActivityForResult(cropIntent, REQUEST_IMAGE_CROP);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_TAKE_PHOTO: {
			// For a successful capture, the file goes on to be cropped and is also shown at once
			// as a preview.
			if (resultCode == RESULT_OK) {
				try {
					galleryAddPic();
					iv_view.setImageURI(imageUri);
				} catch (Exception e) {
					Log.e(TAG, "REQUEST_TAKE_PHOTO " + e.toString());
					onStop();
					finish();
				}
			} else {
				onStop();
				finish();
			}
			break;
		}
		case REQUEST_TAKE_ALBUM: {
			if (resultCode == RESULT_OK) {
				// A successful pick that carries no uri starts no crop, and the activity stays
				// open.
				if (data.getData() != null) {
					try {
						File albumFile = createImageFile();
						photoUri = data.getData();
						albumUri = Uri.fromFile(albumFile);
						cropImage();
					} catch (Exception e) {
						Log.e("CROP_START ERROR", e.toString());
						finish();
					}

				}
			} else {
				onStop();
				finish();
			}
			break;
		}

		case REQUEST_IMAGE_CROP: {
		    if(resultCode == RESULT_OK){
                iv_view.setImageURI(albumUri);
                SendToUnity(albumUri.getPath());
                onStop();
                finish();
            } else {
                // A cancelled or failed crop closes the activity without notifying Unity.
                onStop();
                finish();
            }

		    break;
		}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	//permission method.
	private boolean checkPermission() {
		// Both permissions are checked on every call, so one call can start two requests or
		// dialogs. The result is true only when storage and camera are both already granted.
		boolean result = true;

		// 1. 사진 촬영 및 저장을 위한 권한 획득
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			result = false;

			// The rationale is shown after an earlier denial. Its settings button opens the app
			// details screen on API 23 and above and otherwise closes the activity, while OK
			// always closes it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
				alt_bld.setTitle(getString(R.string.camera_notice))
						.setMessage(getString(R.string.storage_access_denied))
						.setNeutralButton(getString(R.string.camera_setting), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id){
                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            Intent App_Settings_Intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            App_Settings_Intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(App_Settings_Intent);
                        } else {
                            finish();
                        }
					}
				}).setPositiveButton(getString(R.string.camera_ok), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				}).setCancelable(false).create().show();
			} else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						PERMISSION_EXTERNAL_STORAGE);
			}
		}

		// 2. 카메라를 위한 권한 획득
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {
			result = false;

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.CAMERA)) {
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
				alt_bld.setTitle(getString(R.string.camera_notice))
						.setMessage(getString(R.string.camera_permission_grant))
						.setNeutralButton(getString(R.string.camera_setting), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int id){
								if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
									Intent App_Settings_Intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									App_Settings_Intent.setData(Uri.parse("package:" + getPackageName()));
									startActivity(App_Settings_Intent);
								} else {
									finish();
								}
							}
						}).setPositiveButton(getString(R.string.camera_ok), new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						}).setCancelable(false).create().show();
			} else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA},
						PERMISSION_CAMERA);
			}
		}
		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Both request codes lead to the same retry. A negative grant value is PERMISSION_DENIED
		// (-1); it shows a toast and stops before any retry.
		if (requestCode == PERMISSION_EXTERNAL_STORAGE || requestCode == PERMISSION_CAMERA) {
			for (int i = 0; i < grantResults.length; ++i) {
				if (grantResults[i] < 0) {
					Toast.makeText(this , getString(R.string.camera_permission_grant) , Toast.LENGTH_SHORT).show();
					return;
				}
				if (mIsCamera) {
					captureCamera();
				} else {
					getAlbum();
				}
			}
		}
	}

    /**Send to unity*/

    private void SendToUnity(String msg)
    {
        // Calls the named method on the named Unity GameObject with msg as its single string
        // argument.
        UnityPlayer.UnitySendMessage(mReciverObjName, mReciverMethodName, msg);
    }
}
