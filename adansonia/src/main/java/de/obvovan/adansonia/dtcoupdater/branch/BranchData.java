/*
 * Bundles the objects one update branch needs and is shared by both branch services: the
 * configuration, update matrix, cable device, certificate data, update result list and transport
 * key cache. The constructor accepts nulls. Each getter throws a NullPointerException that names
 * the missing field, so a gap shows up on first use rather than at construction.
 */
package de.obvovan.adansonia.dtcoupdater.branch;

import de.obvovan.adansonia.dtcoupdate.cable.UpdateCableDevice;
import de.obvovan.adansonia.dtcoupdate.updatematrix.UpdateMatrix;
import de.obvovan.adansonia.dtcoupdate.updateresult.UpdateResultList;
import de.obvovan.adansonia.dtcoupdater.Configuration;
import de.obvovan.adansonia.dtcoupdater.password.CertificateData;

import java.util.Objects;

public class BranchData {

	private Configuration configuration;
	private UpdateCableDevice updateCableDevice;
	private UpdateMatrix updateMatrix;
	private CertificateData certificateData;
	private UpdateResultList updateResultList;
	private TransportKeyCache transportKeyCache;

	public BranchData(Configuration configuration, UpdateMatrix updateMatrix, UpdateCableDevice updateCableDevice, CertificateData certificateData,
			UpdateResultList updateResultList, TransportKeyCache transportKeyCache) {
		// The arguments arrive in a different order from the field declarations, with the update
		// matrix before the cable device.
		this.configuration = configuration;
		this.updateMatrix = updateMatrix;
		this.updateCableDevice = updateCableDevice;
		this.certificateData = certificateData;
		this.updateResultList = updateResultList;
		this.transportKeyCache = transportKeyCache;
	}

	public UpdateCableDevice getUpdateCableDevice() {
		Objects.requireNonNull(this.updateCableDevice, "updateCableDevice");
		return this.updateCableDevice;
	}

	public UpdateMatrix getUpdateMatrix() {
		Objects.requireNonNull(this.updateMatrix, "updateMatrix");
		return this.updateMatrix;
	}

	public CertificateData getCertificateData() {
		Objects.requireNonNull(this.certificateData, "certificateData");
		return this.certificateData;
	}

	public UpdateResultList getUpdateResultList() {
		Objects.requireNonNull(this.updateResultList, "updateResultList");
		return this.updateResultList;
	}

	public Configuration getConfiguration() {
		Objects.requireNonNull(this.configuration, "configuration");
		return this.configuration;
	}

	public TransportKeyCache getTransportKeyCache() {
		Objects.requireNonNull(this.transportKeyCache, "transportKeyCache");
		return this.transportKeyCache;
	}

}
