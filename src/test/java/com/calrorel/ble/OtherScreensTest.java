/*
 * Robolectric tests for the screens outside the measuring flow, built on AppTestBase's open,
 * waitFor and uploads helpers and its app and MAC fields. The privacy and user-agreement screens
 * are each checked twice: once opened from the about screen's click, which passes main=about, and
 * once opened directly with main=main. In both cases a click on the text must only finish the
 * screen. The MAC error dialog is checked for its keep-screen-on flag and its OK button. The
 * database demo screen's buttons are pressed in order because each step reads what the step before
 * left in the table.
 */
package com.calrorel.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.calrorel.ble.test.DbTestActivity;
import com.calrorel.ble.test.TestUser;
import com.calrorel.ble.ui.AboutDeviceActivity;
import com.calrorel.ble.ui.ErrorMacDialog;
import com.calrorel.ble.ui.PrivacyPolicyActivity;
import com.calrorel.ble.ui.UserAgreementActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.xutils.x;

public class OtherScreensTest extends AppTestBase {

    @Test
    @Config(qualifiers = "zh")
    public void privacyAndAgreementReturnToTheScreenThatOpenedThem() {
        Intent intent = new Intent(app, AboutDeviceActivity.class);
        intent.putExtra("address", MAC);
        AboutDeviceActivity about = open(AboutDeviceActivity.class, intent);
        // The three arrays run in parallel: index 0 is the privacy row, its screen and the layout
        // whose click closes it, and index 1 is the same for the user agreement.
        int[] rows = {R.id.about_rea_privacy, R.id.about_rea_user};
        Class<?>[] screens = {PrivacyPolicyActivity.class, UserAgreementActivity.class};
        int[] texts = {R.id.privacy_statement_lin, R.id.user_agreement_lin};
        for (int i = 0; i < 2; i++) {
            assertEquals(View.VISIBLE, about.findViewById(rows[i]).getVisibility());
            about.findViewById(rows[i]).performClick();
            // performClick only records the start, so the test takes the recorded intent and opens
            // the screen from it, which keeps the extras the about screen set.
            Intent opened = shadowOf(about).getNextStartedActivity();
            assertEquals("about", opened.getStringExtra("main"));
            Activity text = open(screens[i].asSubclass(Activity.class), opened);
            text.findViewById(texts[i]).performClick();
            assertTrue(text.isFinishing());
            assertNull(shadowOf(text).getNextStartedActivity());
            // The about screen is not reopened, and it still shows the MAC it got as its address
            // extra.
            assertEquals(MAC, ((TextView) about.findViewById(R.id.about_tv_mac_value)).getText().toString());

            Activity fromMain = open(screens[i].asSubclass(Activity.class),
                    new Intent(app, screens[i]).putExtra("main", "main"));
            fromMain.findViewById(texts[i]).performClick();
            assertTrue(fromMain.isFinishing());
        }
    }

    @Test
    public void errorMacDialogKeepsTheScreenOnAndOkEndsTheApp() {
        ErrorMacDialog dialog = open(ErrorMacDialog.class);
        assertTrue((dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        clickUpToExit(dialog.findViewById(R.id.btn_ok_exit));
    }

    @Test
    public void dbTestSavesUploadsUpdatesDeletesAndQueries() throws Exception {
        DbTestActivity screen = open(DbTestActivity.class);
        screen.findViewById(R.id.btn_save).performClick();
        // The upload's answer comes back asynchronously, so the test polls until a toast exists
        // before reading it.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("{\"code\":-2,\"msg\":\"mac not accepted\"}", ShadowToast.getTextOfLatestToast());
        assertEquals("[{\"id\":0,\"mac\":\"12:3c:6b:cf:aa\",\"picktime\":\"2020-09-22 18:18:18\",\"tempera\":36.1}]",
                uploads().toString());
        screen.findViewById(R.id.bt_query).performClick();
        TextView shown = screen.findViewById(R.id.tv_show);
        assertTrue(shown.getText().toString(), shown.getText().toString().contains("testname='刘'"));

        screen.findViewById(R.id.btn_update).performClick();
        // Reads the table through xUtils with the app's DaoConfig, so the update is checked apart
        // from the screen's own query text.
        List<TestUser> users = x.getDb(MyApplication.getApp().getDaoConfig()).findAll(TestUser.class);
        assertEquals("网", users.get(0).getTestname());
        screen.findViewById(R.id.btn_delete).performClick();
        screen.findViewById(R.id.bt_query).performClick();
        assertEquals("[]", shown.getText().toString());
    }
}
