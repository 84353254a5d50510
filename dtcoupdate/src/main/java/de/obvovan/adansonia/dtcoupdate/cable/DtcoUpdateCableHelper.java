package de.obvovan.adansonia.dtcoupdate.cable;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jssc.SerialPortList;

/**
 * Finds the serial ports named COM&lt;n&gt;. On Windows jssc ignores the search path and lists the
 * system's ports; elsewhere it lists COM&lt;n&gt; device links in the working directory.
 */
public class DtcoUpdateCableHelper {

    /**
     * matches() needs the whole name to fit, so names like "COM5a" or "XCOM5" are skipped.
     */
    private static final Pattern COM_PATTERN = Pattern.compile("COM(\\d+)");

    public DtcoUpdateCableHelper() throws DtcoUpdateCableHelperException {
    }

    /**
     * All cables found that are not in the given in-use list.
     */
    public List<UpdateCableDevice> getAllUpdateCables(List<UpdateCableDevice> inUse) throws DtcoUpdateCableHelperException {
        String[] portNames;
        try {
            portNames = SerialPortList.getPortNames(".", COM_PATTERN);
        } catch (RuntimeException | LinkageError e) {
            throw new DtcoUpdateCableHelperException("Failed to list serial ports", e);
        }
        List<UpdateCableDevice> cables = new ArrayList<>();
        for (String portName : portNames) {
            // Outside Windows the name carries the search path, e.g. "./COM5".
            Matcher matcher = COM_PATTERN.matcher(portName.substring(portName.lastIndexOf('/') + 1));
            if (matcher.matches()) {
                UpdateCableDevice cable = new UpdateCableDevice(Integer.valueOf(matcher.group(1)));
                // The in-use check relies on UpdateCableDevice comparing port numbers only.
                if (!inUse.contains(cable)) {
                    cables.add(cable);
                }
            }
        }
        return cables;
    }
}
