package com.sky.and.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose height follows its width by a ratio (width:height), 1:1 unless setRatio says
 * otherwise.
 */
public class ImageViewSquare extends ImageView {
	private int rw = 1;
	private int rh = 1;

	public ImageViewSquare(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRatio(int w, int h) {
		rw = w;
		rh = h;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = getMeasuredWidth();
		setMeasuredDimension( w , w * rh / rw );
	}
}
