/*
 * Stacks a zoomable image view under a border overlay, both filling this layout, and gives the two
 * children the same horizontal padding and border height. The padding is derived from the screen
 * width so that a box of the default dip width sits centred. The setters push new values to both
 * children and request a new layout. Cropping is handed to the zoom view.
 */
package com.brilevan.yksmartplug.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

public class ClipImageLayout extends RelativeLayout{

	private ClipZoomImageView mZoomImageView;
	private ClipImageBorderView mClipImageView;

	/**
	 * 这里测试，直接写死了大小，应该设置为原图大小
	 */
	private static final int DEFAULT_BORDER_VIEW_WIDTH_DIP = 183;
	private static final int DEFAULT_BORDER_VIEW_HEIGHT_DIP = 183;
	private static final int DEFAULT_HORIZONTAL_PADDING_DIP = 10;
	
	private int mBorderViewWidth;
	private int mBorderViewHeight;
	private int mHorizontalPadding;

	public ClipImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		mZoomImageView = new ClipZoomImageView(context);
		mClipImageView = new ClipImageBorderView(context);

		android.view.ViewGroup.LayoutParams lp = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.addView(mZoomImageView, lp);
		// Added after the zoom view, so the border is drawn on top of the image.
		this.addView(mClipImageView, lp);

		mBorderViewHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BORDER_VIEW_HEIGHT_DIP,
				getResources().getDisplayMetrics());
		int defaultBorderViewWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				DEFAULT_BORDER_VIEW_WIDTH_DIP, getResources().getDisplayMetrics());
		// The padding is half of the screen width left over beside the default box. At 1080px wide
		// and density 3, 183dip is 549px, and (1080 - 549) / 2 = 265 after integer division.
		mHorizontalPadding = (getResources().getDisplayMetrics().widthPixels - defaultBorderViewWidth) / 2;
		
		//设置水平方向padding和bordview的高
		mZoomImageView.setHorizontalPadding(mHorizontalPadding);
		mZoomImageView.setBorderViewHeight(mBorderViewHeight);
		mClipImageView.setHorizontalPadding(mHorizontalPadding);
		mClipImageView.setBorderViewHeight(mBorderViewHeight);
		
		// The width is recomputed from the padding, not taken from the dip value. With the numbers
		// above, 1080 - 2 * 265 = 550, one pixel more than 549 because of the rounding.
		mBorderViewWidth = getResources().getDisplayMetrics().widthPixels - mHorizontalPadding * 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * 设置水平方向padding
	 * @param horizontalPadding
	 */
	public void setHorizontalPadding(int horizontalPadding) {
		this.mHorizontalPadding = horizontalPadding;
		// The width always follows the screen width, not this layout's measured width. Changing
		// the border height leaves the width unchanged.
		mBorderViewWidth = getResources().getDisplayMetrics().widthPixels - mHorizontalPadding * 2;
		mZoomImageView.setHorizontalPadding(mHorizontalPadding);
		mClipImageView.setHorizontalPadding(mHorizontalPadding);
		requestLayout();
	}
	
	/**
	 * 设置BorderView高度
	 * @param borderViewHeight
	 */
	public void setBorderViewHeight(int borderViewHeight) {
		this.mBorderViewHeight = borderViewHeight;
		mZoomImageView.setBorderViewHeight(mBorderViewHeight);
		mClipImageView.setBorderViewHeight(mBorderViewHeight);
		requestLayout();
	}
	
	public void setPicBitmap(Bitmap bmp){
		mZoomImageView.setImageBitmap(bmp);
	}
	
	public int getBorderViewWidth(){
		return mBorderViewWidth;
	}
	
	public int getBorderViewHeight(){
		return mBorderViewHeight;
	}

	/**
	 * 裁切图片
	 */
	public Bitmap clip() {
		return mZoomImageView.clip();
	}
}
