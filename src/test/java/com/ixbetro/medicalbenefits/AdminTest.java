/*
 * Tests the administrator's user-management and audit-log screens end to end. Accounts are made
 * with the harness's sign-in helpers, the app is driven through visible labels, and results are
 * checked by querying the portal's HTTP API directly with the administrator's token. Each test
 * gets a fresh portal process, so the account signed in first by admin() is the administrator.
 */
package com.ixbetro.medicalbenefits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric runs MainActivity inside the JVM, so the app's real screens can be driven without a
 * device.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminTest extends AppHarness {
  /** Bob's account as the portal reports it to the administrator, or null when it is gone. */
  private JSONObject bob(String admin) throws Exception {
    // With an administrator token and an empty owner, the reply carries a "users" array that lists
    // every account.
    JSONArray users = new JSONObject(http("GET", "/api/native/app?owner=", admin, null, null)).getJSONArray("users");
    // Matches on email and returns null once the account has been deleted.
    for (int i = 0; i < users.length(); i++) if ("bob@example.com".equals(users.getJSONObject(i).getString("email"))) return users.getJSONObject(i);
    return null;
  }

  private void manage(String button) {
    // Refresh comes first so the list reflects changes made since the last load. The steps then go
    // More, User management, and finally the requested button on that account's card.
    click("Refresh");
    nav("More");
    click("User management");
    clickIn("bob@example.com", button);
  }

  @Test public void administratorManagesAccounts() throws Exception {
    // The third account only gets a connection code here. It is not connected until launch at the
    // end of the test.
    String admin = admin(), carol = code("carol@example.com", "Carol");
    // A freshly exchanged account starts unapproved, which is why Approve is the first button
    // offered.
    token("bob@example.com", "Bob");
    manage("Approve");
    assertEquals("Active", bob(admin).getString("status"));
    manage("Deactivate");
    assertEquals("Deactivated", bob(admin).getString("status"));
    manage("Reactivate");
    assertEquals("Active", bob(admin).getString("status"));
    manage("Reject");
    assertEquals("Rejected", bob(admin).getString("status"));
    manage("Edit");
    type("Department", "Pharmacy");
    // Choosing the Requests permission must be stored as the "medicineRequests" entity key, as the
    // assertion below expects.
    select("Role", "Request Processor");
    select("Status", "Active");
    click("Requests");
    click("Save");
    JSONObject edited = bob(admin);
    // Four fields are joined with "|" so that a single assertion reports them all together.
    assertEquals("Pharmacy|Request Processor|Active|[\"medicineRequests\"]", edited.getString("department") + "|"
        + edited.getString("role") + "|" + edited.getString("status") + "|" + edited.getJSONArray("permissions"));
    manage("Delete");
    // The second Delete confirms the dialog that the card's Delete opens.
    click("Delete");
    assertNull(bob(admin));
    // The third account is activated through the API rather than the screens, since only the
    // resulting menu is under test.
    api(admin, "action", "setUserStatus", "email", "carol@example.com", "status", "Active");
    launch(carol);
    nav("More");
    assertNotNull(find("Employee profile"));
    // A non-administrator sees the profile entry but neither administrative entry.
    assertNull(find("User management"));
    assertNull(find("Audit log"));
  }

  @Test public void auditLogListsChangesAndWhoMadeThem() throws Exception {
    String admin = admin(), bob = token("bob@example.com", "Bob");
    api(bob, "action", "requestAccess", "displayName", "Bob Builder", "employeeId", "E-7", "department", "Science", "unit", "");
    api(admin, "action", "setUserStatus", "email", "bob@example.com", "status", "Active");
    seed(bob, "medicineRequests", "R1", "{requestNo:'2026-001'}");
    click("Refresh");
    nav("More");
    click("Audit log");
    // Each audit entry reads as action, actor and then the entity name joined to its key. These
    // three checks cover a record save, a status change and an access request.
    shows("upsert\nbob@example.com\nmedicineRequestsR1\n");
    shows("set user status\nann@example.com\nusersbob@example.com\n");
    shows("request access\nbob@example.com\nusersbob@example.com\n");
  }

  @Test public void administratorKeepsRecordsForAnotherUser() throws Exception {
    String admin = admin(), bob = token("bob@example.com", "Bob");
    // A display name is needed so that the "Records for" spinner can offer the account by name.
    api(admin, "action", "setUser", "email", "bob@example.com", "displayName", "Bob Builder", "employeeId", "", "department", "",
        "unit", "", "role", "Employee/User", "status", "Active", "permissions", new JSONArray());
    seed(bob, "medicineRequests", "B1", "{requestNo:'2026-050',items:[{'':'b1',medicine:'Zinc'}]}");
    click("Refresh");
    // From here on, the screens show and save the chosen account's records, not the
    // administrator's.
    select("Records for", "Bob Builder");
    nav("Requests");
    assertNotNull(find("2026-050"));
    click("New request");
    type("Generic or brand name", "folic acid");
    // The lowercase entry "folic acid" is stored title-cased as "Folic Acid".
    click("Save");
    // Reading with the second account's own token proves that the new request was filed under that
    // account: the seeded request first, the new one second.
    JSONArray saved = new JSONObject(http("GET", "/api/native/app?owner=", bob, null, null)).getJSONObject("records").getJSONArray("medicineRequests");
    assertEquals(2, saved.length());
    assertEquals("Folic Acid", saved.getJSONObject(1).getJSONArray("items").getJSONObject(0).getString("medicine"));
  }
}
