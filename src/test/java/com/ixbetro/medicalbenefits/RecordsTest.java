/*
 * Tests medicine requests, MD approvals, charges and date fields through the app's screens.
 * Numbering, name tidying, search, duplication and deletion of requests are checked, as are
 * medicine suggestions drawn from every account. Approvals and charges build on records seeded
 * over HTTP, followed by Refresh so the app reloads them. Each test starts from a fresh portal and
 * signs in the administrator first.
 */
package com.ixbetro.medicalbenefits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest extends AppHarness {
  @Test public void requestsAreSavedSearchedDuplicatedEditedAndDeleted() throws Exception {
    signIn("ann@example.com", "Ann Admin");
    nav("Requests");
    click("New request");
    // Request numbers run in sequence per new form: the first ends "-001", the next "-002" and the
    // duplicate "-003".
    assertTrue(fields("Request number").get(0).getText().toString().endsWith("-001"));
    EditText first = fields("Generic or brand name").get(0);
    first.setText("paracetamol  500mg");
    // Pressing Enter tidies the name: "paracetamol  500mg" loses its double space and gains a
    // capital, becoming "Paracetamol 500mg".
    first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    assertEquals("Paracetamol 500mg", first.getText().toString());
    fields("Generic or brand name").get(1).setText("ibuprofen");
    click("Save");
    nav("Requests");
    // A card lists its medicines in one text view, separated by newlines.
    assertNotNull(find("Paracetamol 500mg\nIbuprofen"));
    click("New request");
    String second = fields("Request number").get(0).getText().toString();
    assertTrue(second.endsWith("-002"));
    type("Generic or brand name", "cetirizine");
    click("Save");
    nav("Requests");
    // Search ignores case. "IBUPROFEN" keeps the first request and hides the second, whose only
    // medicine is cetirizine.
    type("Search request number, medicine, stage, or school year", "IBUPROFEN");
    assertNull(find(second));
    assertNotNull(find("Paracetamol 500mg\nIbuprofen"));
    type("Search request number, medicine, stage, or school year", "aspirin");
    assertNotNull(find("No matching records."));
    // Clearing the search brings every card back before the next steps.
    type("Search request number, medicine, stage, or school year", "");
    // Duplicating the second request opens a form with a new number, "-003", and Save stores it as
    // a third request.
    clickIn(second, "Duplicate");
    assertTrue(fields("Request number").get(0).getText().toString().endsWith("-003"));
    click("Save");
    nav("Requests");
    // Only the second request turns into Loratadine. The duplicate keeps Cetirizine, which is why
    // Cetirizine is still found at the end.
    clickIn(second, "Edit");
    type("Generic or brand name", "loratadine");
    click("Save");
    nav("Requests");
    assertNotNull(find("Loratadine"));
    clickIn("Paracetamol 500mg\nIbuprofen", "Delete");
    // The dialog's Delete confirms the card's Delete.
    click("Delete");
    nav("Requests");
    assertNull(find("Paracetamol 500mg\nIbuprofen"));
    assertNotNull(find("Cetirizine"));
  }

  @Test public void suggestionsOfferSavedMedicinesOfEveryOwner() throws Exception {
    String ann = admin(), bob = token("bob@example.com", "Bob");
    // The second account is activated first so that the portal accepts its saves.
    api(ann, "action", "setUserStatus", "email", "bob@example.com", "status", "Active");
    // org.json accepts this loose form with single quotes and unquoted keys.
    seed(bob, "medicineRequests", "B1", "{requestNo:'2026-001',items:[{'':'b1',medicine:'Cefuroxime'}]}");
    seed(ann, "medicineRequests", "A1", "{requestNo:'2026-001',items:[{'':'a1',medicine:'Cefalexin'}]}");
    click("Refresh");
    click("New medicine request");
    AutoCompleteTextView field = (AutoCompleteTextView) fields("Generic or brand name").get(0);
    field.setText("ce");
    // The suggestion list fills in only after posted work runs, so the test polls instead of
    // reading at once. The seeding order is reversed, yet the list comes back sorted.
    waitUntil(() -> field.getAdapter().getCount() == 2);
    assertEquals("Cefalexin", field.getAdapter().getItem(0));
    assertEquals("Cefuroxime", field.getAdapter().getItem(1));
  }

  /** Saves a request returned by the MD, with three medicines, and reloads the app. */
  private void returnedRequest(String token) throws Exception {
    // The "Returned by MD" stage is what makes a request eligible for approval, as the first check
    // of the next test shows.
    seed(token, "medicineRequests", "R1", "{requestNo:'2026-001',schoolYear:'2026–2027',stage:'Returned by MD',items:["
        + "{'':'i1',medicine:'Paracetamol'},{'':'i2',medicine:'Ibuprofen'},{'':'i3',medicine:'Cetirizine'}]}");
    click("Refresh");
  }

  @Test public void approvalNeedsReturnedRequestAndKeepsDecisions() throws Exception {
    String token = admin();
    nav("Approvals");
    click("Record approval");
    // With no returned request, Record approval shows this notice instead of a form.
    assertNotNull(find("Mark a medicine request as Returned by MD before recording an approval."));
    click("OK");
    returnedRequest(token);
    nav("Approvals");
    click("Record approval");
    type("Approval reference", "MDA-1");
    type("Approving MD", "Dr. Cruz");
    click("Continue");
    // Spinners come in screen order. The second and third medicines are changed, while the first
    // keeps its default decision, which shows as Approved later on.
    List<Spinner> decisions = all(dialogs().get(0).getWindow().getDecorView(), Spinner.class);
    pick(decisions.get(1), "Adjusted");
    pick(decisions.get(2), "Not approved");
    // Only two quantity fields are filled, belonging to the first two medicines; the third is not
    // approved.
    List<EditText> quantities = fields("Approved quantity"), units = fields("Unit");
    quantities.get(0).setText("30");
    units.get(0).setText("tablet(s)");
    // 2.5 is later shown with two decimals, as "2.50 bottle(s)".
    quantities.get(1).setText("2.5");
    units.get(1).setText("bottle(s)");
    click("Save approval");
    nav("Approvals");
    clickIn("MDA-1", "Edit");
    // Opening and re-saving without changes checks that the stored decisions survive an edit.
    click("Continue");
    click("Save approval");
    nav("Approvals");
    // The card joins the request label and today's date with no separator.
    assertNotNull(find("Request 2026-001" + today()));
    assertNotNull(find("ParacetamolApproved (30 tablet(s))"));
    assertNotNull(find("IbuprofenAdjusted (2.50 bottle(s))"));
    assertNotNull(find("CetirizineNot approved"));
  }

  /** Saves an MD approval of the returned request: 30 tablets of its first medicine and 10 of its second, with no unit. */
  private void approvedRequest(String token) throws Exception {
    // Approves 30 tablet(s) of the first medicine and 10 of the second, with no unit. Only the
    // first medicine is billed below.
    seed(token, "medicineApprovals", "A1", "{approvalNo:'MDA-1',requestKey:'R1',schoolYear:'2026–2027',items:["
        + "{requestItemId:'i1',decision:'Approved',approvedQty:30,unit:'tablet(s)'},{requestItemId:'i2',decision:'Approved',approvedQty:10}]}");
    returnedRequest(token);
  }

  /**
   * On its default benefit type, shown as Medicine in the listing, a charge needs two Continue
   * steps before invoice lines appear. The eyeglasses charge saves on one.
   */
  private void openInvoice() {
    nav("Charges");
    click("Add charge");
    type("Transaction number", "MED-1");
    click("Continue");
    click("Continue");
  }

  @Test public void chargesAreBilledAgainstTheApproval() throws Exception {
    approvedRequest(admin());
    nav("Charges");
    click("Add charge");
    select("Benefit type", "Eyeglasses");
    type("Transaction number", "EYE-1");
    // An eyeglasses charge takes a single amount and is saved by its first Continue.
    type("Amount (eyeglasses or HMO)", "3500");
    click("Continue");
    nav("Charges");
    shows("EYE-1\nEyeglasses\n" + today() + "\n" + money(3500));
    openInvoice();
    List<EditText> quantities = fields("Receipt quantity"), prices = fields("Unit price (₱)");
    quantities.get(0).setText("40");
    prices.get(0).setText("2");
    // 40 billed against the 30 approved leaves "Over by: 10".
    shows("Over by: 10");
    nav("Unit: tablet(s)");
    // Once the unit is box, the line asks how many tablets count toward the approval: 20 of the 30
    // leaves "Remaining: 10".
    chooseItem("box");
    type("Medicine count (tablet(s))", "20");
    shows("Remaining: 10");
    quantities.get(1).setText("5");
    prices.get(1).setText("3");
    click("Save invoice");
    // The second line has a quantity and a price but no unit or count toward approval, so saving
    // is refused.
    assertNotNull(find("Enter a valid quantity, unit, price, and total toward approval."));
    click("OK");
    // With its quantity cleared, the second line is no longer checked and the save goes through.
    quantities.get(1).setText("");
    click("Save invoice");
    nav("Charges");
    // The total is 40 × 2 = 80, and the single remaining line lists billed and counted amounts.
    shows("MED-1\nMedicine\n" + today() + "\n" + money(80) + "\nParacetamol\n40 box billed @ " + money(2) + "20 box toward approval");
  }

  @Test public void invoiceUnitsAreAddedOnce() throws Exception {
    approvedRequest(admin());
    openInvoice();
    nav("Unit: tablet(s)");
    click("Manage units");
    chooseItem("Add a unit");
    click("Save");
    // An empty unit name is refused on the field itself.
    assertEquals("Enter a unit name.", fields("Unit name").get(0).getError().toString());
    type("Unit name", "BOX");
    click("Save");
    // "BOX" is refused as a duplicate of the existing "box", so the comparison ignores case.
    assertEquals("This unit already exists.", fields("Unit name").get(0).getError().toString());
    type("Unit name", "vial");
    click("Save");
    // After saving, the new unit is the selected one and appears in the unit list.
    nav("Unit: vial");
    assertTrue(Arrays.asList(shadowOf((AlertDialog) dialogs().get(0)).getItems()).contains("vial"));
  }

  @Test public void dateFieldsArePickedAndCleared() throws Exception {
    admin();
    click("New medicine request");
    EditText date = fields("Request date (YYYY-MM-DD)").get(0);
    tap(date);
    DatePickerDialog picker = (DatePickerDialog) dialogs().get(0);
    // DatePicker months count from zero, so month 0 is written into the field as 01.
    picker.updateDate(2027, 0, 5);
    tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    assertEquals("2027-01-05", date.getText().toString());
    tap(date);
    // The neutral button empties the field instead of picking a date.
    tap(((DatePickerDialog) dialogs().get(0)).getButton(DialogInterface.BUTTON_NEUTRAL));
    assertEquals("", date.getText().toString());
  }
}
