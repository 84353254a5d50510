package de.obvovan.adansonia.dtcoupdate.cable.ftdi;

import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.io.File;
import java.util.Objects;

/**
 * Reads FTDI chip IDs through a native Windows library loaded with JNA; only 32- and 64-bit Intel
 * Windows are handled.
 */
public class FtdiChip {

    /**
     * Static, so every new FtdiChip reloads the library and replaces the handle shared by all
     * instances.
     */
    private static FtdiChipImp INSTANCE;

    private static String getNative() {
        if (Platform.isWindows() && Platform.isIntel() && !Platform.is64Bit()) {
            return "FtdiChipId.x32.dll";
        }
        if (Platform.isWindows() && Platform.isIntel() && Platform.is64Bit()) {
            return "FtdiChipId.x64.dll";
        }
        // An Error rather than an exception, so the catch of Exception in the constructor does not
        // wrap it.
        throw new Error("OS not supported");
    }

    public FtdiChip() throws FtdiChipException {
        try {
            // Extract native Lib in local Temp
            File dllFile = Native.extractFromResourcePath("/de/obvovan/adansonia/dtcoupdate/cable/ftdi/" + getNative());
            INSTANCE = Native.load(dllFile.getAbsolutePath(), FtdiChipImp.class);
            // Just in case
            Objects.requireNonNull(INSTANCE, "Dll not loaded");
        } catch (Exception e) {
            throw new FtdiChipException("Failed to load dll", e);
        }
    }

    /**
     * Scans every attached device and returns the chip ID of the first whose location ID matches;
     * throws if none matches, including when no devices are present.
     */
    public Long getChipIDByLocationID(Long locationID) throws FtdiChipException {
        Long numDevices = getNumDevices();
        for (int i = 0; i < numDevices; i++) {
            // Boxed Long comparison must use equals; == would compare references for values
            // outside the small-value cache.
            if (getDeviceLocationID(i).equals(locationID)) {
                return getChipId(i);
            }
        }
        throw new FtdiChipException("No Device with locationID " + locationID + " found");
    }

    private Long getChipId(int index) throws FtdiChipException {
        // C interface: "FTDI_API FT_STATUS FTID_GetDeviceChipID(ULONG, PULONG);"
        WinDef.ULONG deviceIndex = new WinDef.ULONG(index);
        WinDef.ULONGByReference chipIDBuffer = new WinDef.ULONGByReference();

        int i = INSTANCE.FTID_GetDeviceChipID(deviceIndex, chipIDBuffer);
        // Any nonzero status from the library is a failure; the raw code goes into the message.
        if (i != 0) {
            throw new FtdiChipException(FTDI_STATUS + i);
        }
        // ULONG is unsigned 32 bit, so widening to long keeps values above 2^31 positive.
        return chipIDBuffer.getValue().longValue();
    }

    private Long getNumDevices() throws FtdiChipException {
        // C interface: "int FTID_GetNumDevices(unsigned long *pdwNumDevices);"
        LongByReference pdwNumDevices = new LongByReference();
        int i = INSTANCE.FTID_GetNumDevices(pdwNumDevices);

        if (i != 0) {
            throw new FtdiChipException(FTDI_STATUS + i);
        }
        return pdwNumDevices.getValue();
    }

    private Long getDeviceLocationID(int index) throws FtdiChipException {
        WinDef.ULONGByReference locationIDBuffer = new WinDef.ULONGByReference();
        int i = INSTANCE.FTID_GetDeviceLocationID(new WinDef.ULONG(index), locationIDBuffer);
        if (i != 0) {
            throw new FtdiChipException(FTDI_STATUS + i);
        }
        return locationIDBuffer.getValue().longValue();
    }

    /**
     * StdCallLibrary makes JNA use the stdcall convention when calling these functions.
     */
    private interface FtdiChipImp extends StdCallLibrary {
        int FTID_GetDeviceChipID(WinDef.ULONG deviceIndex, WinDef.ULONGByReference chipIDBuffer);

        int FTID_GetNumDevices(LongByReference pdwNumDevices);

        int FTID_GetDeviceLocationID(WinDef.ULONG index, WinDef.ULONGByReference locationIDBuffer);
    }

    private static final String FTDI_STATUS = "FTDI_STATUS: ";
}
