/*
 * Calls CmndProc directly and reads what it prints by pointing System.out at a buffer for each
 * test. This works because CmndProc's output goes through ConsOut.
 */
package org.galvirio.ccs.utilities.sa;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The command processor's rules: argument scanning and command lookup. */
public class CmndProcTest {

 private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
 private final PrintStream sysOut = System.out;

 @Before
 public void capture() {
  System.setOut(new PrintStream(buf, true));
 }

 @After
 public void restore() {
  System.setOut(sysOut);
 }

 private static int scan(String line, String fmt, Object[] args) {
  return CmndProc.scanArgs(new Scanner(line), fmt, args);
 }

 @Test
 public void scanArgsMasksThePresentArguments() {
  Object[] args = new Object[4];
  // "010" is read as decimal 10, not octal. The optional fourth argument is missing, so the mask
  // is 0x7.
  assertEquals(0x7, scan("0xfff0 010 0.5", "IIfs", args));
  assertEquals(0xfff0, args[0]);
  assertEquals(10, args[1]);
  assertEquals(0.5f, args[2]);
  // The args array is reused, and the scan overwrites only the entries that are present.
  assertEquals(0x3, scan("1 LB01", "Is", args));
  assertEquals("LB01", args[1]);
  assertEquals("", buf.toString());
 }

 @Test
 public void scanArgsRejectsMissingBadAndExtraArguments() {
  Object[] args = new Object[2];
  // The empty line lacks the required first argument, so the optional second is never reached.
  assertEquals(-1, scan("", "Ii", args));
  assertEquals(-1, scan("0x1g", "I", args));
  assertEquals(-1, scan("1 x", "If", args));
  assertEquals(-1, scan("1 2", "i", args));
  assertEquals("Missing argument\nInvalid argument: 0x1g\nInvalid argument: x\n"
               + "Too many arguments\n", buf.toString());
 }

 @Test
 public void processHandsTheRestOfTheLineToTheDispatcher() {
  CmndProc proc = new CmndProc();
  CmndProc.Command cmnd = new CmndProc.Command(1);
  cmnd.add("go", 7, new String[] {"Go", "go <n>"});
  int[] got = new int[1];
  proc.add((code, scan) -> {
   // The scanner passed in has already read the command name, so nextInt reads the 5.
   got[0] = code*100 + scan.nextInt();
   return true;
  }, cmnd);
  assertTrue(proc.process("go 5"));
  assertEquals(705, got[0]);
  assertTrue(proc.process("  "));
  assertTrue(proc.process("stop"));
  // The built-in help reports the unknown name.
  assertTrue(proc.process("help stop"));
  // exit takes no arguments, so the extra word stops it and processing goes on.
  assertTrue(proc.process("exit now"));
  assertFalse(proc.process("exit"));
  assertEquals("Unknown command: stop\nUnknown command: stop\nToo many arguments\n",
               buf.toString());
 }

}
