/*
 * Shows one ad entry as a non-cancelable dialog with its title, summary and tip, one or two
 * buttons built from the entry's first two actions, and an icon kept in a file cache under the
 * app's files directory. The constructor turns actions into click listeners before the view
 * exists. onCreate then inflates the layout, and initView binds the text, buttons and icon. A
 * missing icon file is downloaded, and the icon is loaded again when the download completes.
 */
package com.lannoria.sdk.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.sdk.DialogHelper;
import com.lannoria.sdk.R;

import java.io.File;
import java.util.List;

public class LannoRiaDialog extends Dialog {
	Context context;
	TextView tvTitle, tvContent, tvTip;
	Button btnFinish;

	Button btnOkay, btnCancel;
	ImageView ivIcon;

	AdXmlParser.Entry entry;

	String title, content, tip;
	String btnText1st, btnText2nd;

	View.OnClickListener listener, listener2nd;

	boolean isTwoButton = false;

	public LannoRiaDialog(Context context, AdXmlParser.Entry entry) {
		super(context);
		this.context = context;
		this.entry = entry;

		title = entry.title;
		content = entry.summary;
		tip = entry.tips;

		// The entry must have at least one action, since the first is read unconditionally; a
		// third or later action is ignored.
		List<AdXmlParser.Action> actions = entry.actions;
		AdXmlParser.Action action1st = actions.get(0);
		btnText1st = action1st.name;
		listener = createListener(action1st);

		if (entry.actions.size() > 1) {
			isTwoButton = true;

			AdXmlParser.Action action2nd = actions.get(1);
			btnText2nd = action2nd.name;
			listener2nd = createListener(action2nd);
		}
	}

	/**
	 * Maps an action type to a click handler: apk only dismisses, browser opens the URI, webview
	 * opens it in a web dialog, and redirect asks AdHelper for a server-built page. An empty or
	 * unknown type gives null, and that button then does nothing.
	 */
	private View.OnClickListener createListener(AdXmlParser.Action action) {
		String type = action.type;
		final String uri = action.uri;
		View.OnClickListener listener = null;
		if (!TextUtils.isEmpty(type)) {
			if (type.equals("apk")) {
				listener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				};

			} else if (type.equals("browser")) {
				listener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// For download entries the ad id is reported to the server before the
						// browser opens.
						if ("download".equals(entry.type))
							AdHelper.getInstance().requestAdEntry(entry.id);
						BaseHelper.gotoBrowsers(uri);
					}
				};

			} else if (type.equals("webview")) {
				listener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						DialogHelper.showWebDialog(context, uri);

					}
				};

			} else if (type.equals("redirect")) {
				listener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AdHelper.getInstance().requestAdEntryWebView(entry.id,
								context);

					}
				};

			}
		}
		return listener;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);

		// The context must be an Activity, since its layout inflater is used.
		View v = ((Activity) context).getLayoutInflater().inflate(
				R.layout.dialog_game_ad, null);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));

		DisplayMetrics dm = context.getApplicationContext().getResources()
				.getDisplayMetrics();
		// Dialog width is the screen width divided by 1.4 and truncated; a 1080-pixel screen gives
		// 771.
		int width = (int) (dm.widthPixels / 1.4);
		addContentView(v, new RelativeLayout.LayoutParams(width,
				RelativeLayout.LayoutParams.WRAP_CONTENT));

		initView();

	}

	private void initView() {

		// The second button's row is hidden first and shown only for entries with two or more
		// actions.
		findViewById(R.id.rel_cancel).setVisibility(View.GONE);
		btnOkay = ((Button) findViewById(R.id.btn_okay));
		btnOkay.setText(btnText1st);
		btnOkay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onClick(v);
			}
		});
		if (isTwoButton) {
			findViewById(R.id.rel_cancel).setVisibility(View.VISIBLE);
			btnCancel = ((Button) findViewById(R.id.btn_cancel));
			btnCancel.setText(btnText2nd);
			btnCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener2nd != null)
						listener2nd.onClick(v);
				}
			});
		}

		// Each text is set only when non-empty, so an empty field keeps whatever the layout holds.
		if (!TextUtils.isEmpty(title)) {
			tvTitle = ((TextView) findViewById(R.id.tv_title));
			tvTitle.setText(title);
		}
		if (!TextUtils.isEmpty(content)) {
			tvContent = ((TextView) findViewById(R.id.tv_content));
			tvContent.setText(content);
		}
		if (!TextUtils.isEmpty(tip)) {
			tvTip = ((TextView) findViewById(R.id.tv_tips));
			tvTip.setText(tip);
		}

		// 点击关闭按钮
		findViewById(R.id.btn_finish).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});

		ivIcon = (ImageView) findViewById(R.id.iv_icon);
		refreshIcon();
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back dismisses the dialog even though it is not cancelable; only the first key-down
		// counts, so repeats from a held key fall through.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			dismiss();

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void refreshIcon() {
		String url = entry.icon;

		// The cache file name is everything after the last slash, so a URL ending in /img/a.png
		// maps to a.png; a URL with no slash is used whole.
		String icon = url.substring(url.lastIndexOf("/") + 1);
		String dir = context.getFilesDir() + "/image/";
		File file = new File(dir + icon);

		if (!file.exists() || !file.isFile()) {
			download(dir, url, icon);
		} else {
			// 创建一个位图（放大或缩小）
			Bitmap bitmap = BitmapFactory.decodeFile(dir + icon);
			// A file that cannot be decoded is deleted so the next showing downloads it again;
			// this time the icon stays empty.
			if (bitmap == null) {
				// 不是完整的图片: 删除, 下次重新下载
				file.delete();
				return;
			}
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();

			DisplayMetrics dm = context.getApplicationContext().getResources()
					.getDisplayMetrics();
			// Icons are scaled by screen width over 960: a 200-pixel-wide icon becomes 225 pixels
			// on a 1080-pixel screen.
			int dmWidth = dm.widthPixels;

			// 以960像素屏宽为标准
			Bitmap bm = Bitmap.createScaledBitmap(bitmap, w * dmWidth / 960, h
					* dmWidth / 960, true);

			ivIcon.setImageBitmap(bm);
		}
	}

	private void download(String dir, String url, String icon) {
		FileDownload.instance().setDownloadDir(dir);
		// On completion refreshIcon runs again through the platform handler and now finds the
		// file; progress and failure callbacks do nothing, so a failed download leaves the icon
		// unset.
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
										refreshIcon();
									}
								});

					}
				}, icon);
	}

}
