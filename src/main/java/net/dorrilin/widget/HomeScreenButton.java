/*
 * A home screen button: a RelativeLayout that shows a label and an icon described by a ButtonInfo.
 * The getters find the badge, icon and label child views by ID on first use and cache them.
 * setButtonInfo picks the icon source in order: an existing profile picture file, then an existing
 * custom icon file, then the resource ID. Files are decoded at iconSize through a callback that
 * sets the bitmap later. ButtonInfo.equals decides whether two buttons describe the same
 * destination.
 */
package net.dorrilin.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ComparisonChain;

/*
 * Buttons for the home screen.
 */
public class HomeScreenButton extends RelativeLayout {

	/**
	 * Pixel size from a dimension resource, cut to an int, read once through the application
	 * context when the class loads; used for both width and height of decoded icons.
	 */
	public static final int iconSize = (int) PLApplication.getContext().getResources().getDimension(net.dorrilin.common.R.dimen.hs_button_icon_size);
	
	private ButtonInfo mButtonInfo;
	private ImageView mBadge;
	private ImageView mIcon;
	private TextView mLabel;

	/**
	 * Plain data holder; mExtras must be non-null on both sides for equals to ever return true.
	 */
	public static class ButtonInfo {
		public String mLabel;
		public Integer mIcon;
		public Class mTarget;
		public Bundle mExtras;
		public File mProfilePic;
		public File mCustomIcon;
		
		@Override
		public boolean equals(Object o) {
			boolean equal = false;
			if (o instanceof ButtonInfo) {
				ButtonInfo bi = (ButtonInfo) o;
				if (mTarget != bi.mTarget || mExtras == null || bi.mExtras == null)
					return false;
				ComparisonChain chain = ComparisonChain.start();
				chain.compare(mLabel, bi.mLabel);
				chain.compare(mExtras.getString("url"), bi.mExtras.getString("url"));
				chain.compare(mExtras.getString("imageUrl"), bi.mExtras.getString("imageUrl"));
				if (mProfilePic == null)
					chain.compare(mIcon, bi.mIcon);
				if (mExtras.get("extraID") != null)
					chain.compare(String.valueOf(mExtras.get("extraID")), String.valueOf(bi.mExtras.get("extraID")));
				equal = chain.result() == 0;
			}
			return equal;
		}
	}

	/**
	 * The badge and label use the app's R class and the icon uses the common library's R class.
	 */
	public ImageView getBadge() {
		if (mBadge == null)
			mBadge = (ImageView) findViewById(com.melnofen.community.wcasd.R.id.badge);
		return mBadge;
	}
	
	public ImageView getIcon() {
		if (mIcon == null)
			mIcon = (ImageView) findViewById(net.dorrilin.common.R.id.icon);
		return mIcon;
	}
	
	public TextView getLabel() {
		if (mLabel == null)
			mLabel = (TextView) findViewById(com.melnofen.community.wcasd.R.id.label);
		return mLabel;
	}
	
	/**
	 * Stores the info, sets the label and starts loading the icon; when a file is used, the icon
	 * updates only once decoding calls back.
	 */
	public void setButtonInfo(@NonNull final ButtonInfo bi, @NonNull final Activity context) {
		mButtonInfo = bi;
		getLabel().setText(bi.mLabel);
		if (bi.mProfilePic != null && bi.mProfilePic.exists()){
			com.melnofen.community.wcasd.PLUtil.decodeBitmap(context, bi.mProfilePic, iconSize, iconSize, new PLUtil.Callback<Bitmap>() {
				@Override
				public void onSuccess(Bitmap bmp) {
					getIcon().setImageBitmap(bmp);
				}
			});
		} else if (bi.mCustomIcon != null && bi.mCustomIcon.exists()) {
			com.melnofen.community.wcasd.PLUtil.decodeBitmap(context, bi.mCustomIcon, iconSize, iconSize, new PLUtil.Callback<Bitmap>() {

				@Override
				public void onSuccess(Bitmap result) {
					getIcon().setImageBitmap(result);
				}
			});
		} else {
			// Reached when neither file exists, so mIcon must hold a resource ID here.
			getIcon().setImageResource(bi.mIcon);
		}

		// Stored as the view tag so code holding the view can read its ButtonInfo.
		setTag(bi);
	}

	public HomeScreenButton(Context context) {
		this(context, null);
	}

	public HomeScreenButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HomeScreenButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
}
