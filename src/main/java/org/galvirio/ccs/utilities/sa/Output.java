package org.galvirio.ccs.utilities.sa;

/** Where a program's text output goes. */
public interface Output {

 /** Print an object's text. */
 public void print(Object obj);

 /** Print an object's text and end the line. */
 public void println(Object obj);

 /** End the line. */
 public void println();

 /** Print formatted text, as String.format does. */
 public void format(String fmt, Object... args);

}
