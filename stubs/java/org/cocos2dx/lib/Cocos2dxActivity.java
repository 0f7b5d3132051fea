// Stand-in for the cocos2d-x engine's Activity (org.cocos2dx.lib.Cocos2dxActivity): a plain Activity whose
// init() puts up the game's view. The real engine draws the game into a GL surface here.
package org.cocos2dx.lib;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
	private static final String TAG = "Cocos2dxActivity";

	/** Tag of the game's content view, set by init(); findViewWithTag shows the game has started. */
	public static final String GAME_VIEW_TAG = "cocos2dx_game_view";

	/**
	 * The game's own start: called by the app once the platform is ready. Sets the game's view
	 * (a frame holding the drawing surface) as the content; calling it again keeps the one view.
	 */
	public void init() {
		if (getWindow().getDecorView().findViewWithTag(GAME_VIEW_TAG) != null) {
			return;
		}
		FrameLayout frame = new FrameLayout(this);
		frame.setTag(GAME_VIEW_TAG);
		View surface = new View(this);
		surface.setBackgroundColor(Color.BLACK);
		frame.addView(surface, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		setContentView(frame);
		Log.i(TAG, "init");
	}
}
