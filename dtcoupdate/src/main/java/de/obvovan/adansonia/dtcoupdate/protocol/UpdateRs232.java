package de.obvovan.adansonia.dtcoupdate.protocol;

import de.obvovan.adansonia.dtcoupdate.updatefiles.UpdateFiles;

import java.nio.ByteBuffer;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

/**
 * Implementation of the RS232 version.
 */
public class UpdateRs232 extends Update {

    /**
     * Port name is built as COM plus the number, so this only addresses Windows ports.
     */
    private SerialPort serialPort;

    private Integer readTimeout = 1000;
    private Baudrate startingBaudrate = Baudrate.BR_115200;
    private Baudrate targetBaudrate = Baudrate.BR_1M;

    /**
     * Initializes the protocol with the needed flavour.
     *
     * @param serialPort the serial port the cable is connected to.
     * @param updateFiles the update files
     * @param mediator the parent
     */
    public UpdateRs232(int serialPort, UpdateFiles updateFiles, UpdateMediator mediator) {
        super(updateFiles, mediator);
        setSerialPort(serialPort);
    }

    /**
     * Initializes the protocol with the needed flavour.
     *
     * @param serialPort the serial port the cable is connected to.
     * @param mediator the parent
     */
    public UpdateRs232(int serialPort, UpdateMediator mediator) {
        super(mediator);
        setSerialPort(serialPort);
    }

    private void setSerialPort(int serialPort) {
        this.serialPort = new SerialPort("COM" + serialPort);
    }

    @Override
    public void open() throws UpdateException {
        try {
            logger.info("Open connection");
            serialPort.openPort();
            // Every session starts at the low rate; only requestBaudRate moves to the target rate.
            setBaudrate(startingBaudrate);
        } catch (SerialPortException e) {
            throw new UpdateException("Failed to open comport", e);
        }
    }

    private void setBaudrate(Baudrate baudrate) throws SerialPortException {
        logger.info("Switching baudrate to: " + baudrate);
        serialPort.setParams(baudrate.getBaudrate(), SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
    }

    @Override
    public void close() throws UpdateException {
        // Runs the base close first, so a failure there skips closing the port.
        super.close();
        try {
            logger.info("Close connection");
            if (serialPort.isOpened()) {
                serialPort.closePort();
            }
        } catch (SerialPortException e) {
            throw new UpdateException("Failed to close comport", e);
        }
    }

    @Override
    public void abort() {
        // Status is set before closing so receiveInternal sees the abort and returns empty instead
        // of failing.
        updateUpdateStatus(UpdateStatus.SW_UPDATE_ABORTED_BY_USER);
        logger.info("Abort received");
        try {
            serialPort.closePort();
        } catch (SerialPortException e) {
            logger.error("Failure on closing cable connection", e);
        }
    }

    @Override
    protected void sendBytesInternal(byte[] array) throws UpdateException {
        try {
            // Stored without the checksum byte.
            lastMessage = array;

            // Copy array and add CS
            byte[] arr = new byte[array.length + 1];
            System.arraycopy(array, 0, arr, 0, array.length);
            // Generate CS
            arr[arr.length - 1] = getCS(array);

            // Frame on the wire is the message followed by one checksum byte.
            serialPort.writeBytes(arr);
        } catch (SerialPortException e) {
            throw new UpdateException("Failed to send bytes", e);
        }
    }

    @Override
    protected byte[] receiveInternal() throws UpdateException {
        try {
            ByteBuffer buf = ByteBuffer.allocate(4096);

            // With a 1000 ms read timeout, 60 tries give up after about a minute of silence.
            int readLimit = 60;
            int readCounter = 0;

            // Wait for message to come.
            do {
                try {
                    // Asks only for what is still missing of the 5-byte header.
                    byte[] read = serialPort.readBytes(5 - buf.position(), readTimeout);
                    buf.put(read);
                    // If we received anything, this is a proper answer
                    if (read.length != 0) {
                        // Leaves the loop on any data, even less than 5 bytes; the header is then
                        // completed by the blocking read below.
                        break;
                    }
                } catch (SerialPortTimeoutException e) {
                    logger.trace("Cable Timout", e);
                }
                if (updateStatus == UpdateStatus.SW_UPDATE_ABORTED_BY_USER) {
                    logger.info("Aborted");
                    // An empty array signals abort, interrupt or timeout rather than an exception.
                    return new byte[0];
                }
                if (Thread.interrupted()) {
                    logger.info("Interrupted");
                    return new byte[0];
                } else if (++readCounter >= readLimit) {
                    logger.info("Cable Timout Sim");
                    return new byte[0];
                }
            } while (buf.position() < 5);

            // Extract length form message
            buf.rewind();
            // Byte 3 of the header is the payload length, read unsigned (0 to 255).
            int dataLength = buf.get(3) & 0xFF;
            buf.position(5);

            // Read until we have all data we need
            while (buf.position() < 5 + dataLength) {
                // Read the max number
                byte[] read = serialPort.readBytes(5 + dataLength - buf.position());
                buf.put(read);
            }
            buf.flip();
            byte[] out = new byte[buf.limit()];
            buf.get(out);
            return out;
        } catch (SerialPortException e) {
            throw new UpdateException("Failed to receive", e);
        }
    }

    @Override
    protected void requestBaudRate(byte[] data) throws UpdateException {
        try {
            // Check if answer is valid
            validateHeaderNoCP(data, (byte) 0);
            // build a request for high speed - the answer should be sent at low speed
            ByteBuffer bb = ByteBuffer.allocate(5);
            // Fixed header of the speed request; the marker byte that follows picks the rate.
            bb.putInt(0x31000001);
            bb.put(targetBaudrate.getMarkerByte());
            // This is still sent at the low speed.
            sendBytes(bb);
            // wait 20 ms before switching speed.
            Thread.sleep(20);
            // switch to the target speed - the next communication should be at high speed.
            setBaudrate(targetBaudrate);
        } catch (SerialPortException | InterruptedException e) {
            throw new UpdateException("Failed baud rate switch", e);
        }
    }

    @Override
    protected void resetBaudrate() throws UpdateException {
        // reset to the low speed - to get the device into a know state.
        try {
            // Returns the port to the starting rate so the next exchange matches a device that has
            // also dropped back.
            setBaudrate(startingBaudrate);
        } catch (SerialPortException e) {
            throw new UpdateException("Failed baud rate switch", e);
        }
    }

    /**
     * Type help for the speed change.
     */
    private enum Baudrate {
        /**
         * Marker bytes are what the device receives in the speed request; the int is the port
         * rate.
         */
        BR_115200((byte) 0x01, 115200),
        BR_500k((byte) 0x02, 500000),
        BR_1M((byte) 0x03, 1000000);

        private byte markerByte;
        private int baudrate;

        Baudrate(byte markerByte, int baudrate) {
            this.markerByte = markerByte;
            this.baudrate = baudrate;
        }

        public byte getMarkerByte() {
            return markerByte;
        }

        public int getBaudrate() {
            return baudrate;
        }
    }
}
