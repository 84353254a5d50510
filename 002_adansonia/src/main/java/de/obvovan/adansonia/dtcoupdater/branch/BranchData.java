/*
 * Holds the six objects that one branch works with. They are set once in the constructor and have
 * no setters, so BranchController and both of its services share the same references. No argument
 * is checked for null here, yet BranchController.initialize dereferences the cable device.
 */
package de.obvovan.adansonia.dtcoupdater.branch;

import de.obvovan.adansonia.dtcoupdate.cable.UpdateCableDevice;
import de.obvovan.adansonia.dtcoupdate.updatematrix.UpdateMatrix;
import de.obvovan.adansonia.dtcoupdate.updateresult.UpdateResultList;
import de.obvovan.adansonia.dtcoupdater.Configuration;
import de.obvovan.adansonia.dtcoupdater.password.CertificateData;
import de.obvovan.adansonia.httpscommunicator.HttpsHandler;

public class BranchData {
    private Configuration configuration;
    private UpdateCableDevice updateCableDevice;
    private UpdateMatrix updateMatrix;
    private CertificateData certificateData;
    private UpdateResultList updateResultList;
    private HttpsHandler httpsHandler;

    /**
     * The argument order differs from the field order: the update matrix comes before the cable
     * device.
     */
    public BranchData(Configuration configuration, UpdateMatrix updateMatrix, UpdateCableDevice updateCableDevice,
            CertificateData certificateData, UpdateResultList updateResultList, HttpsHandler httpsHandler) {
        this.configuration = configuration;
        this.updateMatrix = updateMatrix;
        this.updateCableDevice = updateCableDevice;
        this.certificateData = certificateData;
        this.updateResultList = updateResultList;
        this.httpsHandler = httpsHandler;
    }

    public UpdateCableDevice getUpdateCableDevice() {
        return updateCableDevice;
    }

    public UpdateMatrix getUpdateMatrix() {
        return updateMatrix;
    }

    public CertificateData getCertificateData() {
        return certificateData;
    }

    public UpdateResultList getUpdateResultList() {
        return updateResultList;
    }

    public HttpsHandler getHttpsHandler() {
        return httpsHandler;
    }

    public Configuration getConfiguration() {
        return configuration;
    }
}
