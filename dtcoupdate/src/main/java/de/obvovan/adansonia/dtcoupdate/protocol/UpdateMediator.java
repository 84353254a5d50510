package de.obvovan.adansonia.dtcoupdate.protocol;

import de.obvovan.adansonia.dtcoupdate.DtcoUpdateException;
import de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey.TransportKey;

/**
 * The parent of an update: it is told the progress and the device data and hands out transport keys.
 */
public interface UpdateMediator {

    void updateUpdateStatus(UpdateStatus updateStatus);

    void updateProgress(double progress);

    void updateDtcoSwVersion(short swVersion);

    void updateDtcoSerial(int serial);

    /**
     * The serial is passed boxed, so an implementation may receive null. A key that cannot be
     * supplied is reported as DtcoUpdateException.
     */
    TransportKey getTransportKey(Integer dtcoSerial) throws DtcoUpdateException;
}
