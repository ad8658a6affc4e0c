/*
 * Robolectric tests that drive the medical-benefits app through AppHarness helpers and check the
 * home summary and every exported report against one school year of seeded records. records()
 * seeds a request, its MD approval and three charges, then refreshes, and both tests use it.
 * export() saves a report through the file picker and returns the suggested file name and the
 * file's text, and holds() checks that text. The second test also seeds 2019–2020 records, which
 * holds() requires every report to leave out.
 */
package com.ixbetro.medicalbenefits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SummaryTest extends AppHarness {
  /** A request, its MD approval (one medicine approved, one not) and a charge of each type, in this school year. */
  private void records(String token, String year) throws Exception {
    String inYear = "schoolYear:'" + year + "',";
    // The items' '' values i1 and i2 are the ids that the approval's requestItemId fields point
    // to.
    seed(token, "medicineRequests", "R1", "{" + inYear + "requestNo:'2026-001',items:[{'':'i1',medicine:'Paracetamol'},{'':'i2',medicine:'Ibuprofen'}]}");
    seed(token, "medicineApprovals", "A1", "{" + inYear + "approvalNo:'MDA-1',requestKey:'R1',approvingMd:'Dr. Cruz',items:["
        + "{requestItemId:'i1',decision:'Approved',approvedQty:30,unit:'tablet(s)'},{requestItemId:'i2',decision:'Not approved'}]}");
    seed(token, "medicinePurchases", "P1", "{" + inYear + "benefitType:'Medicine',items:[{quantity:2,unitPrice:100}]}");
    // This eyeglasses charge has no quantity, yet the totals expected below count it as 3000.
    seed(token, "medicinePurchases", "P2", "{" + inYear + "benefitType:'Eyeglasses',items:[{unitPrice:3000}]}");
    seed(token, "medicinePurchases", "P3", "{" + inYear + "benefitType:'HMO premium',items:[{quantity:1,unitPrice:1500}]}");
    // Refresh is clicked after seeding so that the screens read the new records.
    click("Refresh");
  }

  @Test public void homeShowsTotalsBalanceAndDecisions() throws Exception {
    String token = admin();
    seed(token, "medicinePeriods", "PER", "{schoolYear:'2030–2031',maximumAmount:10000,active:true}");
    records(token, "2030–2031");
    shows("School year 2030–2031");
    // Recorded is 2×100 + 3000 + 1×1500 = 4700, and the balance is the 10000 maximum minus that,
    // 5300.
    shows("Requests\n1\nMD approvals\n1\nRecorded\n" + money(4700) + "\nBalance\n" + money(5300));
    // Each share is of 4700: 200 gives 4.3%, 1500 gives 31.9% and 3000 gives 63.8%, rounded to one
    // decimal.
    shows("Medicines\n" + money(200) + "  4.3%\nHMO Premium\n" + money(1500) + "  31.9%\nEyeglasses\n" + money(3000) + "  63.8%");
    click("Approved (1)");
    click("Not approved (1)");
    // In the screen text the approval number and approved quantity run together, giving "MDA-1"
    // followed by "30 tablet(s)".
    shows("Approved (1)\nParacetamol\nMDA-130 tablet(s)\nNot approved (1)\nIbuprofen\nMDA-1\n");
  }

  /** Saves a report as the user does through the system's file picker, and returns its file name and text. */
  private String export(String button) throws Exception {
    click(button);
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    File file = File.createTempFile("report", ".out");
    file.deleteOnExit();
    // The toast is cleared so that an earlier save's "Report saved" cannot end the wait below
    // early.
    ShadowToast.reset();
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    waitUntil(() -> "Report saved".equals(ShadowToast.getTextOfLatestToast()));
    // The name suggested to the picker comes first in the result, so holds() can check the file
    // name as well.
    String name = request.intent.getStringExtra(Intent.EXTRA_TITLE) + "\n";
    if (!"application/pdf".equals(request.intent.getType())) return name + Files.readString(file.toPath());
    // PDFs are turned into text by the external pdftotext tool, so it must be installed for these
    // tests to pass.
    Process text = new ProcessBuilder("pdftotext", file.getPath(), "-").start();
    return name + new String(text.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
  }

  private static void holds(String text, String... parts) {
    for (String part : parts) assertTrue("No " + part + " in:\n" + text, text.contains(part));
    // "Zinc" and "999" appear only in the 2019–2020 records, so any report that holds them has let
    // another year through.
    assertFalse(text.contains("Zinc") || text.contains("999"));
  }

  @Test public void profileAndSetupComeBackAndReportsHoldTheYearsRecords() throws Exception {
    String token = admin();
    nav("More");
    click("Employee profile");
    type("Full name", "Ann Alvarez");
    type("Department", "Pharmacy");
    click("Save");
    nav("More");
    click("CBA benefit setup");
    // The setup screen's default school year is read so that records() seeds into the year that
    // the reports cover.
    String year = fields("School year").get(0).getText().toString();
    type("Maximum benefit", "10000");
    click("Save");
    nav("More");
    click("Employee profile");
    assertEquals("Pharmacy", fields("Department").get(0).getText().toString());
    click("Cancel");
    click("CBA benefit setup");
    assertEquals("10000", fields("Maximum benefit").get(0).getText().toString());
    click("Cancel");
    seed(token, "medicineRequests", "R9", "{schoolYear:'2019–2020',requestNo:'2019-009',items:[{'':'z',medicine:'Zinc'}]}");
    seed(token, "medicinePurchases", "P9", "{schoolYear:'2019–2020',benefitType:'Eyeglasses',items:[{unitPrice:999}]}");
    records(token, year);
    nav("More");
    click("Reports");
    // The file name uses a hyphen where the school year has an en dash.
    holds(export("Save benefits summary PDF"), "Medical-Benefits-Summary-" + year.replace('–', '-') + ".pdf",
        "MEDICAL BENEFITS SUMMARY", "Ann Alvarez", "Pharmacy", "10,000.00", "4,700.00", "5,300.00", "3,000.00", "1,500.00");
    holds(export("Save request register PDF"), "MEDICINE REQUEST REGISTER", "2026-001", "Paracetamol", "Ibuprofen", "Ann Alvarez");
    holds(export("Save report data CSV"), "\"Medicine Request\",\"" + year + "\",\"2026-001\"", "\"Paracetamol\"",
        "\"MD Approval\"", "\"Benefit Charge\"", "\"3000\"");
    holds(export("Save decision report PDF"), "MEDICINE APPROVAL DECISION REPORT", "Paracetamol", "30 tablet(s)", "Ibuprofen", "Not approved", "Dr. Cruz");
    holds(export("Save decision report CSV"), "\"MDA-1\",\"2026-001\",\"Ibuprofen\",\"Not approved\"");
    holds(export("Save request PDF"), "MEDICINE REQUEST", "2026-001", "Paracetamol", "Ibuprofen");
    String approval = export("Save approved medicines PDF");
    holds(approval, "MD-APPROVED MEDICINES", "MDA-1", "Paracetamol", "30 tablet(s)");
    // Only approved items belong in this report, so the not-approved Ibuprofen must be absent.
    assertFalse(approval.contains("Ibuprofen"));
  }
}
