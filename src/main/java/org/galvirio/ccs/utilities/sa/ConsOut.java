/*
 * Passes each Output call straight to System.out, which is looked up on every call, so a replaced
 * System.out receives the text.
 */
package org.galvirio.ccs.utilities.sa;

/** Output to the console (System.out). */
public class ConsOut implements Output {

 public void print(Object obj) {
  System.out.print(obj);
 }

 public void println(Object obj) {
  System.out.println(obj);
 }

 public void println() {
  System.out.println();
 }

 public void format(String fmt, Object... args) {
  System.out.format(fmt, args);
 }

}
