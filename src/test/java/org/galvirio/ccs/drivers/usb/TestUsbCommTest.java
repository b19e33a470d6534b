package org.galvirio.ccs.drivers.usb;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The console's jobs, typed into TestUsbComm started through main in a new JVM. */
public class TestUsbCommTest {

 /** Start the console, type the lines and return all it printed.
  *
  * @param stub true for the stand-in USB stack, false for the real one
  */
 static String run(boolean stub, String... lines) throws Exception {
  String cp = System.getProperty("java.class.path");
  if (!stub) cp = cp.replaceAll("[^" + File.pathSeparator + "]*test-classes", "");
  Process proc = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
                                    TestUsbComm.class.getName()).redirectErrorStream(true).start();
  try (OutputStream in = proc.getOutputStream()) {
   in.write((String.join("\n", lines) + "\n").getBytes());
  }
  String out = new String(proc.getInputStream().readAllBytes());
  assertTrue(proc.waitFor(60, TimeUnit.SECONDS));
  assertEquals(out, 0, proc.exitValue());
  return out;
 }

 @Test
 public void startsOnTheRealStackShowsHelpAndExits() throws Exception {
  String out = run(false, "help", "help find", "showbus", "find 0x1234 0x5678", "exit",
                   "help");
  assertTrue(out, out.startsWith(">> "));
  assertTrue(out, out.contains("showbus   Show all devices on the USB bus\n"));
  assertTrue(out, out.contains("find <vendId> <devId> [<serial>]\n"
                               + "  vendId  The vendor ID of the device\n"));
  assertTrue(out, out.contains("No devices found\n"));
  assertTrue(out, out.contains("Device not found\n"));
  assertEquals(out, 1, out.split("Find a device").length - 1);
 }

}
