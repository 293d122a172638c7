/*
 * Tests GcmRegister's device registration against the stub server. One test checks that opening
 * TopActivity signed in registers the device under the profile's hash. Another checks that a
 * second regist call reuses the saved id until the app's versionCode changes, and then registers
 * anew. A failed call must leave no saved id, no local file and no device on the server. The
 * registration is read back through a fresh GcmRegister, and the server side through the stub's
 * devices map.
 */
package com.galrevia.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.galrevia.ApiClient;
import com.galrevia.GalreViaConfig;
import com.galrevia.util.LocalFileUtil;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import backend.StubServer;
import jp.alvenor.bijinpass.AppTestCase;
import jp.alvenor.bijinpass.view.TopActivity;

public class GcmRegisterTest extends AppTestCase {

  /**
   * This is the local file the registration is saved in; the tests read its
   * applicationVersionCode.
   */
  private static final String FILE = "GcmManager_gcmRegist";

  private static JsonObject devices() {
    return StubServer.snapshot().getAsJsonObject("push").getAsJsonObject("YOUR_APP_ID")
        .getAsJsonObject("devices");
  }

  private static String saved() {
    // A fresh instance each time, so the result reflects what was persisted, not a value held in
    // memory.
    return new GcmRegister(app()).getRegistrationId();
  }

  @Test
  public void homeWithTheProfileRegistersTheDevice() throws Exception {
    signIn(REPORTER, REPORTER_PASSWORD);
    TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
    // Registration runs in the background after TopActivity starts, so the test waits until an id
    // has been saved.
    waitFor(() -> saved() != null);
    String hash = top.getProfile().hash;
    assertEquals(hash, GalreViaConfig.getUserId());
    assertTrue(saved().startsWith("YOUR_SENDER_ID:"));
    // On the server, devices maps each registration id to the user hash it was registered for.
    assertEquals(hash, devices().get(saved()).getAsString());
    assertEquals(1, new JSONObject(LocalFileUtil.readString(app(), FILE))
        .getInt("applicationVersionCode"));
  }

  @Test
  public void registersAgainOnlyWhenTheVersionCodeChanges() throws Exception {
    GalreViaConfig.setUserId("user-1");
    new GcmRegister(app()).regist();
    waitFor(() -> saved() != null);
    String first = saved();

    new GcmRegister(app()).regist();
    // Nothing observable is expected to change here, so settle just gives any stray request time
    // to land before the devices are counted.
    settle();
    assertEquals(1, devices().size());
    assertEquals(first, saved());

    // Raising versionCode to 2 makes the saved registration stale: saved() now returns null, even
    // though the file still holds version 1.
    shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
        .versionCode = 2;
    assertNull(saved());
    new GcmRegister(app()).regist();
    waitFor(() -> saved() != null);
    // The new registration gets a different id, and the server keeps both, which gives two
    // devices.
    assertFalse(first.equals(saved()));
    assertEquals(2, devices().size());
    assertEquals(2, new JSONObject(LocalFileUtil.readString(app(), FILE))
        .getInt("applicationVersionCode"));
  }

  @Test
  public void aFailedCallSavesNothing() throws Exception {
    // Debug is turned on for the log line this test waits on, and both settings are put back in
    // finally.
    GalreViaConfig.setDebug(true);
    try {
      ApiClient.setBaseUrl(StubServer.BASE + "/nowhere");
      new GcmRegister(app()).regist();
      // A failure leaves nothing else to observe, so the test waits on GcmRegister's log message.
      waitFor(() -> ShadowLog.getLogsForTag("GcmRegister").stream()
          .anyMatch(l -> l.msg.startsWith("デバイストークンの登録失敗")));
      assertNull(saved());
      assertFalse(LocalFileUtil.exists(app(), FILE));
      assertEquals(0, devices().size());
    } finally {
      GalreViaConfig.setDebug(false);
      ApiClient.setBaseUrl(StubServer.BASE);
    }
  }
}
