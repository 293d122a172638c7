/*
 * Tests the push checkbox on the settings screen. openSettings signs in, waits until Home has
 * saved a push registration id, and then opens the settings. The tests compare the corepush
 * preference flag, the id GcmRegister reports and the device list StubServer keeps, before and
 * after a tap.
 */
package jp.alvenor.bijinpass.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.galrevia.gcm.GcmRegister;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import backend.StubServer;
import jp.alvenor.bijinpass.AppTestCase;
import jp.alvenor.bijinpass.R;

public class SettingsPushTest extends AppTestCase {

  private TopActivity top;

  private static SharedPreferences corepush() {
    // The corepush_check_flg key in these preferences holds the switch state as "1" or "0".
    return app().getSharedPreferences("corepush", Context.MODE_PRIVATE);
  }

  private static String saved() {
    return new GcmRegister(app()).getRegistrationId();
  }

  private static JsonObject devices() {
    return StubServer.snapshot().getAsJsonObject("push").getAsJsonObject("YOUR_APP_ID")
        .getAsJsonObject("devices");
  }

  /** Signs in, waits for Home's push registration, then opens Settings from the side menu. */
  private View openSettings() throws Exception {
    signIn(REPORTER, REPORTER_PASSWORD);
    top = Robolectric.buildActivity(TopActivity.class).setup().get();
    // The settings are opened only after a registration id exists, so the off test has a device to
    // remove.
    waitFor(() -> top.findViewById(R.id.menu_setting_icon) != null && saved() != null);
    nextClick();
    top.findViewById(R.id.menu_setting_icon).performClick();
    waitFor(() -> top.findViewById(R.id.setting_corepush) != null);
    // nextClick is called again so the test's own tap on the push button also gets past the click
    // guard.
    nextClick();
    return top.findViewById(R.id.setting_corepush);
  }

  private static int shown(View button) {
    return shadowOf(button.getBackground()).getCreatedFromResId();
  }

  @Test
  public void aTapWhenOnTurnsPushOff() throws Exception {
    View button = openSettings();
    assertEquals(R.drawable.check_on, shown(button));
    String id = saved();
    button.performClick();
    waitFor(() -> shown(button) == R.drawable.check_off);
    // Turning push off writes "0" and removes the saved id from the server's devices.
    assertEquals("0", corepush().getString("corepush_check_flg", null));
    assertFalse(devices().has(id));
  }

  @Test
  public void aTapWhenOffRegistersAgainAndTurnsPushOn() throws Exception {
    // Presetting the flag to "0" makes the button open in the off state.
    corepush().edit().putString("corepush_check_flg", "0").commit();
    View button = openSettings();
    assertEquals(R.drawable.check_off, shown(button));
    String before = saved();
    button.performClick();
    // The flag and the image flip at once; only the new registration arrives later, which the test
    // sees by waiting for a different saved id.
    assertEquals("1", corepush().getString("corepush_check_flg", null));
    assertEquals(R.drawable.check_on, shown(button));
    waitFor(() -> saved() != null && !saved().equals(before));
    // The earlier registration stays listed next to the new one, so the server ends with two
    // devices.
    assertEquals(2, devices().size());
  }
}
