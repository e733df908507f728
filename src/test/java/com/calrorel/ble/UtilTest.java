/*
 * Tests three helpers: AppLanguageUtils' language choice and context switching, HttpConnect's JSON
 * POST with its xUtils callback, and the two alarm players SoundPoolCtrl and SoundPoolCtrl2. The
 * HTTP test checks the bodies recorded by AppTestBase's uploads(). The alarm test reads each
 * controller's private mediaPlayer field by reflection.
 */
package com.calrorel.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;

import com.calrorel.ble.util.Constant;
import com.calrorel.ble.util.HttpConnect;
import com.calrorel.ble.util.SoundPoolCtrl;
import com.calrorel.ble.util.SoundPoolCtrl2;
import com.calrorel.common.utils.AppLanguageUtils;

import java.util.Locale;

import org.junit.Test;
import org.xutils.common.Callback;

public class UtilTest extends AppTestBase {

    @Test
    public void languagesFallBackToEnglishAndSwitchTheContext() {
        assertEquals("fr", AppLanguageUtils.getSupportLanguage("fr"));
        // A language outside the supported set falls back to en for the name and to the default
        // Locale for the Locale.
        assertEquals("en", AppLanguageUtils.getSupportLanguage("ru"));
        assertEquals(Locale.GERMANY, AppLanguageUtils.getLocaleByLanguage("de"));
        assertEquals(new Locale("hi", "IN"), AppLanguageUtils.getLocaleByLanguage("hi"));
        assertEquals(Locale.getDefault(), AppLanguageUtils.getLocaleByLanguage("ru"));
        assertEquals("it", AppLanguageUtils.getContextLang(AppLanguageUtils.attachBaseContext(app, "it")));
        Configuration configuration = AppLanguageUtils.modifAppLanguage(app, "es",
                new Configuration(app.getResources().getConfiguration()));
        assertEquals(new Locale("es", "ES"), configuration.getLocales().get(0));
        AppLanguageUtils.changeAppLanguage(app, "zh");
        assertEquals("zh", AppLanguageUtils.getContextLang(app));
        // changeAppLanguage switches the context but writes nothing under app_language_pref_key,
        // so the stored language still reads en until that preference is written directly below.
        assertEquals("en", AppLanguageUtils.getSPLanguage(app));
        app.getSharedPreferences("app_language", Context.MODE_PRIVATE).edit().putString("app_language_pref_key", "de").commit();
        assertEquals("de", AppLanguageUtils.getSPLanguage(app));
    }

    /**
     * Keeps the last answer or error for waitFor to poll, and onCache returns false so that a
     * cached answer is not taken.
     */
    static class Answer implements Callback.CacheCallback<String> {
        String result;
        Throwable error;

        @Override
        public boolean onCache(String cached) {
            return false;
        }

        @Override
        public void onSuccess(String answer) {
            result = answer;
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            error = ex;
        }

        @Override
        public void onCancelled(CancelledException cex) {
        }

        @Override
        public void onFinished() {
        }
    }

    @Test
    public void requestHttpPostsTheJsonAndTheServerRefusesTheMac() throws Exception {
        Answer accepted = new Answer();
        String pick = "{\"id\":0,\"mac\":\"" + MAC + "\",\"picktime\":\"2026-12-15 08:00:00\",\"tempera\":36.6}";
        new HttpConnect().requestHttp(Constant.updatePath, "[" + pick + "]", accepted);
        waitFor(() -> accepted.result != null);
        // The server answers with code -2, and the one record is kept exactly as sent.
        assertTrue(accepted.result, accepted.result.contains("\"code\":-2"));
        assertEquals(pick, uploads().get(0));

        Answer refused = new Answer();
        // A bare object instead of an array ends in onError and adds nothing, so uploads still
        // holds only the first body.
        new HttpConnect().requestHttp(Constant.updatePath, "{\"mac\":\"" + MAC + "\"}", refused);
        waitFor(() -> refused.error != null);
        assertEquals(1, uploads().size());
    }

    @Test
    public void alarmsPlayAndStopByGuid() throws Exception {
        SoundPoolCtrl alarm = new SoundPoolCtrl(app);
        SoundPoolCtrl2 second = new SoundPoolCtrl2(app);
        MediaPlayer player = field(alarm, "mediaPlayer");
        // Each controller holds its own MediaPlayer.
        assertNotSame(player, field(second, "mediaPlayer"));
        alarm.player("1");
        assertTrue(player.isPlaying());
        for (int i = 0; i < 10; i++) {
            alarm.player("1");
        }
        assertTrue("restarted every tenth call", player.isPlaying());
        // A stop for a guid other than the one playing leaves the sound on, while the playing
        // guid's stop ends it.
        alarm.stop("2");
        assertTrue(player.isPlaying());
        alarm.stop("1");
        assertFalse(player.isPlaying());
        alarm.player("1");
        alarm.stop("");
        assertFalse(player.isPlaying());
        second.player("2");
        assertTrue(((MediaPlayer) field(second, "mediaPlayer")).isPlaying());
    }
}
