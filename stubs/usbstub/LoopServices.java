/*
 * Stand-in for the host's USB stack and a device, for machines with no USB bus: a javax.usb
 * implementation whose root hub holds two loopback test devices, serial numbers LB01 and LB02.
 * Bytes written to bulk OUT endpoint 0x02 come back on bulk IN endpoint 0x81; a vendor OUT
 * control request stores its data and a vendor IN request returns it. Only the members that the
 * project calls are filled in.
 */
package usbstub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.usb.*;
import javax.usb.event.UsbServicesListener;
import javax.usb.util.DefaultUsbControlIrp;
import javax.usb.util.DefaultUsbIrp;

import org.usb4java.javax.descriptors.SimpleUsbConfigurationDescriptor;
import org.usb4java.javax.descriptors.SimpleUsbDeviceDescriptor;
import org.usb4java.javax.descriptors.SimpleUsbEndpointDescriptor;
import org.usb4java.javax.descriptors.SimpleUsbInterfaceDescriptor;

/** The UsbServices named by stubs/javax.usb.properties. */
public class LoopServices implements UsbServices {

 private static final UsbDeviceDescriptor devDesc = new SimpleUsbDeviceDescriptor((byte)18,
  (byte)1, (short)0x0200, (byte)0, (byte)0, (byte)0, (byte)64, (short)0xfff0, (short)1,
  (short)0x0100, (byte)1, (byte)2, (byte)3, (byte)1);
 // Self-powered, 100 mA
 private static final UsbConfigurationDescriptor cfgDesc = new SimpleUsbConfigurationDescriptor(
  (byte)9, (byte)2, (short)41, (byte)1, (byte)1, (byte)4, (byte)0xc0, (byte)50);
 private static final UsbInterfaceDescriptor[] setDescs = {
  new SimpleUsbInterfaceDescriptor((byte)9, (byte)4, (byte)0, (byte)0, (byte)2, (byte)0xff,
                                   (byte)0, (byte)0, (byte)5),
  new SimpleUsbInterfaceDescriptor((byte)9, (byte)4, (byte)0, (byte)1, (byte)0, (byte)0xff,
                                   (byte)0, (byte)0, (byte)5)};
 private static final UsbEndpointDescriptor[] epDescs = {
  new SimpleUsbEndpointDescriptor((byte)7, (byte)5, (byte)0x02, (byte)2, (short)64, (byte)0),
  new SimpleUsbEndpointDescriptor((byte)7, (byte)5, (byte)0x81, (byte)2, (short)64, (byte)0)};

 private final List<UsbDevice> devs = List.of(new Loop("LB01").dev, new Loop("LB02").dev);
 private final UsbHub root = proxy(UsbHub.class, (p, m, a) -> switch (m.getName()) {
  case "getAttachedUsbDevices" -> devs;
  case "isUsbHub" -> true;
  // Any other UsbHub method throws in this stub, whereas javax.usb hubs implement all of them.
  default -> throw new UnsupportedOperationException(m.getName());
 });

 public UsbHub getRootUsbHub() {
  return root;
 }

 /**
  * Listeners are ignored here; javax.usb services keep them and tell them when devices attach or
  * detach.
  */
 public void addUsbServicesListener(UsbServicesListener listener) {
 }

 public void removeUsbServicesListener(UsbServicesListener listener) {
 }

 public String getApiVersion() {
  return "1.0.2";
 }

 public String getImpVersion() {
  return "1.0";
 }

 public String getImpDescription() {
  return "Loopback stand-in";
 }

 // Make an object of the given interfaces whose calls go to a handler.
 private static <T> T proxy(Class<T> type, InvocationHandler handler, Class<?>... more) {
  Class<?>[] types = Arrays.copyOf(more, more.length + 1);
  types[more.length] = type;
  return type.cast(Proxy.newProxyInstance(LoopServices.class.getClassLoader(), types, handler));
 }

 /** One loopback device and its state. */
 private static class Loop {

  private int cfg = 1, alt;  // active configuration value (0 unconfigured) and setting
  private boolean claimed;
  private final ArrayDeque<Byte> bytes = new ArrayDeque<Byte>();  // written, not yet read
  private final ArrayDeque<UsbIrp> reads = new ArrayDeque<UsbIrp>();  // pending IN transfers
  private final HashMap<Byte, byte[]> stored = new HashMap<Byte, byte[]>();  // vendor data
  private final UsbInterface[] sets = {setting(0), setting(1)};
  private final UsbConfiguration conf = proxy(UsbConfiguration.class,
                                              (p, m, a) -> switch (m.getName()) {
   case "getUsbConfigurationDescriptor" -> cfgDesc;
   case "getConfigurationString" -> "Loopback";
   case "getUsbInterface" -> a[0].equals((byte)0) ? sets[alt] : null;
   default -> throw new UnsupportedOperationException(m.getName());
  });
  private final UsbDevice dev;

  Loop(String serial) {
   dev = proxy(UsbDevice.class, (p, m, a) -> switch (m.getName()) {
    case "isUsbHub" -> false;
    case "getUsbDeviceDescriptor" -> devDesc;
    case "getManufacturerString" -> "Loopback Labs";
    case "getProductString" -> "USB loopback tester";
    case "getSerialNumberString" -> serial;
    case "getSpeed" -> UsbConst.DEVICE_SPEED_FULL;
    case "getActiveUsbConfigurationNumber" -> (byte)cfg;
    case "getActiveUsbConfiguration" -> cfg == 1 ? conf : null;
    case "getUsbConfiguration" -> a[0].equals((byte)1) ? conf : null;
    case "createUsbControlIrp" -> new DefaultUsbControlIrp((Byte)a[0], (Byte)a[1], (Short)a[2],
                                                           (Short)a[3]);
    case "asyncSubmit" -> control((UsbControlIrp)a[0]);
    case "syncSubmit" -> done(control((UsbControlIrp)a[0]));
    default -> throw new UnsupportedOperationException(m.getName());
   });
  }

  // Make alternate setting num of interface 0.
  private UsbInterface setting(int num) {
   List<UsbEndpoint> eps = num == 0 ? List.of(endpoint(0), endpoint(1)) : List.of();
   return proxy(UsbInterface.class, (p, m, a) -> switch (m.getName()) {
    case "getUsbInterfaceDescriptor" -> setDescs[num];
    case "getInterfaceString" -> "Bulk loopback";
    case "getActiveSettingNumber" -> (byte)alt;
    case "getActiveSetting" -> sets[alt];
    case "getSetting" -> a[0].equals((byte)0) || a[0].equals((byte)1) ? sets[(Byte)a[0]] : null;
    case "getNumSettings" -> sets.length;
    case "getUsbEndpoints" -> eps;
    case "getUsbEndpoint" -> eps.stream()
     .filter(ep -> a[0].equals(ep.getUsbEndpointDescriptor().bEndpointAddress()))
     .findFirst().orElse(null);
    case "claim" -> {
     if (claimed && !((UsbInterfacePolicy)a[0]).forceClaim((UsbInterface)p))
      throw new UsbClaimException("Interface already claimed");
     yield claimed = true;
    }
    case "release" -> {
     if (!claimed) throw new UsbClaimException("Interface not claimed");
     yield claimed = false;
    }
    default -> throw new UnsupportedOperationException(m.getName());
   });
  }

  // Make endpoint i, which is its own pipe.
  private UsbEndpoint endpoint(int i) {
   return proxy(UsbEndpoint.class, (p, m, a) -> switch (m.getName()) {
    case "getUsbEndpointDescriptor" -> epDescs[i];
    case "getDirection" -> (byte)(epDescs[i].bEndpointAddress() & UsbConst.ENDPOINT_DIRECTION_MASK);
    case "getUsbPipe", "getUsbEndpoint" -> p;
    // The pipe keeps no open state, so submitting before open or after close still works here. In
    // javax.usb that throws UsbNotOpenException.
    case "open" -> {
     if (!claimed) throw new UsbNotClaimedException("Interface not claimed");
     yield null;
    }
    // Here close only ends the pending reads and leaves the pipe usable.
    case "close", "abortAllSubmissions" -> abort();
    case "asyncSubmit" -> submit(i, (byte[])a[0]);
    case "syncSubmit" -> done(submit(i, (byte[])a[0])).getActualLength();
    default -> throw new UnsupportedOperationException(m.getName());
   }, UsbPipe.class);
  }

  // Wait for a request and throw its error.
  private static UsbIrp done(UsbIrp irp) throws UsbException {
   irp.waitUntilComplete();
   if (irp.isUsbException()) throw irp.getUsbException();
   return irp;
  }

  // Carry out a control request.
  private synchronized UsbIrp control(UsbControlIrp irp) {
   int type = irp.bmRequestType() & 0xff, val = irp.wValue(), off = irp.getOffset(), count = 0;
   byte rqst = irp.bRequest();
   byte[] data = stored.get(rqst);
   if (type == 0 && rqst == UsbConst.REQUEST_SET_CONFIGURATION && (val == 0 || val == 1)) {
    cfg = val;
    alt = 0;
   }
   else if (type == 1 && rqst == UsbConst.REQUEST_SET_INTERFACE && cfg == 1 && irp.wIndex() == 0
            && (val == 0 || val == 1)) alt = val;
   else if (type == 0x40) {
    count = irp.getLength();
    stored.put(rqst, Arrays.copyOfRange(irp.getData(), off, off + count));
   }
   else if (type == 0xc0 && data != null) {
    count = Math.min(irp.getLength(), data.length);
    System.arraycopy(data, 0, irp.getData(), off, count);
   }
   else irp.setUsbException(new UsbStallException());
   irp.setActualLength(count);
   irp.complete();
   return irp;
  }

  // Submit a transfer on endpoint i: OUT data is queued, IN data waits for it.
  private synchronized UsbIrp submit(int i, byte[] data) {
   UsbIrp irp = new DefaultUsbIrp(data);
   if (i == 0) {
    for (byte b : data) bytes.add(b);
    irp.setActualLength(data.length);
    irp.complete();
   }
   else reads.add(irp);
   while (!reads.isEmpty() && !bytes.isEmpty()) {
    UsbIrp read = reads.remove();
    int count = Math.min(read.getLength(), bytes.size());
    for (int j=0; j<count; j++) read.getData()[read.getOffset() + j] = bytes.remove();
    read.setActualLength(count);
    read.complete();
   }
   return irp;
  }

  // End the pending IN transfers.
  private synchronized Object abort() {
   for (UsbIrp irp : reads) {
    irp.setUsbException(new UsbAbortException());
    irp.complete();
   }
   reads.clear();
   return null;
  }

 }

}
