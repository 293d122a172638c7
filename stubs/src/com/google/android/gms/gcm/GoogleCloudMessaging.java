/*
 * Stand-in for Google Play services' GoogleCloudMessaging (com.google.android.gms.gcm), the
 * device's push registration: register hands out a registration id made from the sender id and a
 * fresh random part, and getMessageType reads the type of a received push intent.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class GoogleCloudMessaging {

  public static final String MESSAGE_TYPE_MESSAGE = "gcm";

  public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

  public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

  private GoogleCloudMessaging() {
  }

  public static GoogleCloudMessaging getInstance(Context context) {
    return new GoogleCloudMessaging();
  }

  public String register(String... senderIds) {
    return senderIds[0] + ":" + UUID.randomUUID();
  }

  /** A push intent without a message_type extra is a normal message. */
  public String getMessageType(Intent intent) {
    String type = intent.getStringExtra("message_type");
    return type == null ? MESSAGE_TYPE_MESSAGE : type;
  }
}
