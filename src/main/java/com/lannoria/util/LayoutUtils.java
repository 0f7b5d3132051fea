/*
 * Sizing and inflation helpers that all read display metrics or the inflater from the shared
 * AppConfig.mContext, so it must be set before any call. They size dialogs, convert between dp and
 * px, and load layouts.
 */
package com.lannoria.util;

import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannoria.platform.AppConfig;

public class LayoutUtils {	
	
	
	/**
	 * 调整对话框的样式
	 * 
	 * @param view
	 * @return
	 */
	public static int[] resizeView(View view) {
		DisplayMetrics dm = AppConfig.mContext.getResources()
				.getDisplayMetrics();
		 // Height is screen height divided by 1.4, and width keeps a 4:3 ratio. For example, 1080
		 // px high gives 771 high and 1028 wide, returned as {width, height}.
		 int outHeight = (int) (dm.heightPixels / 1.4);
		 int outWidth = outHeight * 4 / 3;
		int[] params = new int[] {outWidth, outHeight};
		return params;
	}
		
	public static int[] resizeView(View view, double h, double w) {
		DisplayMetrics dm = AppConfig.mContext.getApplicationContext()
				.getResources().getDisplayMetrics();
		// h and w are fractions of the screen. For example, h = 0.5 on a 1920 px height gives 960.
		int outHeight = (int) (dm.heightPixels * h);
		int outWidth = (int) (dm.widthPixels * w);
		int[] params = new int[] {outWidth, outHeight};
		return params;
	}
	
	public static int dip2px(float dp) {
		  final float scale = AppConfig.mContext.getResources().getDisplayMetrics().density;
		  // Adding 0.5 before the int cast rounds positive values to nearest. For example, 10 dp
		  // at density 2.75 is 27.5 + 0.5, giving 28.
		  return (int) (dp * scale + 0.5f);
		}

	public static int px2dip(float px) {
	    final float scale = AppConfig.mContext.getResources().getDisplayMetrics().density;
	    // Inverse of dip2px: 28 px at density 2.75 is 10.18 + 0.5, which truncates to 10.
	    return (int) (px / scale + 0.5f);
	}
	
	
	/**
	 * @Description 新对话框自动适应大小
	 * 
	 * @param view
	 * @return
	 */
	public static int[] setNewResizeContentView(View view) {
		DisplayMetrics dm = AppConfig.mContext.getResources()
				.getDisplayMetrics();
		int outWidth = dm.widthPixels;
		int outHeight = dm.heightPixels;
		boolean isPortrait = false;
		// A square screen counts as landscape.
		if (outWidth < outHeight) {
			isPortrait = true;
		}
		// These are 0 until the view has been measured; the width floor below then still lifts the
		// width.
		int myWidth = view.getMeasuredWidth();
		int myHeight = view.getMeasuredHeight();

		// From here both values are EXACTLY measure specs, and specs are what the method returns;
		// their sizes are compared with the screen.
		myWidth = View.MeasureSpec.makeMeasureSpec(myWidth,
				View.MeasureSpec.EXACTLY);
		myHeight = View.MeasureSpec.makeMeasureSpec(myHeight,
				View.MeasureSpec.EXACTLY);
		// 宽度上限：竖屏为屏幕0.8倍，横屏为0.55倍
		float weight = 0;
		if (isPortrait) {
			weight = 0.8f;
		} else {
			weight = 0.55f;
		}
		// The width is capped and then floored at half the screen. For example, portrait 1080 wide
		// gives cap 864 and floor 540, and landscape 1920 wide gives cap 1056 and floor 960.
		if (View.MeasureSpec.getSize(myWidth) > outWidth * weight) {
			// 重新制定宽度
			myWidth = View.MeasureSpec.makeMeasureSpec(
					(int) (outWidth * weight), View.MeasureSpec.EXACTLY);
		}
		if (View.MeasureSpec.getSize(myWidth) < outWidth * 0.5) {
			// 重新制定宽度
			myWidth = View.MeasureSpec.makeMeasureSpec((int) (outWidth * 0.5),
					View.MeasureSpec.EXACTLY);
		}

		// 如果高度大于屏幕0.8倍(横屏)
		if (!isPortrait && View.MeasureSpec.getSize(myHeight) > dm.heightPixels * 0.8) {
			// 重新制定高度
			myHeight = View.MeasureSpec.makeMeasureSpec(
					(int) (dm.heightPixels * 0.8), View.MeasureSpec.EXACTLY);
		}
		int[] params = new int[] {myWidth, myHeight};
		return params;
	}
	
	
	/**
	 * 从布局文件中加载view
	 * @param id
	 * @return 加载的view
	 */
	public static View getView(int id) {
		LayoutInflater factory = LayoutInflater.from(AppConfig.mContext);
		return factory.inflate(id, null);
	}
	
	
	/**
	 * 从布局文件中加载view，并挂到给定的父布局
	 * @param id
	 * @return 加载的view
	 */
	public static View getView(int id, ViewGroup v) {
		LayoutInflater factory = LayoutInflater.from(AppConfig.mContext);
		// With a non-null parent the view is attached and inflate returns the parent, not the
		// inflated view.
		return factory.inflate(id, v);
	}

}
