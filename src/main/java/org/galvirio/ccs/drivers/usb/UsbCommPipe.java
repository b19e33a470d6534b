package org.galvirio.ccs.drivers.usb;

import javax.usb.UsbConst;
import javax.usb.UsbEndpoint;
import javax.usb.UsbException;
import javax.usb.UsbIrp;
import javax.usb.UsbPipe;

/** An open pipe to a USB endpoint. */
public class UsbCommPipe {

 private final UsbPipe pipe;

 /** Open a pipe.
  *
  * @throws UsbException if the pipe could not be opened
  */
 UsbCommPipe(UsbPipe pipe) throws UsbException {
  pipe.open();
  this.pipe = pipe;
 }

 /** Read data.  On a timeout the transfer is aborted.
  *
  * @param timeout the timeout in milliseconds
  * @return the number of bytes read
  * @throws UsbException if a USB error occurred
  */
 public int read(byte[] data, int timeout) throws UsbException {
  UsbIrp irp = pipe.asyncSubmit(data);
  irp.waitUntilComplete(timeout);
  if (!irp.isComplete()) pipe.abortAllSubmissions();
  else if (irp.isUsbException()) throw irp.getUsbException();
  return irp.getActualLength();
 }

 /** Write data.
  *
  * @return the number of bytes written
  * @throws UsbException if a USB error occurred
  */
 public int write(byte[] data) throws UsbException {
  return pipe.syncSubmit(data);
 }

 /** Read and drop the data waiting on an input pipe.
  *
  * @return the number of bytes dropped
  * @throws UsbException if a USB error occurred
  */
 public int flush() throws UsbException {
  UsbEndpoint ep = pipe.getUsbEndpoint();
  if (ep.getDirection() != UsbConst.ENDPOINT_DIRECTION_IN) return 0;
  byte[] data = new byte[ep.getUsbEndpointDescriptor().wMaxPacketSize()];
  int total = 0, count;
  while ((count = read(data, 10)) > 0) total += count;
  return total;
 }

 /** Close the pipe. */
 public void close() throws UsbException {
  pipe.close();
 }

}
