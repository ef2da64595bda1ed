package com.melvovio.app.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import com.melvovio.app.utils.LO;

/**
 * Round picture (profile photos) on the served makeramen RoundedImageView: oval, border width in
 * pixels, border colour (setColor), fill behind the picture (setInnerColor), and icon type 1 (a real
 * picture) or 2 (a placeholder tinted with placeholderOverlayColor).
 */
public class RoundedImageView extends com.makeramen.roundedimageview.RoundedImageView {
	public RoundedImageView(Context context) {
		super(context);
		setOval(true);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOval(true);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOval(true);
	}

	/** Border width in pixels. */
	@Override
	public void setBorderWidth(int px) {
		super.setBorderWidth((float) px);
	}

	public void setColor(int color) {
		setBorderColor(color);
	}

	public void setInnerColor(int color) {
		mutateBackground(true);
		setBackgroundColor(color);
	}

	public void setIconType(int type) {
		if (type == 2) setColorFilter(LO.getLo("placeholderOverlayColor"), PorterDuff.Mode.SRC_ATOP);
		else clearColorFilter();
	}
}
