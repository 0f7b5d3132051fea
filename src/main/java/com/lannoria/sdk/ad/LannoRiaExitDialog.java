/*
 * Asks the player to confirm leaving the game, showing an ad poster and a title that names the
 * app. The continue button only dismisses the dialog. The okay button dismisses it and then calls
 * the platform exit with code 1. Tapping the poster runs the listener given by the caller. The
 * poster comes from the entry's logo URL and goes through the same file cache, download and
 * rescale steps as the ad dialog's icon.
 */
package com.lannoria.sdk.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.sdk.R;

import java.io.File;

public class LannoRiaExitDialog extends Dialog {
	Context context;
	TextView tvTitle;
	Button btnFinish;

	Button btnOkay;
	ImageView ivPoster;

	View.OnClickListener listener;
	AdXmlParser.Entry entry;

	public LannoRiaExitDialog(Context context, View.OnClickListener listener,
			AdXmlParser.Entry entry) {
		super(context);
		this.context = context;
		// The listener may be null, and the poster then ignores taps.
		this.listener = listener;
		this.entry = entry;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);

		// The context must be an Activity; unlike the ad dialog, the view is sized to wrap its
		// content.
		View v = ((Activity) context).getLayoutInflater().inflate(
				R.layout.dialog_game_exit, null);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));

		addContentView(v, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));

		initView();

	}

	private void initView() {

		// 继续游戏
		findViewById(R.id.btn_finish).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});

		// 退出游戏，调用退出接口
		btnOkay = ((Button) findViewById(R.id.btn_okay));
		btnOkay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the platform exit runs.
				dismiss();
				LannoRiaPlatform.getInstance().exit(1);
			}
		});

		// 广告页面
		ivPoster = (ImageView) findViewById(R.id.iv_poster);
		ivPoster.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onClick(v);

			}
		});
		tvTitle = (TextView) findViewById(R.id.tv_title);

		tvTitle.setText("您要退出"
				+ context.getApplicationInfo().loadLabel(
						context.getPackageManager()) + "吗");

		refreshPoster();
	}

	private void refreshPoster() {
		String url = entry.logo;

		// As with the ad icon, the text after the last slash of the logo URL becomes the cache
		// file name.
		String icon = url.substring(url.lastIndexOf("/") + 1);
		String dir = context.getFilesDir() + "/image/";
		File file = new File(dir + icon);

		if (!file.exists() || !file.isFile()) {
			download(dir, url, icon);
		} else {
			// 创建一个位图（放大或缩小）
			Bitmap bitmap = BitmapFactory.decodeFile(dir + icon);
			// An undecodable file is deleted so the next showing downloads it again; the poster
			// stays empty this time.
			if (bitmap == null) {
				// 不是完整的图片: 删除, 下次重新下载
				file.delete();
				return;
			}
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();

			DisplayMetrics dm = context.getApplicationContext().getResources()
					.getDisplayMetrics();
			// Scaling is relative to a 960-pixel screen: a 400-pixel poster becomes 300 pixels on
			// a 720-pixel screen.
			int dmWidth = dm.widthPixels;

			// 以960像素屏宽为标准
			Bitmap bm = Bitmap.createScaledBitmap(bitmap, w * dmWidth / 960, h
					* dmWidth / 960, true);

			ivPoster.setImageBitmap(bm);
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back acts like the continue button: it dismisses without exiting, and only the first
		// key-down counts.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			dismiss();

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void download(String dir, String url, String icon) {
		FileDownload.instance().setDownloadDir(dir);
		// On completion refreshPoster runs again through the platform handler and finds the saved
		// file; a failed download leaves the poster empty.
		FileDownload.instance().Download(url,
				new FileDownload.IFileDownloadCallback() {

					@Override
					public void onPercentage(int ID, long AllLen, int N) {

					}

					@Override
					public void onFaild(int ID, float Percent, int err) {

					}

					@Override
					public void onComplete(int ID, String Url, String SavePath) {
						LannoRiaPlatform.getInstance().getHandler()
								.post(new Runnable() {

									@Override
									public void run() {
										refreshPoster();

									}
								});

					}
				}, icon);

	}

}
