/*
 * Shows a progress dialog in a transparent, undimmed, title-less window that the back key cannot
 * close, using either a plain spinner layout or a layout with an image and a caption. The image
 * and caption views are found in onCreate, which runs inside the first super.show(), so both stay
 * null before that and whenever useDefault is true.
 */
package com.galvetia.bizmob.progress;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.burgerkingjapan.R;

public class CustomProgress extends ProgressDialog {

	private String TAG = getClass().getSimpleName();

	public ImageView imageView;
	public TextView textView;
	public boolean  useDefault;

	public CustomProgress(Context context, boolean useDefault) {
		super(context, R.style.CustomDialog);
		this.useDefault = useDefault;
	}
	
	public void dismiss() {
		super.dismiss();
	}
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before super.onCreate adds any content, or the request
		// fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().clearFlags(LayoutParams.FLAG_DIM_BEHIND);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.burgerking_custom_dig);
		setCancelable(false); // back key로 dialog 닫지 않도록 함

		// This replaces the layout set just above; only the custom layout has the views looked up
		// here.
		if(useDefault) setContentView(R.layout.custom_progress_spinner);
		else {
			setContentView(R.layout.burgerking_custom_dig);
			imageView = (ImageView) findViewById(R.id.iv_progress);
			textView = (TextView) findViewById(R.id.tv_progress_text);
		}
	}
	
	@Override
	public void show() {
		
		try {
			super.show();
			if (textView != null) textView.setVisibility(View.INVISIBLE);
		startProgressAnim();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void startProgressAnim() {
		Drawable defaultImage = getContext().getResources().getDrawable(R.drawable.burgerking_progress);
		imageView.setImageDrawable(defaultImage);
	}

	public void show(String msg) {

		super.show();

		// msg must be non-null; an empty string hides the caption, any other text shows it.
		if (textView != null && !msg.equals("")) {
			textView.setText(msg);
			if (textView.getVisibility() == View.INVISIBLE
					|| textView.getVisibility() == View.GONE)
				textView.setVisibility(View.VISIBLE);
		} else if (textView != null) {
			textView.setVisibility(View.INVISIBLE);

		}

		if (imageView != null) startProgressAnim();

	}

}
