/*
 * Full-screen viewer that decodes the image file named by the intent extra "path", shows it in a
 * MatrixImageView with a transparent navigation bar, and closes when the image is tapped.
 */
package com.elrifen.app.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.elrifen.app.R;
import com.elrifen.app.view.MatrixImageView;

/**
 * 图片页面
 */
public class ImageActivity extends BaseActivity {

	private MatrixImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image);
		// mImmersionBar is set here because this class keeps the default isImmersionBarEnabled of
		// true.
		mImmersionBar.navigationBarEnable(true).transparentNavigationBar().init();
		try {
			imageView = (MatrixImageView)findViewById(R.id.contentPager);
			Bitmap bitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("path"));
			// A file that cannot be decoded gives null, which leaves the view empty but still
			// closable by tapping.
			if(bitmap != null){
				imageView.setImageBitmap(bitmap);
			}
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});

		}catch(Exception e){
			// Any failure during setup is only printed, and the activity stays open.
			e.printStackTrace();
		}
	}

}
