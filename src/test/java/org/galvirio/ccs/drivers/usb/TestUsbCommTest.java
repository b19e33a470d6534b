/*
 * Starts the console in a separate JVM, types command lines into its standard input and checks the
 * merged output text. Most tests run on the test classpath, whose stub stack holds two loopback
 * devices with serial numbers LB01 and LB02, and two tests run on a classpath with the
 * test-classes entries removed. All lines of one test go to one session, so the current device,
 * the claims and the open pipe numbers carry over from line to line.
 */
package org.galvirio.ccs.drivers.usb;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The console's jobs, typed into TestUsbComm started through main in a new JVM.  The test
 *  classpath puts the stand-in USB stack of stubs/ first; without test-classes the real one is
 *  used.
 */
public class TestUsbCommTest {

 private static final String STUB = System.getProperty("java.class.path");
 /**
  * The regex removes each classpath entry whose path ends in test-classes: for example
  * "a/test-classes:b.jar" becomes ":b.jar".
  */
 private static final String REAL = STUB.replaceAll("[^" + File.pathSeparator
                                                    + "]*test-classes", "");
 // Find the loopback device LB01, claim its interface and open both its bulk pipes.
 private static final String FIND = "find 0xfff0 1", CLAIM = "claim 0", OUT = "open 0 0x02",
                                    IN = "open 0 0x81";

 /**
  * JUnit makes a fresh folder for each test and deletes it afterwards.
  */
 @Rule
 public TemporaryFolder tmp = new TemporaryFolder();

 /** Start the console, type the lines and return all it printed.
  *
  * @param cp the classpath
  * @param debug true to start it with an argument
  */
 static String run(String cp, boolean debug, String... lines) throws Exception {
  // This uses the java binary of the JVM running the tests; the fifth element is the console's
  // only argument.
  String[] cmd = {System.getProperty("java.home") + "/bin/java", "-cp", cp,
                  TestUsbComm.class.getName(), "debug"};
  // Copying four elements drops the "debug" argument. Merging standard error into the output lets
  // tests see exception text and stack traces.
  Process proc = new ProcessBuilder(debug ? cmd : Arrays.copyOf(cmd, 4))
   .redirectErrorStream(true).start();
  // Closing the stream ends the console's input after the last line.
  try (OutputStream in = proc.getOutputStream()) {
   in.write((String.join("\n", lines) + "\n").getBytes());
  }
  // The output is read to the end before waitFor, so the process cannot block on a full output
  // pipe while the test waits for it.
  String out = new String(proc.getInputStream().readAllBytes());
  // The wait is capped at 60 seconds; a console that is still running fails the test.
  assertTrue(proc.waitFor(60, TimeUnit.SECONDS));
  assertEquals(out, 0, proc.exitValue());
  return out;
 }

 /** Type the lines into the console on the stand-in and check that each part is printed. */
 static String stub(String[] parts, String... lines) throws Exception {
  String out = run(STUB, false, lines);
  for (String part : parts) assertTrue(out, out.contains(part));
  return out;
 }

 static String[] has(String... parts) {
  return parts;
 }

 @Test
 public void startsOnTheRealStackShowsHelpAndExits() throws Exception {
  String out = run(REAL, false, "help", "help find", "showbus", "find 0x1234 0x5678", "exit",
                   "help");
  assertTrue(out, out.startsWith(">> "));
  assertTrue(out, out.contains("showbus   Show all devices on the USB bus\n"));
  assertTrue(out, out.contains("find <vendId> <devId> [<serial>]\n"
                               + "  vendId  The vendor ID of the device\n"));
  assertTrue(out, out.contains("No devices found\n"));
  assertTrue(out, out.contains("Device not found\n"));
  // split yields one more piece than there are matches. "Find a device" appears once because the
  // first help lists it, help find prints only the usage and parameter lines, and the help typed
  // after exit is never run.
  assertEquals(out, 1, out.split("Find a device").length - 1);
 }

 @Test
 public void startReportsAMissingUsbStack() throws Exception {
  // The properties file in the temporary folder comes first on the classpath and names a services
  // class that does not exist, so UsbHostManager cannot start.
  Files.writeString(tmp.newFile("javax.usb.properties").toPath(), "javax.usb.services = no.Such\n");
  String out = run(tmp.getRoot() + File.pathSeparator + REAL, false, "showbus");
  assertTrue(out, out.startsWith("javax.usb.UsbException"));
 }

 @Test
 public void debugArgumentShowsStackTraces() throws Exception {
  // Opening a pipe without claiming its interface fails, and with the argument the console prints
  // the stack trace.
  String out = run(STUB, true, FIND, IN);
  assertTrue(out, out.contains("UsbNotClaimedException: Interface not claimed\n\tat "));
 }

 @Test
 public void argumentErrorsAreReportedAndTheSessionGoesOn() throws Exception {
  // Each line gives one error in turn: find has no arguments, showdev has one too many, x is not a
  // number and frob is no command. The last line still runs and shows device 0.
  stub(has("Missing argument", "Too many arguments", "Invalid argument: x",
           "Unknown command: frob", "Serial number       : LB01"),
       "find", "showdev 0 1", "read x 1", "frob", "showdev 0");
 }

 @Test
 public void showbusListsTheDevices() throws Exception {
  stub(has("Device 0:\nVendor ID (name)    : 0xfff0 (Loopback Labs)",
           "\nDevice 1:\n", "Serial number       : LB02"), "showbus");
 }

 @Test
 public void findMakesTheDeviceCurrent() throws Exception {
  // The failed find for LB03 leaves LB02 as the current device, so showdev still shows it.
  stub(has("Serial number       : LB02", "Device not found"),
       "find 0xfff0 1 LB02", "find 0xfff0 1 LB03", "showdev");
 }

 @Test
 public void showdevShowsTheDevice() throws Exception {
  stub(has("Product ID (name)   : 0x0001 (USB loopback tester)", "Device speed        : Full",
           "Active config number: 1"), "showdev 1");
 }

 @Test
 public void showcfgShowsTheConfiguration() throws Exception {
  // The stub's bMaxPower of 50 is counted in 2 mA units, which gives the 100 mA shown.
  stub(has("ConfigNum (name) : 1 (Loopback)", "Attributes       : 0xc0 (Self-powered)",
           "Maximum power    : 100 mA"), FIND, "showcfg");
 }

 @Test
 public void showifShowsTheInterface() throws Exception {
  stub(has("Interface class     : 255 (Vendor spec)", "Endpoint addressess : 0x02 0x81\n"),
       "showif 0 0 1 0");
 }

 @Test
 public void showepShowsTheEndpoint() throws Exception {
  stub(has("Address          : 0x81", "Attributes       : 0x02 (Bulk)"), FIND, "showep 0x81 0");
 }

 @Test
 public void claimLetsPipesOpenAndOnlyForceTakesAClaimedInterface() throws Exception {
  // The second plain claim fails, the forced claim succeeds, and then the IN pipe opens as number
  // 1. The count checks that only the plain claim fails.
  String out = stub(has("Pipe number = 0", "UsbClaimException: Interface already claimed",
                        "Pipe number = 1"), FIND, CLAIM, OUT, CLAIM, "claim 0 1", IN);
  assertEquals(out, 1, out.split("already claimed").length - 1);
 }

 @Test
 public void releaseGivesUpTheClaim() throws Exception {
  // After the release, opening the pipe fails as unclaimed, and a second release fails as well.
  stub(has("UsbNotClaimedException: Interface not claimed",
           "UsbClaimException: Interface not claimed"), FIND, CLAIM, "release 0", IN, "release 0");
 }

 @Test
 public void setcfgChangesTheConfiguration() throws Exception {
  // Configuration 0 leaves the device unconfigured, so showcfg finds no configuration and open
  // fails before it looks for an endpoint.
  stub(has("Active config number: 0", "No configuration active\n",
           "UsbException: No configuration active"), FIND, "setcfg 0", "showdev", "showcfg", OUT);
 }

 @Test
 public void setifChangesTheSetting() throws Exception {
  // Setting 1 has no endpoints, so opening 0x02 fails.
  stub(has("Active setting no.  : 1", "Number of endpoints : 0",
           "UsbException: Endpoint not found"), FIND, CLAIM, "setif 0 1", "showif 0", OUT);
 }

 @Test
 public void openAndShowopenListThePipes() throws Exception {
  stub(has("No pipes open", "Pipe number = 1", "Pipe 0: address 0x02 (out)\n"
           + "Pipe 1: address 0x81 (in)\n"), "showopen", FIND, CLAIM, OUT, IN, "showopen");
 }

 @Test
 public void writeAndReadLoopBack() throws Exception {
  // The first read finds nothing queued and ends after its 0.1 timeout with 0 bytes. The hex
  // arguments of write are joined, giving the three bytes 0a 0b ff.
  stub(has("0 bytes read\n", "3 bytes written", "3 bytes read: 0a 0b ff\n"), FIND, CLAIM, OUT,
       IN, "read 1 3 0.1", "write 0 0a0b ff", "read 1 3");
 }

 @Test
 public void readShowsSixteenBytesALine() throws Exception {
  // The second line is indented by 15 spaces, the length of "17 bytes read: ", so byte 10 lines up
  // under byte 00.
  stub(has("17 bytes read: 00 01 02 03 04 05 06 07 08 09 0a 0b 0c 0d 0e 0f\n"
           + "               10\n"), FIND, CLAIM, OUT, IN,
       "write 0 0001020304050607 08090a0b0c0d0e0f 10", "read 1 20");
 }

 @Test
 public void writeRefusesBadHex() throws Exception {
  String out = stub(has("Invalid hexadecimal string", "0 bytes flushed"), FIND, CLAIM, OUT, IN,
                    "write 0 0a0", "write 0 0a 0g", "flush 1");
  // "0a0" has an odd number of digits and "0g" has a digit that is not hex, so both writes are
  // refused.
  assertEquals(out, 2, out.split("Invalid hexadecimal").length - 1);
 }

 @Test
 public void flushDropsUnreadInput() throws Exception {
  stub(has("2 bytes flushed", "0 bytes read"), FIND, CLAIM, OUT, IN, "write 0 0102", "flush 1",
       "read 1 2 0.1");
 }

 @Test
 public void closeFreesThePipeNumber() throws Exception {
  // After pipe 0 is closed, the next open takes number 0 again rather than 2.
  stub(has("Pipe 1: address 0x81 (in)", "Invalid pipe number", "Pipe number = 0"), FIND, CLAIM,
       OUT, IN, "close 0", "showopen", "close 2", OUT);
 }

 @Test
 public void controlTransfersWriteAndReadBack() throws Exception {
  // Request 1 stores the four bytes, and reading 8 bytes back returns only those four. Request 2
  // has no stored data, so it stalls.
  stub(has("4 bytes written", "4 bytes read: de ad be ef\n", "UsbStallException"), FIND,
       "wcntrl 0x40 1 0 0 dead beef", "rcntrl 0xc0 1 0 0 8", "rcntrl 0xc0 2 0 0 8");
 }

 @Test
 public void numbersThatAreNotThereAreReported() throws Exception {
  // The devices are numbered 0 and 1 and the interfaces only 0, so index 2 and interface 1 are
  // reported as not found.
  stub(has("No device active", "Device not found", "Configuration not found",
           "Interface not found\n", "Endpoint not found\n", "UsbException: Interface not found"),
       "showdev", "showdev 2", "showcfg 2 0", "showif 1 0 1 0", "showep 0x83 0 0 1 0", FIND,
       "open 1 0x81");
 }

}
