package com.galrevia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UuidUtilTest {

  @Test
  public void installationIdIsWrittenOnceAndStaysTheSame() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    String id = UuidUtil.getId(context);
    assertNotNull(id);
    assertEquals(id, UuidUtil.getId(context));
    assertEquals(id, LocalFileUtil.readString(context, "UUID"));
  }
}
