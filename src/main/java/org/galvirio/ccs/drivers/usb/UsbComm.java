package org.galvirio.ccs.drivers.usb;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.usb.UsbConfiguration;
import javax.usb.UsbConst;
import javax.usb.UsbControlIrp;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbEndpoint;
import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;
import javax.usb.util.StandardRequest;

/** A small driver for USB devices over the javax.usb API.  Commands act on
 *  the current device, chosen by findDevice.
 */
public class UsbComm {

 private UsbDevice dev;

 /** Construct a UsbComm object.
  *
  * @throws UsbException if the USB services are not available
  */
 public UsbComm() throws UsbException {
  UsbHostManager.getUsbServices();
 }

 /** Find the devices below the root hub, hubs included.
  *
  * @param vid the vendor ID, or -1 for any
  * @param pid the product ID, or -1 for any
  * @param serial the serial number, or null for any
  * @return the matching devices
  * @throws UsbException if a USB error occurred
  */
 public static List findDevices(int vid, int pid, String serial) throws UsbException {
  List<UsbDevice> devs = new ArrayList<UsbDevice>();
  addDevices(UsbHostManager.getUsbServices().getRootUsbHub(), vid, pid, serial, devs);
  return devs;
 }

 // Add the matching devices below a hub to a list.
 private static void addDevices(UsbHub hub, int vid, int pid, String serial,
                                List<UsbDevice> devs) throws UsbException {
  for (Object obj : hub.getAttachedUsbDevices()) {
   UsbDevice dv = (UsbDevice)obj;
   UsbDeviceDescriptor desc = dv.getUsbDeviceDescriptor();
   if ((vid < 0 || (desc.idVendor() & 0xffff) == vid)
       && (pid < 0 || (desc.idProduct() & 0xffff) == pid)
       && (serial == null || serial.equals(getSerial(dv))))
    devs.add(dv);
   if (dv.isUsbHub()) addDevices((UsbHub)dv, vid, pid, serial, devs);
  }
 }

 // Get a device's serial number, or null if it cannot be read.
 private static String getSerial(UsbDevice dv) {
  try {
   return dv.getSerialNumberString();
  }
  catch (UsbException | UnsupportedEncodingException e) {
   return null;
  }
 }

 /** Find a device and make it the current one.
  *
  * @return the device, or null if none matches
  * @throws UsbException if a USB error occurred
  */
 public UsbDevice findDevice(int vid, int pid, String serial) throws UsbException {
  List devs = findDevices(vid, pid, serial);
  if (devs.isEmpty()) return null;
  dev = (UsbDevice)devs.get(0);
  return dev;
 }

 /** Get the current device, or null if there is none. */
 public UsbDevice getDevice() {
  return dev;
 }

 // Get the current device, which must be there.
 private UsbDevice device() throws UsbException {
  if (dev == null) throw new UsbException("No device active");
  return dev;
 }

 // Get an interface of the active configuration.
 private UsbInterface getInterface(int iface) throws UsbException {
  UsbConfiguration cfg = device().getActiveUsbConfiguration();
  if (cfg == null) throw new UsbException("No configuration active");
  UsbInterface ifc = cfg.getUsbInterface((byte)iface);
  if (ifc == null) throw new UsbException("Interface not found");
  return ifc;
 }

 /** Open a pipe to an endpoint of an interface's active setting.
  *
  * @param iface the interface number
  * @param epaddr the endpoint address
  * @return the open pipe
  * @throws UsbException if a USB error occurred
  */
 public UsbCommPipe open(int iface, int epaddr) throws UsbException {
  UsbEndpoint ep = getInterface(iface).getActiveSetting().getUsbEndpoint((byte)epaddr);
  if (ep == null) throw new UsbException("Endpoint not found");
  return new UsbCommPipe(ep.getUsbPipe());
 }

 // Create a control request on the current device.
 private UsbControlIrp control(int type, int rqst, int value, int index, byte[] data)
     throws UsbException {
  UsbControlIrp irp = device().createUsbControlIrp((byte)type, (byte)rqst, (short)value,
                                                   (short)index);
  irp.setData(data);
  return irp;
 }

 /** Read data with a control transfer.
  *
  * @param timeout the timeout in milliseconds
  * @return the number of bytes read
  * @throws UsbException if a USB error occurred
  */
 public int read(int type, int rqst, int value, int index, byte[] data, int timeout)
     throws UsbException {
  UsbControlIrp irp = control(type, rqst, value, index, data);
  dev.asyncSubmit(irp);
  irp.waitUntilComplete(timeout);
  if (irp.isUsbException()) throw irp.getUsbException();
  return irp.getActualLength();
 }

 /** Write data with a control transfer.
  *
  * @return the number of bytes written
  * @throws UsbException if a USB error occurred
  */
 public int write(int type, int rqst, int value, int index, byte[] data) throws UsbException {
  UsbControlIrp irp = control(type, rqst, value, index, data);
  dev.syncSubmit(irp);
  return irp.getActualLength();
 }

 /** Set the current device's configuration. */
 public void setConfiguration(int cfg) throws UsbException {
  StandardRequest.setConfiguration(device(), (short)cfg);
 }

 /** Set the alternate setting of an interface. */
 public void setInterface(int iface, int alt) throws UsbException {
  StandardRequest.setInterface(device(), (short)iface, (short)alt);
 }

 /** Claim an interface, forcing the claim if asked to. */
 public void claim(int iface, boolean force) throws UsbException {
  getInterface(iface).claim(ifc -> force);
 }

 /** Release an interface. */
 public void release(int iface) throws UsbException {
  getInterface(iface).release();
 }

 /** Get a device's speed code: 0 none, 1 unknown, 2 low or 3 full. */
 public static int getSpeed(UsbDevice dv) {
  Object speed = dv.getSpeed();
  return speed == UsbConst.DEVICE_SPEED_UNKNOWN ? 1 : speed == UsbConst.DEVICE_SPEED_LOW ? 2
          : speed == UsbConst.DEVICE_SPEED_FULL ? 3 : 0;
 }

}
