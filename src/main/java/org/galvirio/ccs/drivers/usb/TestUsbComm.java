/*
 * Provides an interactive console for exercising a USB device through UsbComm: each line typed is
 * handed to a CmndProc, which calls back into dispatch with a command code and a scanner over the
 * rest of the line. Commands find and select a device, then claim interfaces, set configurations,
 * open endpoint pipes, move data over pipes or the control endpoint, and print device,
 * configuration, interface and endpoint descriptors. Open pipes are tracked in two parallel lists
 * indexed by the pipe number shown to the user, and a closed slot is reused by the next open. USB
 * errors are printed and the session carries on.
 */
package org.galvirio.ccs.drivers.usb;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.usb.UsbConfiguration;
import javax.usb.UsbConfigurationDescriptor;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbEndpoint;
import javax.usb.UsbEndpointDescriptor;
import javax.usb.UsbException;
import javax.usb.UsbInterface;
import javax.usb.UsbInterfaceDescriptor;

import jline.ConsoleReader;

import org.galvirio.ccs.utilities.sa.CmndProc;
import org.galvirio.ccs.utilities.sa.ConsOut;
import org.galvirio.ccs.utilities.sa.Output;


public class TestUsbComm implements CmndProc.Dispatch {
 /**
  * Command codes run from 0 to 17 with no gaps, and NUM_CMDS is their count, which sizes the
  * command table below.
  */
 private static final int CMD_FIND=0, CMD_OPEN=1, CMD_CLOSE=2, CMD_FLUSH=3,
   CMD_READ=4, CMD_WRITE=5,  CMD_SHOWDEV=6, CMD_SHOWCFG=7, CMD_SHOWIF=8,
   CMD_SHOWEP=9, CMD_SHOWBUS=10, CMD_SHOWOPEN=11,
   CMD_RCNTRL=12, CMD_WCNTRL=13, CMD_SETCFG=14, CMD_SETIF=15,
   CMD_CLAIM=16, CMD_RELEASE=17, NUM_CMDS=18;
 private static final String[] helpFind = new String[] {
  "Find a device",
  "find <vendId> <devId> [<serial>]",
  "vendId  The vendor ID of the device",
  "devId   The device ID of the device",
  "serial  The serial number of the device (default any)"};
 private static final String[] helpOpen = new String[] {
  "Open a pipe to a device endpoint",
  "open <iface> <epaddr>",
  "iface   The number of the interface to use",
  "epaddr  The address of the endpoint to open"};
 private static final String[] helpClose = new String[] {
  "Close a pipe",
  "close <pipe>",
  "pipe  The number of the pipe (reported at open time) to close"};
 private static final String[] helpFlush = new String[] {
  "Flush any unread data from an input pipe",
  "flush <pipe>",
  "pipe  The number of the pipe (reported at open time) to flush"};
 private static final String[] helpRead = new String[] {
  "Read data from an input pipe and display it",
  "read <pipe> <count> [<timeout>]",
  "pipe     The number of the pipe (reported at open time) to read from",
  "count    The number of bytes to read",
  "timeout  The timeout in seconds (default 1)"};
 private static final String[] helpWrite = new String[] {
  "Write data to an output pipe",
  "write <pipe> [<data1>]... [<datan>]",
  "pipe   The number of the pipe (reported at open time) to write to",
  "datan  Up to 8 hexadecimal strings"};
 private static final String[] helpRcntrl = new String[] {
  "Read data from the control endpoint and display it",
  "rcntrl  <type> <rqst> <value> <index> <count> [<timeout>]",
  "type     The request type",
  "rqst     The request",
  "value    The associated value",
  "index    The associated index",
  "count    The number of bytes to read",
  "timeout  The timeout in seconds (default 1)"};
 private static final String[] helpWcntrl = new String[] {
  "Write data to the control endpoint",
  "wcntrl <type> <rqst> <value> <index> [<data1>]... [<datan>]",
  "type   The request type",
  "rqst   The request",
  "value  The associated value",
  "index  The associated index",
  "datan  Up to 8 hexadecimal strings"};
 private static final String[] helpClaim = new String[] {
  "Claim an interface",
  "claim <iface> [<force>]",
  "iface  The interface number",
  "force  If present and non-zero, force the claim"};
 private static final String[] helpRelease = new String[] {
  "Release an interface",
  "release <iface>",
  "iface  The interface number"};
 private static final String[] helpSetcfg = new String[] {
  "Set the current configuration",
  "setcfg <number>",
  "number  The number of the configuration to set"};
 private static final String[] helpSetif = new String[] {
  "Set the alternate setting for an interface",
  "setif <iface> <altnum>",
  "iface   The interface number",
  "altnum  The alternate setting number"};
 private static final String[] helpShowopen = new String[] {
  "Show all the open pipes",
  "showopen"};
 private static final String[] helpShowbus = new String[] {
  "Show all devices on the USB bus",
  "showbus"};
 private static final String[] helpShowdev = new String[] {
  "Show device information",
  "showdev [<devnum>]",
  "devnum  Device number from showbus list (default: current device)"};
 private static final String[] helpShowcfg = new String[] {
  "Show configuration information",
  "showcfg [<cfgnum>] [<devnum>]",
  "cfgnum  Configuration number (default: active configuration)",
  "devnum  Device number from showbus list (default: current device)"};
 private static final String[] helpShowif = new String[] {
  "Show interface information",
  "showif <iface> [<altnum>] [<cfgnum>] [<devnum>]",
  "iface   The interface number",
  "altnum  The alternate setting number (default: active one)",
  "cfgnum  Configuration number (default: active configuration)",
  "devnum  Device number from showbus list (default: current device)"};
 private static final String[] helpShowep = new String[] {
  "Show endpoint information",
  "showep <epaddr> <iface> [<altnum>] [<cfgnum>] [<devnum>]",
  "epaddr  The endpoint address",
  "iface   The interface number",
  "altnum  The alternate setting number (default: active one)",
  "cfgnum  Configuration number (default: active configuration)",
  "devnum  Device number from showbus list (default: current device)"};
 /**
  * Each code is paired with its typed name and help text, which the dispatcher switch relies on to
  * map input back to a case.
  */
 private static final CmndProc.Command cmnd = new CmndProc.Command(NUM_CMDS);
 static {
  cmnd.add("find",    CMD_FIND,    helpFind);
  cmnd.add("open",    CMD_OPEN,    helpOpen);
  cmnd.add("close",   CMD_CLOSE,   helpClose);
  cmnd.add("flush",   CMD_FLUSH,   helpFlush);
  cmnd.add("read",    CMD_READ,    helpRead);
  cmnd.add("write",   CMD_WRITE,   helpWrite);
  cmnd.add("rcntrl",  CMD_RCNTRL,  helpRcntrl);
  cmnd.add("wcntrl",  CMD_WCNTRL,  helpWcntrl);
  cmnd.add("claim",   CMD_CLAIM,   helpClaim);
  cmnd.add("release", CMD_RELEASE, helpRelease);
  cmnd.add("setcfg",  CMD_SETCFG,  helpSetcfg);
  cmnd.add("setif",   CMD_SETIF,   helpSetif);
  cmnd.add("showdev", CMD_SHOWDEV, helpShowdev);
  cmnd.add("showcfg", CMD_SHOWCFG, helpShowcfg);
  cmnd.add("showif",  CMD_SHOWIF,  helpShowif);
  cmnd.add("showep",  CMD_SHOWEP,  helpShowep);
  cmnd.add("showbus", CMD_SHOWBUS, helpShowbus);
  cmnd.add("showopen",CMD_SHOWOPEN,helpShowopen);
 }
 // Device speed codes
 private static final CmndProc.Lookup speedNames = new CmndProc.Lookup(4);
 static {
  speedNames.add("Undefined", 0);
  speedNames.add("Low", 2);
  speedNames.add("Full", 3);
  speedNames.add("Unknown", 1);
 }
 // Device class codes
 private static final CmndProc.Lookup devcNames = new CmndProc.Lookup(6);
 static {
  devcNames.add("See interface", 0);
  devcNames.add("Comm control", 2);
  devcNames.add("Hub", 9);
  devcNames.add("Diagnostic", 220);
  devcNames.add("Miscellaneous", 239);
  devcNames.add("Vendor spec", 255);
 }
 // Configuration attribute bits
 private static final CmndProc.Lookup cfgaNames = new CmndProc.Lookup(2);
 static {
  cfgaNames.add("Self-powered", 64);
  cfgaNames.add("Remote wakeup", 32);
 }
 // Interface class codes
 private static final CmndProc.Lookup ifccNames = new CmndProc.Lookup(17);
 static {
  ifccNames.add("Audio", 1);
  ifccNames.add("Comm control", 2);
  ifccNames.add("Human intface", 3);
  ifccNames.add("Physical", 5);
  ifccNames.add("Still image", 6);
  ifccNames.add("Printer", 7);
  ifccNames.add("Mass storage", 8);
  ifccNames.add("Comm data", 10);
  ifccNames.add("Smart card", 11);
  ifccNames.add("Content secty", 13);
  ifccNames.add("Video", 14);
  ifccNames.add("Healthcare", 15);
  ifccNames.add("Diagnostic", 220);
  ifccNames.add("Wireless", 224);
  ifccNames.add("Miscellaneous", 239);
  ifccNames.add("App specific", 254);
  ifccNames.add("Vendor spec", 255);
 }
 // Endpoint transfer types
 private static final CmndProc.Lookup epaNames = new CmndProc.Lookup(4);
 static {
  epaNames.add("Control", 0);
  epaNames.add("Isochronous", 1);
  epaNames.add("Bulk", 2);
  epaNames.add("Interrupt", 3);
 }

 /**
  * out is used for all user-facing text, while debug stack traces go straight to System.out.
  */
 private final Output out = new ConsOut();
 private final ConsoleReader reader = new ConsoleReader();
 private final CmndProc proc = new CmndProc();
 private final UsbComm com = new UsbComm();
 private final boolean debug;
 /**
  * openEps and openPipes are parallel lists indexed by pipe number; a slot holding -1 in openEps
  * and null in openPipes is a closed pipe that open may reuse.
  */
 private ArrayList<Integer> openEps = new ArrayList<Integer>();
 private ArrayList<UsbCommPipe> openPipes = new ArrayList<UsbCommPipe>();

 /** Construct a TestUsbComm object.
  * 
  * @throws javax.usb.UsbException if a UsbComm object could not be created
  * @throws IOException if the console reader could not be created
  */
 public TestUsbComm(boolean dbg) throws UsbException, IOException {
  // Registers this object as the dispatcher for the command table, so proc.process calls dispatch
  // for each recognised command.
  debug=dbg;
  proc.add(this, cmnd);
 }

 /** Main program for stand-alone usage.
  * 
  */
 public static void main(String[] args) {
  try {
   // Any command-line argument at all turns on debug mode, which prints full stack traces instead
   // of one-line messages.
   TestUsbComm tcom = new TestUsbComm(args.length>0);
   tcom.run();
  }
  catch (UsbException e) {
   System.out.println(e);
  }
  catch (IOException e) {
   System.out.println(e);
  }
  // Exits explicitly after run returns or construction fails, ending the process even if other
  // threads are still running.
  System.exit(0);
 }

 /** Process commands until a break is met.
  * 
  * @throws IOException if a read error occurs
  */
 public void run() throws IOException {
  while (true) {
   String line = reader.readLine(">> ");
   // A null line means console input has ended, which ends the session the same way a quit command
   // would.
   if (line==null) break;
   try {
    if (!proc.process(line)) break;
   }
   catch (RuntimeException e) {
    if (debug) e.printStackTrace(System.out);
    else out.println(e);
   }
  }
 }

 /** Command processor dispatcher method.
  * 
  * @param code the command code to be used
  * @param scan the scanner created from the command string
  * @return true if OK to continue processing
  */
 public boolean dispatch(int code, Scanner scan) {
  // dispatchCmnd returns true on every path, so whether the session ends is decided by
  // proc.process, not by any command here.
  try {
   return dispatchCmnd(code, scan);
  }
  catch (UsbException | UnsupportedEncodingException e) {
   // A USB or encoding failure is only reported, and the return below keeps the console running.
   out.println(e.toString());
  }
  return true;
 }

 /** Command processor dispatcher method minus USB exceptions.
  *
  * @param code the command code to be used
  * @param scan the scanner created from the command string
  * @return true if OK to continue processing
  * @throws javax.usb.UsbException if a USB error occurred
  */
 private boolean dispatchCmnd(int code, Scanner scan)
     throws UsbException, UnsupportedEncodingException {
  // 16 slots cover the longest argument spec, "IIIIssssssss", which has 12 fields.
  Object[] args = new Object[16];
  int found;
  switch (code) {
   case CMD_FIND:
    // The code treats bit j of the value scanArgs returns as meaning argument j was given, so bit
    // 2 (value 4) here means the optional serial number was typed.
    if ((found=CmndProc.scanArgs(scan, "IIs", args)) >= 0) {
     String serial = null;
     if ((found&4) != 0) serial = (String)args[2];
     if (com.findDevice(((Integer)args[0]).intValue(),
                        ((Integer)args[1]).intValue(), serial) == null)
      out.println("Device not found");
    }
    break;
   case CMD_OPEN:
    if (CmndProc.scanArgs(scan, "II", args) >= 0) {
     UsbCommPipe pipe = com.open(((Integer)args[0]).intValue(),
                                 ((Integer)args[1]).intValue());
     // Searches for the first closed slot; if none is found pnum stays at the list size and the
     // pipe is appended. For example, with pipes 0, 1 and 2 open and pipe 1 closed, the next open
     // gets number 1.
     int pnum = openEps.size();
     for (int j=0; j<pnum; j++) {
      int ep = openEps.get(j).intValue();
      if (ep < 0) {
       pnum = j;
       break;
      }
     }
     if (pnum < openEps.size()) {
      openEps.set(pnum, ((Integer)args[1]).intValue());
      openPipes.set(pnum, pipe);
     }
     else {
      openEps.add(((Integer)args[1]).intValue());
      openPipes.add(pipe);
     }
     out.println("Pipe number = " + pnum);
    }
    break;
   case CMD_CLOSE:
    if (CmndProc.scanArgs(scan, "I", args) >= 0) {
     int pnum = ((Integer)args[0]).intValue();
     if (pnum >= openEps.size() || openPipes.get(pnum) == null) {
      out.println("Invalid pipe number");
      // The method still returns true, so the session continues.
      break;
     }
     UsbCommPipe pipe = openPipes.get(pnum);
     // The slot is marked free before the pipe is closed, so if close throws, the number is
     // already released and may be reused.
     openPipes.set(pnum, null);
     openEps.set(pnum, -1);
     pipe.close();
    }
    break;
   case CMD_FLUSH:
    if (CmndProc.scanArgs(scan, "I", args) >= 0) {
     int pnum = ((Integer)args[0]).intValue();
     if (pnum >= openEps.size() || openPipes.get(pnum) == null) {
      out.println("Invalid pipe number");
      break;
     }
     UsbCommPipe pipe = openPipes.get(pnum);
     out.println(pipe.flush() + " bytes flushed");
    }
    break;
   case CMD_READ:
    if ((found=CmndProc.scanArgs(scan, "IIf", args)) >= 0) {
     int pnum = ((Integer)args[0]).intValue();
     int count = ((Integer)args[1]).intValue();
     // The timeout is taken in seconds and converted to whole milliseconds below, so 2.5 becomes
     // 2500 and 0.0004 truncates to 0.
     float timeout = 1;
     if ((found&4) != 0) timeout = ((Float)args[2]).floatValue();
     if (pnum >= openEps.size() || openPipes.get(pnum) == null) {
      out.println("Invalid pipe number");
      break;
     }
     UsbCommPipe pipe = openPipes.get(pnum);
     // The buffer is sized to the requested count, and only the nRead bytes the pipe reports are
     // displayed.
     byte[] data = new byte[count];
     int nRead = pipe.read(data, (int)(1000*timeout));
     dispData(data, nRead);
    }
    break;
   case CMD_WRITE:
    if ((found=CmndProc.scanArgs(scan, "Issssssss", args)) >= 0) {
     int pnum = ((Integer)args[0]).intValue();
     // Masking with 0x1fe keeps bits 1 to 8, the eight optional hex strings, and drops bit 0, the
     // pipe number, so genData's bit positions line up with args indexes.
     byte[] data = genData(found&0x1fe, args);
     // Data is parsed before the pipe number is checked, so a bad hex string is reported even when
     // the pipe is also invalid.
     if (data == null) break;
     if (pnum >= openEps.size() || openPipes.get(pnum) == null) {
      out.println("Invalid pipe number");
      break;
     }
     UsbCommPipe pipe = openPipes.get(pnum);
     out.println(pipe.write(data) + " bytes written");
    }
    break;
   case CMD_SHOWDEV:
    if ((found=CmndProc.scanArgs(scan, "i", args)) >= 0) {
     // -1 selects the device most recently found, as opposed to a position in the showbus list.
     int devNum = ((found&1) != 0) ? ((Integer)args[0]).intValue() : -1;
     UsbDevice dev = getDevice(devNum);
     if (dev != null) showDevice(dev);
    }
    break;
   case CMD_SHOWCFG:
    if ((found=CmndProc.scanArgs(scan, "ii", args)) >= 0) {
     // The device argument is second on the line but must be resolved first, because the
     // configuration is looked up on that device.
     int devNum = ((found&2) != 0) ? ((Integer)args[1]).intValue() : -1;
     UsbDevice dev = getDevice(devNum);
     if (dev == null) break;
     int cfgNum = ((found&1) != 0) ? ((Integer)args[0]).intValue() : -1;
     UsbConfiguration cfg = getConfiguration(dev, cfgNum);
     if (cfg != null) showConfiguration(cfg);
    }
    break;
   case CMD_SHOWIF:
    if ((found=CmndProc.scanArgs(scan, "Iiii", args)) >= 0) {
     // Arguments are checked from last to first (device, configuration, setting), each optional
     // one defaulting to -1 for the current value; bit 0, the interface number, is required.
     int devNum = ((found&8) != 0) ? ((Integer)args[3]).intValue() : -1;
     UsbDevice dev = getDevice(devNum);
     if (dev == null) break;
     int cfgNum = ((found&4) != 0) ? ((Integer)args[2]).intValue() : -1;
     UsbConfiguration cfg = getConfiguration(dev, cfgNum);
     if (cfg == null) break;
     int setNum = ((found&2) != 0) ? ((Integer)args[1]).intValue() : -1;
     UsbInterface ifc = getInterface(cfg, ((Integer)args[0]).intValue(), setNum);
     if (ifc != null) showInterface(ifc);
    }
    break;
   case CMD_SHOWEP:
    if ((found=CmndProc.scanArgs(scan, "IIiii", args)) >= 0) {
     int devNum = ((found&0x10) != 0) ? ((Integer)args[4]).intValue() : -1;
     UsbDevice dev = getDevice(devNum);
     if (dev == null) break;
     int cfgNum = ((found&8) != 0) ? ((Integer)args[3]).intValue() : -1;
     UsbConfiguration cfg = getConfiguration(dev, cfgNum);
     if (cfg == null) break;
     int setNum = ((found&4) != 0) ? ((Integer)args[2]).intValue() : -1;
     UsbInterface ifc = getInterface(cfg, ((Integer)args[1]).intValue(), setNum);
     if (ifc == null) break;
     // The cast keeps only the low 8 bits, so an input address such as 0x81 (129) reaches the
     // lookup as the byte with that same bit pattern.
     UsbEndpoint ep = ifc.getUsbEndpoint((byte)((Integer)args[0]).intValue());
     if (ep != null) showEndpoint(ep);
     else out.println("Endpoint not found");
    }
    break;
   case CMD_SHOWBUS:
    if (CmndProc.scanArgs(scan, "", args) >= 0) {
     // Passing -1, -1 and null lists every device on the bus, and getDevice uses the same call so
     // a showbus position can be used as a devnum argument.
     List devs = UsbComm.findDevices(-1, -1, null);
     if (!devs.isEmpty()) {
      for (int j=0; j<devs.size(); j++) {
       UsbDevice dev = (UsbDevice)devs.get(j);
       if (j > 0) out.println();
       out.println("Device " + j + ":");
       showDevice(dev);
      }
     }
     else out.println("No devices found");
    }
    break;
   case CMD_SHOWOPEN:
    if (CmndProc.scanArgs(scan, "", args) >= 0) {
     int nOpen = 0;
     for (int j=0; j<openEps.size(); j++) {
      int epAddr = openEps.get(j).intValue();
      if (epAddr >= 0) {
       nOpen++;
       // Bit 7 of a USB endpoint address is the direction bit: set means in (device to host),
       // clear means out.
       out.format("Pipe %s: address 0x%02x (%s)\n", j, epAddr,
          (epAddr&0x80) != 0 ? "in" : "out");
      }
     }
     if (nOpen == 0) out.println("No pipes open");
    }
    break;
   case CMD_RCNTRL:
    if ((found=CmndProc.scanArgs(scan, "IIIIIf", args)) >= 0) {
     // Bit 5 (value 32) is the sixth field, the optional timeout; without it the read waits 1
     // second.
     float timeout = ((found&32) != 0) ? ((Float)args[5]).floatValue() : 1;
     byte[] data = new byte[((Integer)args[4]).intValue()];
     // The four leading arguments are passed in order as request type, request, value and index of
     // a control transfer, and data receives the bytes read.
     int nRead = com.read(((Integer)args[0]).intValue(),((Integer)args[1]).intValue(),
                          ((Integer)args[2]).intValue(),((Integer)args[3]).intValue(),
                          data, (int)(1000*timeout));
     dispData(data, nRead);
    }
    break;
   case CMD_WCNTRL:
    if ((found=CmndProc.scanArgs(scan, "IIIIssssssss", args)) >= 0) {
     // 0xff0 keeps bits 4 to 11, the eight optional hex strings after the four required control
     // fields.
     byte[] data = genData(found&0xff0, args);
     if (data == null) break;
     int nWrite = com.write(((Integer)args[0]).intValue(),((Integer)args[1]).intValue(),
                            ((Integer)args[2]).intValue(),((Integer)args[3]).intValue(),
                            data);
     out.println(nWrite + " bytes written");
    }
    break;
   case CMD_SETCFG:
    if (CmndProc.scanArgs(scan, "I", args) >= 0)
     com.setConfiguration(((Integer)args[0]).intValue());
    break;
   case CMD_SETIF:
    if (CmndProc.scanArgs(scan, "II", args) >= 0)
     com.setInterface(((Integer)args[0]).intValue(),((Integer)args[1]).intValue());
    break;
   case CMD_CLAIM:
    if ((found=CmndProc.scanArgs(scan, "Ii", args)) >= 0)
     com.claim(((Integer)args[0]).intValue(),
               (found&2)!=0 && ((Integer)args[1]).intValue() != 0);
    break;
   case CMD_RELEASE:
    if (CmndProc.scanArgs(scan, "I", args) >= 0)
     com.release(((Integer)args[0]).intValue());
    break;
   default:
    out.println("Command not fully implemented");
    break;
  }
  return true;
 }

 /** Get a device.
  *
  * @param index the device index in the "showbus" list or -1 for the current
  *  device
  * @return the device
  * @throws javax.usb.UsbException if a USB error occurred
  */
 private UsbDevice getDevice(int index) throws UsbException {
  // A negative index asks for the current device, and a message is printed when find has not yet
  // selected one.
  if (index < 0) {
   UsbDevice dev = com.getDevice();
   if (dev==null) out.println("No device active");
   return dev;
  }
  List devs = UsbComm.findDevices(-1, -1, null);
  // Positions are counted in a fresh enumeration, so they match an earlier showbus listing only
  // while the bus and its listing order stay the same.
  if (index < devs.size()) return (UsbDevice)devs.get(index);
  out.println("Device not found");
  return null;
 }

 /** Get a configuration.
  *
  * @param dev the device for the configuration
  * @param cfgNum the configuration number within the device or -1 for the
  *  current configuration
  * @return the configuration
  */
 private UsbConfiguration getConfiguration(UsbDevice dev, int cfgNum) {
  UsbConfiguration cfg;
  // -1 asks for whichever configuration is active; otherwise cfgNum is cast to a byte and looked
  // up as a configuration number.
  if (cfgNum < 0) {
   cfg = dev.getActiveUsbConfiguration();
   if (cfg==null) out.println("No configuration active");
  }
  else {
   cfg = dev.getUsbConfiguration((byte)cfgNum);
   if (cfg==null) out.println("Configuration not found");
  }
  return cfg;
 }

 /** Get an interface.
  *
  * @param cfg the configuration for the interface
  * @param ifNum the interface number within the configuration
  * @param setNum the settings number within the interface or -1 for the
  *  current settings number
  * @return the interface
  * @throws javax.usb.UsbException if a USB error occurred
  */
 private UsbInterface getInterface(UsbConfiguration cfg, int ifNum, int setNum)
     throws UsbException {
  // An interface number gives the interface, from which either the active setting or the requested
  // alternate setting is taken; a miss at either step prints the same message.
  UsbInterface ifc = cfg.getUsbInterface((byte)ifNum);
  if (ifc != null) {
   if (setNum < 0) ifc = ifc.getActiveSetting();
   else ifc = ifc.getSetting((byte)setNum);
  }
  if (ifc==null) out.println("Interface not found");
  return ifc;
 }

 // Display data bytes.
 private void dispData(byte[] data, int count) {
  String cnt = count + " bytes read";
  // pad holds cnt.length()+1 spaces so continuation rows line up under the first byte after the
  // colon; for count 20, "20 bytes read" is 13 characters, giving 14 spaces.
  String pad = String.format("%24s","").substring(0,cnt.length()+1);
  out.print(cnt);
  for (int j=0; j<count; j++) {
   // Bytes are printed 16 per row: index 0 adds the colon, and indexes 16, 32 and so on start a
   // new padded row. With 20 bytes, bytes 0 to 15 are on the first row and 16 to 19 on the second.
   if ((j&0xf) == 0) {
    if (j==0) out.print(":");
    else {
     out.println();
     out.print(pad);
    }
   }
   out.format(" %02x", data[j]&0xff);
  }
  out.println();
 }

 // Generate a data array.  Return null if an error occurs.
 private byte[] genData(int found, Object[] args) {
  // mask starts as a copy of the bits and loses each one whose string parses; any bit left over
  // means a string was rejected.
  int count = 0, mask = found;
  ArrayList list = new ArrayList();
  // found is shifted right each pass, so the loop ends after the highest set bit and j stays equal
  // to the args index.
  for (int j=0; found != 0; j++) {
   if ((found&0x01) != 0) {
    String hex = (String)args[j];
    int leng = hex.length();
    // An odd-length string or a non-hex pair stops the loop with its bit still set in mask, which
    // triggers the error message below.
    if ((leng&1) != 0) break;
    byte[] sData = new byte[leng/2];
    try {
     for (int k=0; k<leng; k+=2) {
      String num = hex.substring(k, k+2);
      sData[k/2] = (byte)Integer.parseInt(num, 16);
     }
    }
    catch (NumberFormatException e) {
     break;
    }
    count += leng/2;
    list.add(sData);
    mask ^= 1<<j;
   }
   found >>= 1;
  }
  if (mask != 0) {
   out.println("Invalid hexadecimal string");
   return null;
  }
  byte[] data = new byte[count];
  int l = 0;
  for (int j=0; j<list.size(); j++) {
   byte[] sData = (byte[])list.get(j);
   for (int k=0; k<sData.length; k++) data[l++] = sData[k];
  }
  return data;
 }

 /** Show a device.
  * 
  * @param dev the device to be shown
  * @throws UsbException if a USB error occurred
  */
 private void showDevice(UsbDevice dev) throws UsbException, UnsupportedEncodingException {
  UsbDeviceDescriptor desc = dev.getUsbDeviceDescriptor();
  out.format("Vendor ID (name)    : 0x%04x (%s)\n", desc.idVendor(),
             dev.getManufacturerString());
  out.format("Product ID (name)   : 0x%04x (%s)\n", desc.idProduct(),
             dev.getProductString());
  out.println("Serial number       : " + dev.getSerialNumberString());
  out.println("Device speed        : " + speedNames.decode(UsbComm.getSpeed(dev)));
  // Descriptor fields are Java bytes, which are signed, so masking with 0xff shows class 255 as
  // 255 rather than -1.
  int cls = desc.bDeviceClass() & 0xff;
  out.format("Device class        : %s (%s)\n", cls, devcNames.decode(cls));
  out.println("Device subclass     : " + (desc.bDeviceSubClass() & 0xff));
  out.println("Device protocol     : " + (desc.bDeviceProtocol() & 0xff));
  // bcdUSB is binary-coded decimal, so printing it as four hex digits shows the release directly,
  // for example 0200.
  out.format("USB release         : %04x\n", desc.bcdUSB());
  out.println("Number of configs   : " + desc.bNumConfigurations());
  out.println("Active config number: " + dev.getActiveUsbConfigurationNumber());
  out.println("Maximum packet size : " + (desc.bMaxPacketSize0() & 0xff));
 }

 /** Show a configuration.
  * 
  * @param cfg the configuration to be shown
  * @throws UsbException if a USB error occurred
  */
 private void showConfiguration(UsbConfiguration cfg)
     throws UsbException, UnsupportedEncodingException {
  UsbConfigurationDescriptor desc = cfg.getUsbConfigurationDescriptor();
  out.format("ConfigNum (name) : %s (%s)\n", desc.bConfigurationValue(),
             cfg.getConfigurationString());
  int attr = desc.bmAttributes() & 0xff;
  String sAttr = "";
  // Each attribute bit known to cfgaNames is tested and its name appended with comma separators,
  // so 0xc0 prints as "0xc0 (Self-powered)" because only the 64 bit is listed among its set bits.
  for (int j=0; j<cfgaNames.count(); j++) {
   int code = cfgaNames.code(j);
   if ((attr & code) != 0) {
    if (!sAttr.equals("")) sAttr += ", ";
    sAttr += cfgaNames.name(j);
   }
  }
  out.format("Attributes       : 0x%02x (%s)\n", attr, sAttr);
  // bMaxPower counts in 2 mA units under the USB standard, so a raw 50 prints as 100 mA.
  out.format("Maximum power    : %s mA\n", 2*(desc.bMaxPower() & 0xff));
  out.println("Number interfaces: " + desc.bNumInterfaces());
 }

 /** Show an interface.
  * 
  * @param ifc the interface to be shown
  * @throws UsbException if a USB error occurred
  */
 private void showInterface(UsbInterface ifc) throws UsbException, UnsupportedEncodingException {
  UsbInterfaceDescriptor desc = ifc.getUsbInterfaceDescriptor();
  out.format("Interface no. (name): %s (%s)\n", desc.bInterfaceNumber(),
             ifc.getInterfaceString());
  out.println("Setting number      : " + desc.bAlternateSetting());
  out.println("Active setting no.  : " + ifc.getActiveSettingNumber());
  out.println("Number of settings  : " + ifc.getNumSettings());
  int cls = desc.bInterfaceClass() & 0xff;
  out.format("Interface class     : %s (%s)\n", cls, ifccNames.decode(cls));
  out.println("Interface subclass  : " + (desc.bInterfaceSubClass() & 0xff));
  out.println("Interface protocol  : " + (desc.bInterfaceProtocol() & 0xff));
  out.println("Number of endpoints : " + desc.bNumEndpoints());
  // Addresses come from the endpoint descriptors of this setting, so the count printed above and
  // this list come from the same descriptor set.
  out.print("Endpoint addressess :");
  List eps = ifc.getUsbEndpoints();
  for (int j=0; j<eps.size(); j++) {
   UsbEndpoint ep = (UsbEndpoint)eps.get(j);
   UsbEndpointDescriptor epDesc = ep.getUsbEndpointDescriptor();
   out.format(" 0x%02x", epDesc.bEndpointAddress());
  }
  out.println();
 }

 /** Show an endpoint.
  * 
  * @param ep the endpoint to be shown
  */
 private void showEndpoint(UsbEndpoint ep) {
  UsbEndpointDescriptor desc = ep.getUsbEndpointDescriptor();
  out.format("Address          : 0x%02x\n", desc.bEndpointAddress());
  int attr = desc.bmAttributes() & 0xff;
  // Only the low two bits of bmAttributes choose the transfer type, so for example 0x02 and 0x06
  // both decode as Bulk.
  out.format("Attributes       : 0x%02x (%s)\n", attr,
             epaNames.decode(attr&0x3));
  out.format("Interval         : %s msec\n", desc.bInterval());
  out.println("Maxm packet size : " + desc.wMaxPacketSize());
 }

}
