package com.ixbetro.medicalbenefits;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Runs the portal stand-in for each test and drives MainActivity's screens as a user does. */
public abstract class AppHarness {
  Process portal;
  String base;
  Activity activity;
  ActivityController<MainActivity> controller;

  @Before public void startPortal() throws Exception {
    int port;
    try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
    portal = new ProcessBuilder("python3", "stubs/portal.py", String.valueOf(port)).redirectErrorStream(true)
        .redirectOutput(new File("target/portal.log")).start();
    base = "http://127.0.0.1:" + port + "/medical";
    System.setProperty("medicalbenefits.portal", base);
    for (long end = System.nanoTime() + 10_000_000_000L; ; Thread.sleep(50)) {
      try (Socket ignored = new Socket("127.0.0.1", port)) { break; }
      catch (Exception notYet) { if (System.nanoTime() > end) throw notYet; }
    }
  }

  @After public void stopPortal() { portal.destroy(); }

  /** Signs in on the stand-in's sign-in page and returns the one-time code it shows. */
  String code(String email, String name) throws Exception {
    String page = http("POST", "/native-connect", null, "email=" + email + "&name=" + name.replace(' ', '+'), "application/x-www-form-urlencoded");
    Matcher matcher = Pattern.compile("connect\\?code=([A-Z0-9]{8})").matcher(page);
    if (!matcher.find()) fail(page);
    return matcher.group(1);
  }

  /** Saves a record for the token's own account, as another client of the portal would; JSON may be written loosely. */
  void seed(String token, String entity, String key, String data) throws Exception {
    api(token, "action", "upsert", "entity", entity, "key", key, "scopeEmail", "", "data", new JSONObject(data));
  }

  String token(String email, String name) throws Exception {
    return new JSONObject(http("POST", "/api/native/exchange", null, "{\"code\":\"" + code(email, name) + "\"}", null)).getString("token");
  }

  /** Sets up data as another client of the portal would. */
  void api(String token, Object... pairs) throws Exception {
    JSONObject body = new JSONObject();
    for (int i = 0; i < pairs.length; i += 2) body.put((String) pairs[i], pairs[i + 1]);
    String answer = http("POST", "/api/native/app", token, body.toString(), null);
    assertFalse(answer, answer.startsWith("HTTP"));
  }

  String http(String method, String path, String token, String body, String type) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
    connection.setRequestMethod(method);
    if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
    if (body != null) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", type == null ? "application/json" : type);
      connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
    }
    if (connection.getResponseCode() >= 300) return "HTTP " + connection.getResponseCode();
    return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
  }

  /** Starts the app as the launcher does, or through the link that the sign-in page opens, and waits for it to settle. */
  Activity launch(String code) {
    Intent intent = code == null ? new Intent(Intent.ACTION_MAIN)
        : new Intent(Intent.ACTION_VIEW, Uri.parse("medicalbenefits://connect?code=" + code));
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    settle();
    return activity;
  }

  Activity signIn(String email, String name) throws Exception { return launch(code(email, name)); }

  /** Opens the app as the first account, the administrator, and returns its session token. */
  String admin() throws Exception {
    signIn("ann@example.com", "Ann Admin");
    return new SecureStore(activity).getToken();
  }

  void waitUntil(BooleanSupplier done) {
    long end = System.nanoTime() + 15_000_000_000L;
    do {
      if (System.nanoTime() > end) fail("Timed out; the screen shows:\n" + screen());
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      try { Thread.sleep(10); } catch (InterruptedException interrupted) { throw new AssertionError(interrupted); }
    } while (!done.getAsBoolean());
  }

  /** Waits until no screen or dialog shows progress. */
  void settle() {
    waitUntil(() -> {
      for (Dialog dialog : dialogs()) if (dialog instanceof ProgressDialog) return false;
      return all(activity.getWindow().getDecorView(), ProgressBar.class).isEmpty();
    });
  }

  List<Dialog> dialogs() {
    List<Dialog> showing = new ArrayList<>();
    for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) showing.add(0, dialog);
    return showing;
  }

  /** The windows a user sees, topmost first. */
  List<View> roots() {
    List<View> roots = new ArrayList<>();
    for (Dialog dialog : dialogs()) roots.add(dialog.getWindow().getDecorView());
    roots.add(activity.getWindow().getDecorView());
    return roots;
  }

  <T extends View> List<T> all(View root, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(root) && root.isShown()) found.add(type.cast(root));
    if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type));
    return found;
  }

  /** The visible view that shows this text, or the field with this hint, in the topmost window that has one. */
  TextView find(String text) {
    for (View root : roots()) for (TextView view : all(root, TextView.class)) {
      CharSequence hint = view instanceof EditText ? view.getHint() : null;
      if (text.equals(view.getText().toString()) || hint != null && text.equals(hint.toString())) return view;
    }
    return null;
  }

  void click(String text) {
    TextView view = find(text);
    assertNotNull("No " + text + " on:\n" + screen(), view);
    tap(view);
  }

  /** Clicks the view, or the nearest clickable view that holds it, and waits for the app to settle. */
  void tap(View view) {
    while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
    view.performClick();
    settle();
  }

  /** Clicks the bottom navigation item or the control with this description. */
  void nav(String description) {
    for (View root : roots()) for (View view : all(root, View.class)) if (description.contentEquals(String.valueOf(view.getContentDescription()))) { tap(view); return; }
    fail("Nothing described " + description + " on:\n" + screen());
  }

  /** Clicks the button of the card that shows this text. */
  void clickIn(String cardText, String button) {
    for (View card = find(cardText); card != null; card = (View) card.getParent()) for (TextView view : all(card, TextView.class)) if (button.equals(view.getText().toString())) { tap(view); return; }
    fail("No " + button + " beside " + cardText);
  }

  /** Picks an item of the topmost list dialog. */
  void chooseItem(String item) {
    AlertDialog dialog = (AlertDialog) dialogs().get(0);
    List<CharSequence> items = Arrays.asList(shadowOf(dialog).getItems());
    shadowOf(dialog).clickOnItem(items.indexOf(item));
    settle();
  }

  List<EditText> fields(String hint) {
    List<EditText> found = new ArrayList<>();
    for (View root : roots()) for (EditText field : all(root, EditText.class)) if (field.getHint() != null && hint.equals(field.getHint().toString())) found.add(field);
    return found;
  }

  void type(String hint, String value) {
    assertFalse("No field " + hint + " on:\n" + screen(), fields(hint).isEmpty());
    fields(hint).get(0).setText(value);
  }

  /** Picks a value in the spinner that stands beside or under this label. */
  void select(String label, String value) { pick(all((View) find(label).getParent(), Spinner.class).get(0), value); }

  void pick(Spinner spinner, String value) {
    for (int i = 0; i < spinner.getCount(); i++) if (spinner.getItemAtPosition(i).toString().startsWith(value)) { spinner.setSelection(i); settle(); return; }
    fail(value + " is not offered");
  }

  String today() { return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date()); }

  /** An amount as the app's screens show it. */
  String money(double amount) { return java.text.NumberFormat.getCurrencyInstance(new java.util.Locale("", "")).format(amount); }

  void shows(String text) { assertTrue("No " + text + " on:\n" + screen(), screen().contains(text)); }

  /** Every text on the screen, topmost window first. */
  String screen() {
    StringBuilder out = new StringBuilder();
    for (View root : roots()) for (TextView view : all(root, TextView.class)) if (view.getText().length() > 0) out.append(view.getText()).append('\n');
    return out.toString();
  }
}
