package com.ixbetro.medicalbenefits;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the portal session token in the app's own private preferences, so that it outlives the activity. */
final class SecureStore {
  private static final String TOKEN = "token";
  private final SharedPreferences preferences;

  SecureStore(Context context) { preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE); }

  String getToken() { return preferences.getString(TOKEN, null); }

  void putToken(String token) { preferences.edit().putString(TOKEN, token).apply(); }

  void clear() { preferences.edit().remove(TOKEN).apply(); }
}
