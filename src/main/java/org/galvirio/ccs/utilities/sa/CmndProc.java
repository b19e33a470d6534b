package org.galvirio.ccs.utilities.sa;

import java.util.ArrayList;
import java.util.Scanner;

/** Command processor: decodes typed command lines and hands each to the
 *  dispatcher of its command table.  The commands help and exit are built in.
 */
public class CmndProc {

 /** Carries out the commands of a table. */
 public interface Dispatch {

  /** Carry out a command.
   *
   * @param code the command code
   * @param scan the scanner over the rest of the command line
   * @return false to end command processing
   */
  public boolean dispatch(int code, Scanner scan);

 }

 /** A table of names and their codes. */
 public static class Lookup {

  private final String[] names;
  private final int[] codes;
  private int count;

  public Lookup(int size) {
   names = new String[size];
   codes = new int[size];
  }

  public void add(String name, int code) {
   names[count] = name;
   codes[count++] = code;
  }

  /** Get the name for a code, or "Unknown" if it has none. */
  public String decode(int code) {
   for (int j=0; j<count; j++)
    if (codes[j] == code) return names[j];
   return "Unknown";
  }

  public int count() {
   return count;
  }

  public int code(int i) {
   return codes[i];
  }

  public String name(int i) {
   return names[i];
  }

 }

 /** A table of commands.  A command's help lines are its one-line
  *  description, its usage and then one line per parameter.
  */
 public static class Command extends Lookup {

  private final String[][] helps;

  public Command(int size) {
   super(size);
   helps = new String[size][];
  }

  public void add(String name, int code, String[] help) {
   helps[count()] = help;
   add(name, code);
  }

 }

 private static final Output out = new ConsOut();
 private static final int CMD_HELP=0, CMD_EXIT=1;
 private static final Command own = new Command(2);
 static {
  own.add("help", CMD_HELP, new String[] {
   "Show the commands, or the usage of one",
   "help [<command>]",
   "command  The command to show (default: all)"});
  own.add("exit", CMD_EXIT, new String[] {
   "End the session",
   "exit"});
 }
 private final ArrayList<Dispatch> disps = new ArrayList<Dispatch>();
 private final ArrayList<Command> cmnds = new ArrayList<Command>();

 /** Construct a command processor holding only the built-in commands. */
 public CmndProc() {
  add(this::builtIn, own);
 }

 /** Add a command table and the object that carries out its commands. */
 public void add(Dispatch disp, Command cmnd) {
  disps.add(disp);
  cmnds.add(cmnd);
 }

 /** Process a command line.
  *
  * @param line the line: a command name and its arguments
  * @return false if command processing is to end
  */
 public boolean process(String line) {
  Scanner scan = new Scanner(line);
  if (!scan.hasNext()) return true;
  String name = scan.next();
  for (int j=0; j<cmnds.size(); j++) {
   Command cmnd = cmnds.get(j);
   for (int k=0; k<cmnd.count(); k++)
    if (cmnd.name(k).equals(name)) return disps.get(j).dispatch(cmnd.code(k), scan);
  }
  out.println("Unknown command: " + name);
  return true;
 }

 // Carry out a built-in command.
 private boolean builtIn(int code, Scanner scan) {
  Object[] args = new Object[1];
  int found = scanArgs(scan, code == CMD_HELP ? "s" : "", args);
  if (found < 0) return true;
  if (code == CMD_EXIT) return false;
  for (Command cmnd : cmnds) {
   for (int k=0; k<cmnd.count(); k++) {
    String[] help = cmnd.helps[k];
    if (found == 0) out.format("%-9s %s\n", cmnd.name(k), help[0]);
    else if (cmnd.name(k).equals(args[0])) {
     for (int l=1; l<help.length; l++) out.println((l > 1 ? "  " : "") + help[l]);
     return true;
    }
   }
  }
  if (found != 0) out.println("Unknown command: " + args[0]);
  return true;
 }

 /** Scan a command's arguments.
  *
  * @param scan the scanner over the arguments
  * @param fmt one letter per argument: I or i integer (decimal, or hexadecimal
  *  after 0x), F or f float, S or s string; upper case is required, lower case
  *  optional
  * @param args receives an Integer, Float or String for each argument present
  * @return a mask with bit n set when argument n is present, or -1 after an
  *  error message
  */
 public static int scanArgs(Scanner scan, String fmt, Object[] args) {
  int found = 0;
  for (int j=0; j<fmt.length(); j++) {
   char type = fmt.charAt(j);
   if (!scan.hasNext()) {
    if (Character.isLowerCase(type)) continue;
    out.println("Missing argument");
    return -1;
   }
   String arg = scan.next();
   try {
    switch (Character.toUpperCase(type)) {
     case 'I':
      args[j] = arg.regionMatches(true, 0, "0x", 0, 2)
                 ? Integer.parseInt(arg.substring(2), 16) : Integer.parseInt(arg);
      break;
     case 'F':
      args[j] = Float.valueOf(arg);
      break;
     default:
      args[j] = arg;
    }
   }
   catch (NumberFormatException e) {
    out.println("Invalid argument: " + arg);
    return -1;
   }
   found |= 1<<j;
  }
  if (scan.hasNext()) {
   out.println("Too many arguments");
   return -1;
  }
  return found;
 }

}
