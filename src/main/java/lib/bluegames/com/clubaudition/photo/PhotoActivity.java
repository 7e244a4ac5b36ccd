package lib.bluegames.com.clubaudition.photo;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;

import com.garrifen.aum.R;

import java.io.File;

/**
 * The photo screen: shows the profile image that ProfileActivity saved, or the placeholder when
 * there is none yet.
 */
public class PhotoActivity extends Activity {

	ImageView iv_view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		iv_view = new ImageView(this);
		// CENTER_INSIDE scales a large photo down to fit and never scales a small one up.
		iv_view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		setContentView(iv_view);

		// The same fixed file that ProfileActivity.createImageFile writes.
		File photoFile = new File(Environment.getExternalStorageDirectory()
				+ "/Android/data/" + getPackageName() + "/files", "profileimage.jpg");

		if (photoFile.exists()) {
			// An existing but undecodable file gives a null bitmap and an empty view; only a
			// missing file shows the placeholder.
			iv_view.setImageBitmap(BitmapFactory.decodeFile(photoFile.getAbsolutePath()));
		} else {
			iv_view.setImageResource(R.drawable.profile_placeholder);
		}
	}
}
