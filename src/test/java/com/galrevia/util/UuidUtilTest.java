/*
 * Checks UuidUtil's installation id. getId returns a non-null id, the same one on repeated calls,
 * and equal to the content of a local file named UUID. create writes that file when it is missing
 * and leaves an existing one unchanged.
 */
package com.galrevia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UuidUtilTest {

  private final Context context = RuntimeEnvironment.getApplication();

  /** Each test is a new install: its files are new, so the id cached by an earlier one goes. */
  @Before
  public void newInstall() {
    // Cleared by reflection under the name id, so renaming that static field breaks this setup.
    ReflectionHelpers.setStaticField(UuidUtil.class, "id", null);
  }

  @Test
  public void installationIdIsWrittenOnceAndStaysTheSame() throws Exception {
    String id = UuidUtil.getId(context);
    assertNotNull(id);
    assertEquals(id, UuidUtil.getId(context));
    // The repeated call could come from the cache; reading the file proves the id was also written
    // to disk.
    assertEquals(id, LocalFileUtil.readString(context, "UUID"));
  }

  @Test
  public void createWritesTheIdOnANewInstallAndKeepsAnExistingOne() throws Exception {
    UuidUtil.create(context);
    assertTrue(UuidUtil.exists(context));
    String id = LocalFileUtil.readString(context, "UUID");
    assertEquals(id, UuidUtil.getId(context));
    // A second create must not overwrite the existing file, so the id stays the same.
    UuidUtil.create(context);
    assertEquals(id, LocalFileUtil.readString(context, "UUID"));
    assertEquals(id, UuidUtil.getId(context));
  }
}
