/*
 * Tests connecting the app and the life of its session. The connection link resolves to
 * MainActivity, typed codes are checked, and the token kept by SecureStore lasts across launches
 * until logout. It also covers an unreachable portal, rejected tokens, pending and disabled
 * accounts, and portal refusals during a save. Some outcomes are confirmed by calling the portal
 * directly with the stored token.
 */
package com.ixbetro.medicalbenefits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AppHarness {
  @Test public void withoutSessionShowsLoginAndTheLinkResolvesToTheApp() {
    launch(null);
    assertNotNull(find("Connection code"));
    assertNotNull(find("Connect app"));
    // Resolution relies on the app's declared link handling, so the connection link opens
    // MainActivity.
    ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(
        new Intent(Intent.ACTION_VIEW, Uri.parse("medicalbenefits://connect?code=ABCD1234")), 0);
    assertEquals(MainActivity.class.getName(), info.activityInfo.name);
  }

  @Test public void codeConnectsAndSessionLastsUntilLogout() throws Exception {
    launch(null);
    // A code shorter than eight characters is refused on the device with a toast, before any
    // request is made.
    type("Connection code", "ABC");
    click("Connect app");
    assertEquals("Enter the eight-character connection code.", ShadowToast.getTextOfLatestToast());
    // The lowercase form of a valid code still connects.
    type("Connection code", code("ann@example.com", "Ann Admin").toLowerCase());
    click("Connect app");
    assertNotNull(find("Overview"));
    String token = new SecureStore(activity).getToken();
    // The stored token lets a relaunch skip the login screen.
    launch(null);
    assertNotNull(find("New medicine request"));
    nav("More");
    click("Log out");
    assertNotNull(find("Connect app"));
    launch(null);
    assertNotNull(find("Connect app"));
    // After logout, the old token is refused by the portal itself, not merely forgotten by the
    // app.
    assertEquals("HTTP 401", http("GET", "/api/native/app?owner=", token, null, null));
  }

  @Test public void unreachablePortalOffersRetry() throws Exception {
    signIn("ann@example.com", "Ann Admin");
    // Nothing listens on port 9 locally, so the launch fails to connect. Because the address is
    // read per request, restoring it lets Try again succeed.
    System.setProperty("medicalbenefits.portal", "http://127.0.0.1:9/medical");
    launch(null);
    assertNotNull(find("Connection problem"));
    System.setProperty("medicalbenefits.portal", base);
    click("Try again");
    assertNotNull(find("Overview"));
  }

  @Test public void rejectedTokenEndsTheSession() {
    // A token the portal does not know is stored before launch. The portal rejects it, and the app
    // clears it and shows the login screen.
    new SecureStore(RuntimeEnvironment.getApplication()).putToken("expired");
    launch(null);
    assertNotNull(find("Your session expired. Connect the app again."));
    assertNotNull(find("Connect app"));
    assertNull(new SecureStore(activity).getToken());
  }

  @Test public void newAccountWaitsForApproval() throws Exception {
    admin();
    // Two app instances share the test. The harness acts on whichever one is assigned to activity.
    Activity adminApp = activity, bobApp = signIn("bob@example.com", "Bob");
    assertNotNull(find("Account Pending Approval"));
    click("Complete access request");
    type("Full name", "Bob Builder");
    type("Employee ID", "E-7");
    type("Department", "Science");
    click("Submit");
    // After submitting, the account is still pending but shows the name just entered.
    assertNotNull(find("Account Pending Approval"));
    assertNotNull(find("Bob Builder"));
    activity = adminApp;
    click("Refresh");
    nav("More");
    click("User management");
    clickIn("bob@example.com", "Approve");
    activity = bobApp;
    click("Check approval status");
    assertNotNull(find("Overview"));
  }

  @Test public void portalRefusalsAreShown() throws Exception {
    String admin = admin(), code = code("bob@example.com", "Bob");
    api(admin, "action", "setUserStatus", "email", "bob@example.com", "status", "Active");
    launch(code);
    click("New medicine request");
    // Deactivation happens after the form opens, so the portal refuses the save. The form stays
    // open after OK.
    api(admin, "action", "setUserStatus", "email", "bob@example.com", "status", "Deactivated");
    click("Save");
    assertNotNull(find("Your account is not active."));
    click("OK");
    assertEquals(1, fields("Generic or brand name").size());
    // The session is ended on the portal behind the app's back, so the next save reports an
    // expired session.
    http("POST", "/api/native/logout", new SecureStore(activity).getToken(), "{}", null);
    click("Save");
    assertNotNull(find("Your session expired. Connect the app again."));
    assertNotNull(find("Connect app"));
    type("Connection code", code);
    click("Connect app");
    // This code was already exchanged by the launch above, so it cannot connect twice.
    assertNotNull(find("This connection code is not valid or was already used."));
    signIn("bob@example.com", "Bob");
    // A fresh sign-in by the deactivated account lands on the disabled screen.
    assertNotNull(find("Account Disabled"));
  }

  @Test public void signInButtonOpensPortalAndLinkConnectsOpenApp() throws Exception {
    launch(null);
    // The sign-in button opens the portal's connect page in a browser rather than connecting
    // directly.
    click("Continue with ChatGPT");
    Intent browse = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browse.getAction());
    assertTrue(browse.getData().toString().endsWith("/medical/native-connect"));
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("medicalbenefits://connect?code=" + code("ann@example.com", "Ann")));
    // The link is delivered to the already running activity, as a returning browser would deliver
    // it.
    controller.newIntent(link);
    settle();
    assertNotNull(find("Overview"));
  }
}
