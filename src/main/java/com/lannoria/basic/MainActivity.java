/*
 * Hosts the Cocos2d-x game and passes its lifecycle events on to the LannoRiaPlatform singleton.
 * onCreate gives the platform its handler and context before calling its init, and the activity's
 * own init() runs only from the success callback. One screen wake lock is built in onCreate, then
 * held from each onResume to the matching onPause.
 */
package com.lannoria.basic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;

import org.cocos2dx.lib.Cocos2dxActivity;

public class MainActivity extends Cocos2dxActivity{

	LannoRiaPlatform platform;
	
	PowerManager powerManager;
	PowerManager.WakeLock wakeLock;
	
	Context context ;
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        platform = LannoRiaPlatform.getInstance();
        platform.setHandler(platform.new ZenHandler());
        platform.setContext(MainActivity.this);
        // onError is empty, so a failed platform init leaves init() uncalled.
        platform.init(new RequestListener() {
			
			@Override
			public void onError(ZenException exception) {
				
			}
			
			@Override
			public void onComplete(String res) {
				MainActivity.this.init();
			}
		});
        
        powerManager = (PowerManager)this.getSystemService(POWER_SERVICE);
		// Wake locks count references by default, so each acquire in onResume must be matched by
		// the release in onPause.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
    }
 
    static {
         // Loads the native library when the class loads, which is before onCreate runs.
         System.loadLibrary("game");
    }
    protected void onResume() {
		super.onResume();
		wakeLock.acquire();	
		platform.onResume();
	}

	protected void onPause() {
		super.onPause();
		wakeLock.release();
		platform.onPause();
	}
	
	protected void onStop() {
		super.onStop();
		platform.onStop();
	}
	
	protected void onDestroy() {
		super.onDestroy();
		platform.onDestroy();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		platform.onWindowFocusChanged();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		platform.onActivityResult(requestCode, resultCode, data);
	}
}
