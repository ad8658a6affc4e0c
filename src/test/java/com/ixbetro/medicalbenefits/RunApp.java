package com.ixbetro.medicalbenefits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the phone does, against the portal that -Dmedicalbenefits.portal names: through the sign-in
 * page's link when -Dcode is given, else from the launcher; then prints what the settled screen shows, top to bottom.
 * Run with: mvn -q test -Dtest=RunApp -Dmedicalbenefits.portal=http://127.0.0.1:8080/medical -Dcode=CODE
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp extends AppHarness {
  @Override public void startPortal() {}

  @Override public void stopPortal() {}

  @Test public void run() {
    launch(System.getProperty("code"));
    System.out.println(screen());
  }
}
