package com.ixbetro.medicalbenefits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest extends AppHarness {
  @Test public void requestsAreSavedSearchedDuplicatedEditedAndDeleted() throws Exception {
    signIn("ann@example.com", "Ann Admin");
    nav("Requests");
    click("New request");
    assertTrue(fields("Request number").get(0).getText().toString().endsWith("-001"));
    EditText first = fields("Generic or brand name").get(0);
    first.setText("paracetamol  500mg");
    first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    assertEquals("Paracetamol 500mg", first.getText().toString());
    fields("Generic or brand name").get(1).setText("ibuprofen");
    click("Save");
    nav("Requests");
    assertNotNull(find("Paracetamol 500mg\nIbuprofen"));
    click("New request");
    String second = fields("Request number").get(0).getText().toString();
    assertTrue(second.endsWith("-002"));
    type("Generic or brand name", "cetirizine");
    click("Save");
    nav("Requests");
    type("Search request number, medicine, stage, or school year", "IBUPROFEN");
    assertNull(find(second));
    assertNotNull(find("Paracetamol 500mg\nIbuprofen"));
    type("Search request number, medicine, stage, or school year", "aspirin");
    assertNotNull(find("No matching records."));
    type("Search request number, medicine, stage, or school year", "");
    clickIn(second, "Duplicate");
    assertTrue(fields("Request number").get(0).getText().toString().endsWith("-003"));
    click("Save");
    nav("Requests");
    clickIn(second, "Edit");
    type("Generic or brand name", "loratadine");
    click("Save");
    nav("Requests");
    assertNotNull(find("Loratadine"));
    clickIn("Paracetamol 500mg\nIbuprofen", "Delete");
    click("Delete");
    nav("Requests");
    assertNull(find("Paracetamol 500mg\nIbuprofen"));
    assertNotNull(find("Cetirizine"));
  }
}
