/*
 * Stand-in for the Facebook SDK 3 GraphUser (com.facebook.model): the user a "me" request
 * answers with.
 */
package com.facebook.model;

public interface GraphUser {

  String getId();

  String getLink();
}
