/*
 * Drives the host side of a binary command exchange with a tachograph unit: certificate
 * authentication, transport-key hand-over and chunked streaming of an update file. A caller loops
 * on receiveMessage, which reads one message, dispatches on its first byte and writes the reply
 * through the abstract transport methods subclasses supply. Handlers share state through fields.
 * startCommunication records the versions that later pick header lengths and framing, the ACR
 * handlers share the certificate buffer and position, and startUTPFDownload opens the file channel
 * that transferDataRequest reads. Status and progress go to an optional mediator, which can also
 * supply the transport key.
 */
package de.obvovan.adansonia.dtcoupdate.protocol;

import de.obvovan.adansonia.dtcoupdate.DtcoUpdateException;
import de.obvovan.adansonia.dtcoupdate.Helper;
import de.obvovan.adansonia.dtcoupdate.LoggerOverwrite;
import de.obvovan.adansonia.dtcoupdate.updatefiles.UpdateFiles;
import de.obvovan.adansonia.dtcoupdate.updatefiles.certificate.Certificate;
import de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey.TransportKey;
import de.obvovan.adansonia.dtcoupdate.updatefiles.upf.UpfFile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The password future is the one hand-off between threads: receiveMessage blocks on it inside
 * transferACR1aAfterPassword until another caller completes or cancels it through setPassword.
 */
public abstract class Update {
    /**
     * Replaced in the constructor by whatever LoggerOverwrite returns, so subclasses logging
     * through this field follow that override.
     */
    protected Logger logger = LoggerFactory.getLogger(Update.class);

    /**
     * Sent verbatim by resendLastMessage and transferDataRequestLastMessage; resetState sets it
     * back to null.
     */
    protected byte[] lastMessage;

    /* for certificate communication */
    private byte[] zValue;
    /**
     * Certificate data returned by getCertificateData for the accepted password, streamed in
     * chunks by transferACR2b; certSize holds its length and is zeroed after the last chunk.
     */
    byte[] certSendBuffer = null;
    private int certSize = 0;
    // certSendPos points to the next byte to send.
    private int certSendPos = 0;
    /**
     * One-based chunk counter echoed in every certificate chunk; the value 1 also makes
     * transferACR2b restart reading at offset 0.
     */
    private int certSubMessage = 1;

    /**
     * Empty when no mediator was given; every mediator call in this class is guarded by isPresent.
     */
    private Optional<UpdateMediator> mediator;
    /**
     * Stays null until the first startCommunication, and that null check is what limits identity
     * recording to the first start.
     */
    private Integer tachoSerial;

    // The software version reported by the tacho in startCommunication.
    private Short tachoSoftwareVersion;
    /**
     * Full 16-bit SWUM version, handed to the certificate for its version check before any
     * password is used.
     */
    private Short tachoSwumVersion;

    /**
     * High byte of the SWUM version from startCommunication. A value of 5 or more switches to the
     * newer framing: other header lengths, a file-type byte, 16-bit chunk lengths, 384-byte
     * transport keys and a possible baud-rate reset.
     */
    protected byte swumMajorVersion = 0;

    // This byte encodes if a base or swum file was requested. Use like this:
    // if( requestedFileType == 0 || requestedFileType == 3 ) { base; }
    // if( requestedFileType == 2 ) { swum; }
    protected byte requestedFileType = 0;

    /* fuer SWUM download */
    private long utpfSubMessage = 0;
    /**
     * Sum of requested chunk lengths, used only as the numerator for progress.
     */
    private long utpfWorkDone = 0;
    /**
     * Kept so resetMDFile can reopen the same file and restart the download from its first byte.
     */
    private Path utpFilePath = null;
    private long utpfFileSize = 0;

    /**
     * Positioned at the next unsent file byte; each chunk request reads from the current position,
     * so chunks leave in file order.
     */
    protected SeekableByteChannel utpfByteChannel;

    // represents the update status, reported to the mediator
    protected UpdateStatus updateStatus = UpdateStatus.UNKNOWN;
    /**
     * Last ratio computed by updateProgress, returned as is by getUpdateProgress.
     */
    private double progress;

    private Certificate certificate;
    /**
     * Completed by setPassword; transferACR1aAfterPassword swaps in a fresh one after a rejected
     * password.
     */
    private CompletableFuture<String> certificatePasswordFuture;
    private TransportKey transportKey;
    private UpfFile baseUpfFile;
    private UpfFile swumUpfFile;

    /**
     * Compared with tachoSoftwareVersion in stopUTPFDownloadRequest to decide whether
     * resetBaudrate runs.
     */
    private static int RESET_BAUDRATE_VERSION_THRESHOLD = 4126;

    private static final String ERROR_UTPF_FILE_ACCESS = "Failed to read utpf file";

    public Update(UpdateFiles updateFiles) {
        this(updateFiles, null);
    }

    public Update(UpdateMediator mediator) {
        this(null, mediator);
    }

    /**
     * The logger override comes first so that any logging during setup already uses it.
     */
    public Update(UpdateFiles updateFiles, UpdateMediator mediator) {
        logger = LoggerOverwrite.getInstance().returnLoggerOverride(logger);
        // Must exist before setUpdateFiles runs, because that calls setPassword, which completes
        // or cancels this future.
        certificatePasswordFuture = new CompletableFuture<String>();
        if (updateFiles != null) {
            setUpdateFiles(updateFiles);
        }
        this.mediator = Optional.ofNullable(mediator);
        // Announces the initial UNKNOWN status so the mediator starts from a known state.
        if (this.mediator.isPresent()) {
            this.mediator.get().updateUpdateStatus(updateStatus);
        }
    }

    /**
     * Fetches a key only when none is held and a mediator exists; a failed fetch leaves the key
     * null, which the key handlers answer with their no-key reply.
     */
    private void updateTransportKeyInternal() {
        if (transportKey != null) {
            // already have a transport key
            return;
        }
        if (mediator.isPresent()) {
            try {
                // tachoSerial is still null if no startCommunication has been handled yet.
                transportKey = mediator.get().getTransportKey(tachoSerial);
            } catch (DtcoUpdateException e) {
                logger.warn("Failed to fetch transport key from mediator");
                transportKey = null;
            }
        }
    }

    /**
     * Open the connection or whatever resource that is used to communicate with the device.
     */
    public abstract void open() throws UpdateException;

    /**
     * Close the connection or whatever resource that is used to communicate with the device.
     */
    public void close() throws UpdateException {
        // Releases only the update-file channel; a subclass overriding close to release its
        // transport would call this as well.
        closeUtpfByteChannel();
    }

    /**
     * Trigger update to stop ASAP and leave the device in a state so that it might be attempted to update again. This
     * should *NOT* abort the update including setting the status to aborted.
     */
    public abstract void abort();

    /**
     * Final, so every outgoing message is logged before it reaches the subclass transport.
     */
    protected final void sendBytes(byte[] array) throws UpdateException {
        logger.debug("SEND " + Helper.convertByteArrayToString(array));
        sendBytesInternal(array);
    }

    protected abstract void sendBytesInternal(byte[] array) throws UpdateException;

    /**
     * Sends the whole backing array regardless of position, so the allocated size fixes the
     * message length and any unfilled bytes go out as zero.
     */
    protected void sendBytes(ByteBuffer buffer) throws UpdateException {
        sendBytes(buffer.array());
    }

    /**
     * ByteBuffer defaults to big-endian, so the most significant byte of the command goes out
     * first.
     */
    protected void send4ByteResponse(int command) throws UpdateException {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.putInt(command);

        sendBytes(bb);
    }

    /**
     * Final, so every incoming message is logged no matter which transport produced it.
     */
    protected final byte[] receive() throws UpdateException {
        byte[] bytes = receiveInternal();
        logger.debug("REC  " + Helper.convertByteArrayToString(bytes));
        return bytes;
    }

    protected abstract byte[] receiveInternal() throws UpdateException;

    /**
     * Every update status change should be processed through here to ensure informative log messages are
     * written and the mediator is updated with the newest information.
     */
    protected void updateUpdateStatus(UpdateStatus updateStatus) {
        this.updateStatus = updateStatus;
        logger.info(String.format("Set update status to %1$s", updateStatus.toString()));
        if (mediator.isPresent()) {
            mediator.get().updateUpdateStatus(updateStatus);
        }
    }

    /**
     * Uses double division, so a max of 0 yields NaN or Infinity instead of throwing; for example
     * 488 of 1000 bytes gives 0.488.
     */
    protected void updateProgress(long workDone, long max) {
        this.progress = (double) workDone / max;
        if (mediator.isPresent()) {
            mediator.get().updateProgress(this.progress);
        }
    }

    /**
     * Return the current file transfer progress of the current update.
     * A value in [0, 1] means that progress has been made. This does not mean that the transfer is done or that the
     * update even successfully completes.
     */
    public double getUpdateProgress() {
        return progress;
    }

    /**
     * Returns true when the caller should read the next message and false when the exchange should
     * end. Validation failures and handler errors surface as UpdateException after the handler has
     * sent its error reply.
     */
    public boolean receiveMessage(boolean stop) throws UpdateException {
        boolean ret = false;
        byte[] data;

        // Once either status is current, no further message is read and false is returned.
        if (updateStatus == UpdateStatus.PASSWORDINPUT_CANCELD ||
            updateStatus == UpdateStatus.SW_UPDATE_ABORTED_BY_USER) {
            return ret;
        }

        try {
            data = receive();
        } catch (Exception e) {
            // An exception from the blocking read is swallowed only when the user abort status was
            // set while waiting; otherwise it propagates.
            if (updateStatus == UpdateStatus.SW_UPDATE_ABORTED_BY_USER) {
                // the user aborted while the read was blocking
                return false;
            }
            throw e;
        }

        // A null or empty read gets no reply and ends the loop.
        if (data == null || data.length == 0) {
            return false;
        }

        if (transportKey == null && !mediator.isPresent()) {
            // Neither a transport key nor a mediator to fetch one from: wait 2 s before handling the message.
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                logger.warn("Interrupted update files wait period", e);
                return false;
            }
        }

        // Java bytes are signed, so a command byte 0xAA arrives as -86 and 0xFF as -1.
        switch (data[0]) {
            case 1:
                logger.info("    receive startCommunication");
                startCommunication(data);
                ret = true;
                break;

            case 3:
                logger.info("    receive stopCommunication");
                stopCommunication(data);
                // wir beenden unser kommunikationsfenster, nach stopCommunication sollte nicht weitergelesen werden
                ret = false;
                break;

            case 5:
                logger.info("    receive transferACR1aBeforePassword");
                transferACR1aBeforePassword(data);

                // The mediator learns that a password is awaited before transferACR1aAfterPassword
                // blocks on the future.
                updateUpdateStatus(UpdateStatus.PASSWORDINPUT);

                ret = transferACR1aAfterPassword();
                break;

            case 7:
                logger.info("    receive transferACR1b");
                transferACR1b(data);
                ret = true;
                break;

            case 9:
                logger.info("    receive transferACR2a");
                transferACR2a(data);
                ret = true;
                break;

            case 11:
                logger.info("    receive transferACR2b");
                transferACR2b(data);
                ret = true;
                break;

            case 23:
                logger.info("    receive getTransportKey");
                getTransportKey(data);
                ret = true;
                break;

            case 27:
                logger.info("    receive startUTPFDownload");
                startUTPFDownload(data);
                ret = true;
                break;

            case 31:
                transferDataRequest(data, stop);
                ret = true;
                break;

            case 29:
                logger.info("    receive swVersionRequest");
                // dtco1xCommandNotSupported always throws after its reply, so these cases end in
                // UpdateException and their ret value is never returned.
                dtco1xCommandNotSupported();
                ret = true;
                break;

            case 13:
                logger.info("    receive openFileRequest");
                dtco1xCommandNotSupported();
                ret = true;
                break;

            case 15:
                logger.info("    receive writeData");
                dtco1xCommandNotSupported();
                ret = true;
                break;

            case 17:
                logger.info("    receive readData");
                dtco1xCommandNotSupported();
                ret = true;
                break;

            case 19:
                logger.info("    receive setFile");
                dtco1xCommandNotSupported();
                ret = true;
                break;

            case 21:
                logger.info("    receive closeFile");
                dtco1xCommandNotSupported();
                ret = true;
                break;

            case -86:
                logger.info("    receive resetMD");
                resetMD(data);
                ret = true;
                break;

            case 50:
                logger.info("    receive getTransportKey R3R4 1st request");
                getTransportKeyR3R41st(data);
                ret = true;
                break;

            case 52:
                logger.info("    receive getTransportKey R3R4 2nd request");
                getTransportKeyR3R42nd(data);
                ret = true;
                break;

            case 48:
                logger.info("    receive baudRateRequest");
                requestBaudRate(data);
                ret = true;
                break;

            case 35:
                logger.info("    receive stopSUTPFDownloadRequest");
                stopUTPFDownloadRequest(data);
                ret = true;
                break;

            case 37:
                logger.info("    receive endOfUpdate");
                endOfUpdate(data);
                ret = true;
                break;

            case 33:
                logger.info("    receive resetMDFile");
                resetMDFile(data);
                ret = true;
                break;

            case 39:
                logger.info("    receive resendLastMessage");
                resendLastMessage(data);
                ret = true;
                break;

            case 40:
                logger.info("    receive abortUpdate");
                abortUpdate(data);
                ret = true;
                break;

            // 0xFF bytes get no reply and reading simply continues.
            case -1:
                logger.info("    receive 0xFF");
                ret = true;
                break;

            // Unknown commands get no reply and end the loop.
            default:
                logger.info("    receive unknown:");
                logger.info("    0x" + Helper.convertByteArrayToString(data));
                ret = false;
                break;
        }
        return ret;
    }

    /**
     * Called when the binary reads a startCommunication command.
     * <p>
     * Will init the software version number that is later used to decide which protocol is spoken to the binary.
     */
    protected void startCommunication(byte[] data) throws UpdateException {
        // Expects length byte 8 and reads up to offset 11, so the message needs at least 12 bytes.
        validateHeaderNoCP(data, (byte) 8);

        updateUpdateStatus(UpdateStatus.UNKNOWN);
        this.utpfSubMessage = 0;
        this.swumMajorVersion = 0;

        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.position(4);
        // Little-endian fields: serial at 4..7, software version at 8..9, SWUM version at 10..11.
        int serial = bb.getInt();
        short swVersion = bb.getShort();
        // The SWUM version is read as one short and then re-read as two bytes. With bytes 10 =
        // 0x03 and 11 = 0x05, swumVersion is 0x0503, minor is 3 and major is 5.
        int pos = bb.position();
        short swumVersion = bb.getShort();
        bb.position(pos);
        byte swumMinorVersion = bb.get();
        swumMajorVersion = bb.get();

        // Later starts keep the first unit's identity, although swumMajorVersion and the mediator
        // values are still refreshed from each start.
        if (tachoSerial == null) {
            logger.info(String.format("DTCO Version = %04X", swVersion));
            logger.info(String.format("SWUM Version = %1$02X%2$02X", swumMajorVersion, swumMinorVersion));
            logger.info(String.format("Serial Number = %d", serial));
            tachoSerial = Integer.valueOf(serial);
            tachoSoftwareVersion = Short.valueOf(swVersion);
            tachoSwumVersion = Short.valueOf(swumVersion);
        }

        if (mediator.isPresent()) {
            mediator.get().updateDtcoSwVersion(swVersion);
            mediator.get().updateDtcoSerial(serial);
        }

        // Runs after tachoSerial is known, so a mediator key lookup gets the unit's serial.
        updateTransportKeyInternal();

        send4ByteResponse(33554432);
    }

    protected void stopCommunication(byte[] data) throws UpdateException {
        // Acknowledges only; receiveMessage returns false afterwards, so reading stops.
        validateHeaderNoCP(data, (byte) 0);

        send4ByteResponse(67108864);
    }

    protected void transferACR1aBeforePassword(byte[] data) throws UpdateException {
        // Length byte 16; bytes 4 to 19 are copied as the challenge later passed to
        // getCertificateData, and the certificate chunk state starts over.
        validateHeaderNoCP(data, (byte) 16);

        updateUpdateStatus(UpdateStatus.AUTHENTICATION);
        certSubMessage = 1;
        this.certSendPos = 0;
        this.certSize = 0;

        byte[] z = new byte[16];
        System.arraycopy(data, 4, z, 0, z.length);
        zValue = z;
    }

    /**
     * Returns true once a password produces certificate data and the first signed reply is sent.
     * Returns false when no certificate is set or the try limit is reached.
     */
    protected boolean transferACR1aAfterPassword() throws UpdateException {
        if (this.certificate == null) {
            logger.info("Certificate is null. Aborting");
            send4ByteResponse(-16777216);
            return false;
        } else if (!this.certificate.checkSWUMVersion(tachoSwumVersion)) {
            logger.info("Failed swum version check. Aborting");
            send4ByteResponse(-16777216);
            throw new UpdateException("Wrong SWUM Version!");
        }

        // Each pass consumes one password. A rejected one loops back and blocks again on the fresh
        // future until the certificate reports its try limit.
        while (!this.certificate.isPasswordTryLimitReached()) {
            this.certSendBuffer = null;
            this.certSize = 0;

            String pwd;
            try {
                // Blocks until setPassword. A null password cancels the future and leads to status
                // key 311; interruption or exceptional completion leads to 317.
                pwd = this.certificatePasswordFuture.get();
            } catch (CancellationException e) {
                updateUpdateStatus(UpdateStatus.AUTHENTICATION);
                send4ByteResponse(-16777216);
                throw new UpdateException("4000.TEXT.STATUS.311", e);
            } catch (InterruptedException | ExecutionException e) {
                updateUpdateStatus(UpdateStatus.AUTHENTICATION);
                send4ByteResponse(-16777216);
                throw new UpdateException("4000.TEXT.STATUS.317", e);
            }

            try {
                // The base file is preferred and the SWUM file is the fallback; only its path goes
                // into the certificate call.
                UpfFile upfFile = baseUpfFile;
                if (upfFile == null) {
                    upfFile = swumUpfFile;
                }
                Objects.requireNonNull(upfFile, "No update file set.");
                this.certSendBuffer = this.certificate.getCertificateData(this.zValue, pwd, upfFile.getPath());
            } catch (GeneralSecurityException e) {
                // No error reply is sent to the unit before this exception leaves.
                throw new UpdateException("4000.TEXT.STATUS.306", e);
            }
            this.certSize = this.certSendBuffer.length;

            // An empty certificate buffer means the password was not accepted.
            if (this.certSendBuffer.length > 0) {
                updateUpdateStatus(UpdateStatus.AUTHENTICATION);
                byte[] certZSigned1 = this.certificate.getZSigned1();
                // TODO: figure out the magic numbers meanings and replace them
                ByteBuffer bb = ByteBuffer.allocate(4 + certZSigned1.length);
                bb.put((byte) 6);
                bb.put((byte) 0);
                bb.put((byte) 0);
                bb.put((byte) certZSigned1.length);
                bb.put(certZSigned1);
                sendBytes(bb);
                return true;
            } else if (!this.certificate.isPasswordTryLimitReached()) {
                // A completed future keeps its value and ignores further complete calls, so a
                // fresh one is needed for the next password. Passing through PASSWORDERRORCYCLE
                // makes listeners see a change even though the status ends at PASSWORDINPUT again.
                this.certificatePasswordFuture = new CompletableFuture<String>();
                logger.info("Cycling update status to retrigger password dialog.");
                updateUpdateStatus(UpdateStatus.PASSWORDERRORCYCLE);
                updateUpdateStatus(UpdateStatus.PASSWORDINPUT);
            }
        }

        // Reached only when the try limit stops the loop.
        send4ByteResponse(-234881024);
        return false;
    }

    protected void transferACR1b(byte[] data) throws UpdateException {
        validateHeaderNoCP(data, (byte) 0);

        // 4 header bytes plus 128 bytes. Because the whole array is sent, a shorter signature
        // leaves trailing zeros and a longer one makes put throw BufferOverflowException.
        ByteBuffer bb = ByteBuffer.allocate(132);
        bb.putInt(134217856); // TODO: figure out the magic numbers meanings and replace them
        bb.put(this.certificate.getZSigned2());
        sendBytes(bb);
    }

    protected void transferACR2a(byte[] data) throws UpdateException {
        validateHeaderNoCP(data, (byte) 0);
        // Chunk numbering and position restart here because the next requests are the ACR2b chunk
        // requests.
        certSubMessage = 1;
        this.certSendPos = 0;

        ByteBuffer bb = ByteBuffer.allocate(6);
        // The header is written big-endian before the order switch, and only the size is
        // little-endian: a certSize of 600 goes out as 0x58 0x02.
        bb.putInt(167772162);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putShort((short) this.certSize);
        sendBytes(bb);
    }

    protected void transferACR2b(byte[] data) throws UpdateException {
        // validateHeader skips byte 2 because this request carries a flag there that selects
        // whether a chunk is sent.
        validateHeader(data, (byte) 1);

        if (certSubMessage == 1) {
            this.certSendPos = 0;
        }

        // The requested length is read unsigned and capped at 244, so len plus the counter byte
        // still fits the one-byte length field.
        int len = (data[4] & 0xFF);
        if (len >= 245) {
            len = 244;
        }

        {
            // When the flag is not 1 and the SWUM major version is below 5, no reply at all is
            // sent.
            if (data[2] == 1 || swumMajorVersion >= 5) {
                // Trace with certSize 600 and len 244: chunks 1 and 2 carry 244 bytes each,
                // position 488, then 112 remain, so chunk 3 carries 112 with length byte 113 and
                // the state resets.
                if ((certSize - this.certSendPos) < len) {
                    ByteBuffer bb = ByteBuffer.allocate((certSize - this.certSendPos) + 5);
                    bb.put((byte) 12);
                    bb.put((byte) 0);
                    bb.put((byte) 0);
                    bb.put((byte) ((certSize - this.certSendPos) + 1));
                    bb.put((byte) certSubMessage);
                    bb.put(this.certSendBuffer, this.certSendPos, certSize - this.certSendPos);
                    sendBytes(bb);

                    this.certSendPos = 0;
                    certSize = 0;
                    certSubMessage = 1;
                } else {
                    ByteBuffer bb = ByteBuffer.allocate(len + 5);
                    bb.put((byte) 12);
                    bb.put((byte) 0);
                    bb.put((byte) 0);
                    bb.put((byte) (len + 1));
                    bb.put((byte) certSubMessage);
                    // When the remainder equals len exactly, this branch sends it and leaves
                    // certSendPos at certSize, so the next request sends an empty final chunk with
                    // length byte 1.
                    bb.put(this.certSendBuffer, this.certSendPos, len);
                    sendBytes(bb);

                    certSubMessage++;
                    this.certSendPos += len;
                }
            }
        }
    }

    protected void getTransportKey(byte[] data) throws UpdateException {
        // Length byte 5; the handler also resets certificate chunk state and tries the mediator if
        // no key is held yet.
        validateHeaderNoCP(data, (byte) 5);
        updateUpdateStatus(UpdateStatus.KEYTRANSMISSION);
        certSubMessage = 1;
        this.certSendPos = 0;

        updateTransportKeyInternal();

        // Both a missing key and an empty key get the same no-key reply.
        if (this.transportKey == null || this.transportKey.getTransportKey().length == 0) {
            // send magic number that indicates that we don't have a transport key
            logger.info("No transport key.");
            send4ByteResponse(-268435456);
            return;
        }

        byte[] transportKeyBytes = this.transportKey.getTransportKey();

        logger.info("Sending transport key.");
        // Reply is 24, 0, 0, key length in one byte, then the key bytes.
        ByteBuffer bb = ByteBuffer.allocate(transportKeyBytes.length + 4);
        bb.put((byte) 24);
        bb.put((byte) 0);
        bb.put((byte) 0);
        bb.put((byte) transportKeyBytes.length);
        bb.put(transportKeyBytes);
        sendBytes(bb);
    }

    protected void startUTPFDownload(byte[] data) throws UpdateException {
        // Newer units send one extra byte, the requested file type, so the expected length grows
        // from 4 to 5.
        if (swumMajorVersion >= 5) {
            validateHeaderNoCP(data, (byte) 5);
        } else {
            validateHeaderNoCP(data, (byte) 4);
        }

        updateUpdateStatus(UpdateStatus.SWDOWNLOAD);

        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        // The masked read treats the limit as unsigned: bytes FF FF FF FF give 4294967295 instead
        // of -1.
        long maxLen = (bb.getInt(4) & 0xFFFFFFFFL);
        this.requestedFileType = 0;

        if (swumMajorVersion >= 5) {
            this.requestedFileType = bb.get(8);
            logger.info("Requested file type is: " + this.requestedFileType);
        }

        // Counters restart so the first chunk is numbered 1 and progress starts from zero.
        utpfWorkDone = 0;
        this.utpfSubMessage = 0;

        try {
            UpfFile requestedUpfFile = null;
            // Types 0 and 3 select the base file and type 2 the SWUM file; any other value leaves
            // no file selected.
            if (this.requestedFileType == 0 || this.requestedFileType == 3) {
                requestedUpfFile = baseUpfFile;
                logger.info("Requested file type is base");
            } else if (this.requestedFileType == 2) {
                requestedUpfFile = swumUpfFile;
                logger.info("Requested file type is swum");
            } else {
                logger.info("Requested file type is unknown");
            }

            // A channel left from an earlier download start is closed before it is replaced.
            closeUtpfByteChannel();
            if (requestedUpfFile != null) {
                utpFilePath = requestedUpfFile.getPath();
                utpfFileSize = Files.size(utpFilePath);
            } else {
                // With no file, the reply announces size 0 and no channel is open.
                utpfFileSize = 0;
                utpFilePath = null;
                utpfByteChannel = null;
                logger.info("Requested file type is not available.");
            }

            if (utpFilePath != null) {
                utpfByteChannel = Files.newByteChannel(utpFilePath);
            }
        } catch (IOException e) {
            send4ByteResponse(-536870912);
            throw new UpdateException(ERROR_UTPF_FILE_ACCESS, e);
        }

        // The file must fit within the maximum announced by the unit; otherwise an error reply is
        // sent and the method throws.
        if (utpfFileSize > maxLen) {
            send4ByteResponse(-419430400);
            throw new UpdateException("4000.TEXT.STATUS.324");
        }

        bb = ByteBuffer.allocate(8);
        bb.putInt(469762052);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        // Since utpfFileSize is at most maxLen, which is at most 2^32 - 1, the cast keeps every
        // bit as an unsigned 32-bit little-endian value after a big-endian header.
        bb.putInt((int) utpfFileSize);
        sendBytes(bb);
    }

    // next message
    protected void transferDataRequestNextMessage(byte[] data, boolean stop) throws UpdateException {
        try {
            // With stop set, nothing is sent and counters stay unchanged, so the unit gets no
            // reply for this request.
            if (!stop) {
                // Chunk length is byte 4 read unsigned, 0 to 255.
                int len = (data[4] & 0xFF);
                ByteBuffer bb = ByteBuffer.allocate(len + 5);
                bb.put((byte) 32);
                bb.put((byte) 0);
                bb.put((byte) 0);
                bb.put((byte) (len + 1));
                // The counter is a long but only its low eight bits are sent, so the 256th chunk
                // carries 0.
                bb.put((byte) (++utpfSubMessage));
                // Reads up to len bytes from the channel's current position; near the end of the
                // file fewer arrive, the rest stays zero and the full buffer is still sent.
                this.utpfByteChannel.read(bb);
                sendBytes(bb);

                // Progress counts requested bytes, not bytes actually read.
                utpfWorkDone += len;
                updateProgress(utpfWorkDone, utpfFileSize);
            }
        } catch (IOException e) {
            throw new UpdateException(ERROR_UTPF_FILE_ACCESS, e);
        }
    }

    // next message r41
    protected void transferDataRequestNextMessageR41(byte[] data, boolean stop) throws UpdateException {
        try {
            if (!stop) {
                // The request holds a 16-bit little-endian length in bytes 4 and 5: bytes 0x00
                // 0x04 give 1024.
                ByteBuffer bb = ByteBuffer.allocate(2);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                bb.put(data[4]);
                bb.put(data[5]);
                int length = bb.getShort(0) & 0xFFFF;
                short rLength = (short) (length + 1);
                // A new buffer is big-endian, so the reply length goes out most significant byte
                // first: 1024 gives rLength 1025, sent as 0x04 0x01.
                bb = ByteBuffer.allocate(length + 5);
                bb.put((byte) 32);
                bb.put((byte) 0);
                bb.putShort(rLength);
                bb.put((byte) (++utpfSubMessage));
                this.utpfByteChannel.read(bb);
                sendBytes(bb);

                utpfWorkDone += length;
                updateProgress(utpfWorkDone, utpfFileSize);
            }
        } catch (IOException e) {
            throw new UpdateException(ERROR_UTPF_FILE_ACCESS, e);
        }
    }

    protected void transferDataRequestLastMessage() throws UpdateException {
        // An empty stored message gets an error reply with status key 329 instead.
        if (lastMessage.length > 0) {
            sendBytes(lastMessage);
        } else {
            // error response
            send4ByteResponse(-369098752);
            throw new UpdateException("4000.TEXT.STATUS.329");
        }
    }

    protected void transferDataRequest(byte[] data, boolean stop) throws UpdateException {
        // Logs only the first request of a download, since startUTPFDownload resets the counter
        // and each chunk raises it.
        if (utpfSubMessage == 0) {
            logger.info("    receive transferDataRequest");
        }

        if (swumMajorVersion >= 5) {
            // Header lengths differ by version; byte 2 is not checked because older units put the
            // sub-command there.
            validateHeader(data, (byte) 2);
        } else {
            validateHeader(data, (byte) 1);
        }

        // Only a download opened by startUTPFDownload may be served; any other status gets an
        // error reply.
        if (this.updateStatus != UpdateStatus.SWDOWNLOAD) {
            // error response
            send4ByteResponse(-452984832);

            throw new UpdateException("4000.TEXT.STATUS.330");
        }

        if (swumMajorVersion >= 5) {
            // more messages must be send
            transferDataRequestNextMessageR41(data, stop);
        } else {
            // Byte 2 selects between next chunk, last message, skipping this request, or an error
            // reply with status key 323.
            switch (data[2]) {
                case 0x01:
                    // more messages must be send
                    transferDataRequestNextMessage(data, stop);
                    break;

                case 0x02:
                    // last message must be send (do not request data)
                    transferDataRequestLastMessage();
                    break;

                case 0x03:
                    // do not send the current message , more requests must be send
                    break;

                default:
                    // error response
                    send4ByteResponse(-452984832);
                    throw new UpdateException("4000.TEXT.STATUS.323");
            }
        }
    }

    protected void resetMDFile(byte[] data) throws UpdateException {
        validateHeaderNoCP(data, (byte) 0);

        // Only during a download is the file reopened, which rewinds to byte zero and restarts
        // numbering and progress; the acknowledgement is sent in every status.
        if (this.updateStatus == UpdateStatus.SWDOWNLOAD) {
            closeUtpfByteChannel();
            this.utpfSubMessage = 0;
            this.utpfWorkDone = 0;

            try {
                this.utpfFileSize = Files.size(this.utpFilePath);
                this.utpfByteChannel = Files.newByteChannel(this.utpFilePath);
            } catch (IOException e) {
                throw new UpdateException(ERROR_UTPF_FILE_ACCESS, e);
            }
        }
        send4ByteResponse(570425344);
    }

    /**
     * The field is not set to null, so repeated calls reach close on an already closed channel,
     * which the Channel contract treats as a no-op. Close errors are logged and never thrown.
     */
    private void closeUtpfByteChannel() {
        try {
            if (this.utpfByteChannel != null) {
                this.utpfByteChannel.close();
            }
        } catch (Exception _e) {
            logger.error("Can't close byte changel!", _e);
        }
    }

    protected void stopUTPFDownloadRequest(byte[] data) throws UpdateException {
        validateHeaderNoCP(data, (byte) 0);

        // The channel is closed and the status set before the acknowledgement is sent.
        closeUtpfByteChannel();
        updateUpdateStatus(UpdateStatus.SWDOWNLOADSTOPPED);
        this.utpfSubMessage = 0;

        send4ByteResponse(603979776);

        // The acknowledgement goes out before any baud-rate reset. The && short-circuits, and in
        // this class a major version of 5 or more comes from startCommunication, which also set
        // tachoSoftwareVersion, so unboxing finds a value.
        if ((swumMajorVersion >= 5) && (tachoSoftwareVersion >= RESET_BAUDRATE_VERSION_THRESHOLD)) {
            resetBaudrate();
        }
    }

    protected abstract void resetBaudrate() throws UpdateException;

    protected void endOfUpdate(byte[] data) throws UpdateException {
        validateHeaderNoCP(data, (byte) 0);

        // Marks success and acknowledges; the file channel is left for close or resetState to
        // release.
        updateUpdateStatus(UpdateStatus.SWDOWNLOADSUCCESS);
        this.utpfSubMessage = 0;

        send4ByteResponse(637534208);
    }

    protected void resendLastMessage(byte[] data) throws UpdateException {
        validateHeaderNoCP(data, (byte) 0);
        // Resends after validating the header and leaves state unchanged.
        sendBytes(lastMessage);
    }

    protected void abortUpdate(byte[] data) throws UpdateException {
        validateHeaderNoCP(data, (byte) 0);

        // Sets SW_UPDATE_ABORTED, unlike a user abort, so receiveMessage keeps reading afterwards.
        updateUpdateStatus(UpdateStatus.SW_UPDATE_ABORTED);
        this.utpfSubMessage = 0;

        send4ByteResponse(687865856);
    }

    protected void requestBaudRate(byte[] data) throws UpdateException {
        validateHeaderNoCP(data, (byte) 0);

        ByteBuffer bb = ByteBuffer.allocate(5);
        bb.putInt(822083585);
        // The whole five-byte buffer is filled, so no trailing zero bytes are sent.
        bb.put((byte) 1); // baudrate
        sendBytes(bb);
    }

    protected void getTransportKeyR3R41st(byte[] data) throws UpdateException {
        // First of two requests that split the key in halves: 256 bytes below SWUM major 5 and 384
        // from 5 on, giving halves of 128 and 192.
        validateHeaderNoCP(data, (byte) 4);

        updateTransportKeyInternal();

        if (this.transportKey == null) {
            logger.info("No transport key");
            send4ByteResponse(-268435456);
            return;
        }

        byte[] transportKeyBytes = this.transportKey.getTransportKey();

        int transportKeyExpectedLength = 256;
        if (swumMajorVersion >= 5) {
            transportKeyExpectedLength = 384;
        }

        // A key of any other length gets the no-key reply rather than a partial send.
        if (transportKeyBytes.length != transportKeyExpectedLength) {
            logger.info(
                "Bad transport key length. Should: " + transportKeyExpectedLength + ". Is: " + transportKeyBytes.length
            );
            send4ByteResponse(-268435456);
            return;
        }

        int transportKeyHalfLength = transportKeyExpectedLength / 2;
        ByteBuffer bb = ByteBuffer.allocate(transportKeyHalfLength + 4);
        bb.put((byte) 51);
        bb.put((byte) 0);
        bb.put((byte) 0);
        // 192 does not fit a signed byte, but the cast keeps the bit pattern 0xC0 that the unit
        // reads.
        bb.put((byte) transportKeyHalfLength);
        bb.put(transportKeyBytes, 0, transportKeyHalfLength);
        sendBytes(bb);
    }

    protected void getTransportKeyR3R42nd(byte[] data) throws UpdateException {
        // Does not fetch a key, so it relies on the key held from the first request or a setter,
        // and checks its length again before sending.
        validateHeaderNoCP(data, (byte) 0);

        if (this.transportKey == null) {
            logger.info("No transport key");
            send4ByteResponse(-268435456);
            return;
        }

        int transportKeyExpectedLength = 256;
        if (swumMajorVersion >= 5) {
            transportKeyExpectedLength = 384;
        }

        int transportKeyLength = this.transportKey.getTransportKey().length;
        if (transportKeyLength != transportKeyExpectedLength) {
            logger.info(
                "Bad transport key length. Should: " + transportKeyExpectedLength + ". Is: " + transportKeyLength
            );
            send4ByteResponse(-268435456);
            return;
        }

        int transportKeyHalfLength = transportKeyExpectedLength / 2;

        ByteBuffer bb = ByteBuffer.allocate(transportKeyHalfLength + 4);
        bb.put((byte) 53);
        bb.put((byte) 0); // high
        bb.put((byte) 0); // middle
        bb.put((byte) transportKeyHalfLength); // low
        // The second half starts at offset half, so both replies together cover the whole key.
        bb.put(this.transportKey.getTransportKey(), transportKeyHalfLength, transportKeyHalfLength);
        sendBytes(bb);
    }

    protected void resetMD(byte[] data) throws UpdateException {
        validateHeaderNoCP(data, (byte) 0);
        resetState();
    }

    /**
     * Returns the object to its pre-start state: file channel closed, download and certificate
     * state cleared, status UNKNOWN. tachoSerial and the reported versions are kept.
     */
    public void resetState() {
        closeUtpfByteChannel();

        this.utpfSubMessage = 0;
        this.utpfWorkDone = 0;
        this.utpfFileSize = 0;
        this.utpFilePath = null;
        certSubMessage = 1;
        certSendBuffer = null;
        certSize = 0;
        certSendPos = 0;
        zValue = null;

        // Without a mediator the key cannot be fetched again, so it is kept.
        if (mediator.isPresent()) {
            transportKey = null;
        }
        updateUpdateStatus(UpdateStatus.UNKNOWN);

        lastMessage = null;
    }

    /**
     * Signed bytes are summed, which gives the same low eight bits as an unsigned sum: 0x80 plus
     * 0x80 is -256, masked to 0.
     */
    protected byte getCS(byte[] data) {
        int sum = 0;
        for (int i = 0; i < data.length; i++) {
            sum += data[i];
        }

        return (byte) (sum & 0xFF);
    }

    /**
     * Checks byte 1 equals 1, byte 2 equals 0 and byte 3 equals the expected length. Each failure
     * sends its own error reply, then throws with status key 322. Messages shorter than four bytes
     * throw ArrayIndexOutOfBoundsException instead.
     */
    protected void validateHeaderNoCP(byte[] data, byte len) throws UpdateException {
        String message = "4000.TEXT.STATUS.322";

        if (data[1] != 0x01) {
            send4ByteResponse(-469762048);
            throw new UpdateException(message);
        } else if (data[2] != 0x00) {
            send4ByteResponse(-486539264);
            throw new UpdateException(message);
        } else if (data[3] != len) {
            send4ByteResponse(-503316480);
            throw new UpdateException(message);
        }
    }

    /**
     * Same checks without byte 2, for requests that carry a sub-command or flag there.
     */
    protected void validateHeader(byte[] data, byte len) throws UpdateException {
        String message = "4000.TEXT.STATUS.322";

        if (data[1] != 0x01) {
            send4ByteResponse(-469762048);
            throw new UpdateException(message);
        } else if (data[3] != len) {
            send4ByteResponse(-503316480);
            throw new UpdateException(message);
        }
    }

    /**
     * Answers commands this class does not handle, always followed by an exception.
     */
    protected void dtco1xCommandNotSupported() throws UpdateException {
        send4ByteResponse(-520093696);
        throw new UpdateException("4000.TEXT.STATUS.331");
    }

    /**
     * Null cancels the future, so a waiting or later transferACR1aAfterPassword fails with status
     * key 311; a second value before the future is replaced is ignored.
     */
    public void setPassword(String pwString) {
        if (pwString != null) {
            this.certificatePasswordFuture.complete(pwString);
        } else {
            this.certificatePasswordFuture.cancel(true);
        }
    }

    /**
     * updateFiles must not be null; the files' key overwrites any held key even when it is null,
     * and the password is passed on through setPassword.
     */
    public void setUpdateFiles(UpdateFiles updateFiles) {
        this.certificate = updateFiles.getCertificate();
        setPassword(updateFiles.getCertificatePassword());
        this.transportKey = updateFiles.getTransportKey();
        this.baseUpfFile = updateFiles.getBaseUpfFile();
        this.swumUpfFile = updateFiles.getSwumUpfFile();
    }

    public void setCertificate(Certificate certificate) {
        this.certificate = certificate;
    }

    public void setTransportKey(TransportKey transportKey) {
        // A key set here makes updateTransportKeyInternal skip the mediator lookup.
        this.transportKey = transportKey;
    }

    public void setBaseUpfFile(UpfFile baseUpfFile) {
        this.baseUpfFile = baseUpfFile;
    }

    public void setSwumUpfFile(UpfFile swumUpfFile) {
        this.swumUpfFile = swumUpfFile;
    }

    /**
     * Null until the first startCommunication; later starts do not change it.
     */
    public Integer getTachoSerial() {
        return tachoSerial;
    }

    public Short getTachoSoftwareVersion() {
        return tachoSoftwareVersion;
    }

    public Short getTachoSwumVersion() {
        return tachoSwumVersion;
    }

    public UpdateStatus getUpdateStatus() {
        return updateStatus;
    }
}
