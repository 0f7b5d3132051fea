package com.lannoria.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;

import com.lannoria.AppTestBase;
import com.lannoria.platform.AppConfig;
import com.lannoria.stubs.GameServer;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

public class StartupTest extends AppTestBase {

    @Test
    public void startInitialisesPlatformThenGameAndHoldsWakeLockWhileResumed() throws Exception {
        startApp();

        // Settings read, then the pay channels of paySupport ("2.33") fetch their config.
        assertEquals("1001", AppConfig.gameId);
        waitFor("game init", () -> activity.getWindow().getDecorView()
                .findViewWithTag(Cocos2dxActivity.GAME_VIEW_TAG) != null);
        waitFor("MM config", () -> !server.requests("/pay/config").isEmpty() && mmConfig() != null);
        JSONObject config = mmConfig();
        assertEquals(2, config.optInt("payType"));
        assertTrue(config.optString("appId").length() > 0);
        assertTrue(config.optString("appKey").length() > 0);

        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        controller.pause();
        assertFalse(lock.isHeld());
        controller.resume();
        assertTrue(lock.isHeld());
    }

    private JSONObject mmConfig() {
        try {
            return (JSONObject) readField(com.lannoria.pay.mm.ThirdPartyPay.getInstance(), "payConfig");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
