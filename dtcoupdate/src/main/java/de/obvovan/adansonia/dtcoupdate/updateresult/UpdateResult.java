/*
 * Records the outcome of one device update: the device serial, success, an optional software
 * version, a Unix-seconds timestamp and whether the record has reached the server. JAXB maps the
 * annotated getters and the version field to XML attributes. getJsonRequest and
 * getJsonRequestThirdParty turn one record into a server report body.
 */
package de.obvovan.adansonia.dtcoupdate.updateresult;

import javax.xml.bind.annotation.XmlAttribute;

import org.json.JSONException;
import org.json.JSONStringer;
import org.json.JSONWriter;

public class UpdateResult {

	private long timestamp = 0;
	/**
	 * Starts false, so UpdateResultList.sendToServer treats a new record as pending until the
	 * server accepts it.
	 */
	private boolean transferd = false;
	private String dtcoSerial = "";
	private boolean updateSuccessfull = false;
	@XmlAttribute(name = "dtco_sw_version")
	private Short dtcoSoftwareVersion;

	public UpdateResult() {
		super(); // NOSONAR: Needed for JAXB.
	}

	public UpdateResult(String dtcoSerial, boolean updateSuccessfull) {
		super();
		// Milliseconds are divided down to whole seconds, so 12,345 ms becomes 12.
		this.timestamp = System.currentTimeMillis() / 1000L;
		this.dtcoSerial = dtcoSerial;
		this.updateSuccessfull = updateSuccessfull;
	}

	public UpdateResult(Integer dtcoSerial, Short dtcoSoftwareVersion, boolean updateSuccessfull) {
		// String.valueOf on a null Integer yields the text "null" as the serial.
		this(String.valueOf(dtcoSerial), updateSuccessfull);
		this.dtcoSoftwareVersion = dtcoSoftwareVersion;
	}

	@XmlAttribute(name = "timestamp")
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@XmlAttribute(name = "transferd")
	public boolean isTransferd() {
		return transferd;
	}

	public void setTransferd(boolean transferd) {
		this.transferd = transferd;
	}

	@XmlAttribute(name = "dtco_serial")
	public String getDtcoSerial() {
		return dtcoSerial;
	}

	public void setDtcoSerial(String dtcoSerial) {
		this.dtcoSerial = dtcoSerial;
	}

	@XmlAttribute(name = "success")
	public boolean isUpdateSuccessfull() {
		return updateSuccessfull;
	}

	public void setUpdateSuccessfull(boolean updateSuccessfull) {
		this.updateSuccessfull = updateSuccessfull;
	}

	public String getJsonRequest(String userSerial) throws JSONException {
		JSONWriter jsonWriter = new JSONStringer()
				.object()
				.key("function").value("check-dtco-upgrade")
				.key("serial").value(userSerial)
				.key("dtco_serial").value(dtcoSerial)
				.key("dtco_type").value("DTCO")
				.key("success").value(Boolean.toString(updateSuccessfull).toUpperCase());
		return jsonWriter.endObject().toString();
	}

	public String getJsonRequestThirdParty(String userSerial) throws JSONException {
		JSONWriter jsonWriter = new JSONStringer()
				.object()
				.key("function").value("check-dtco-update")
				.key("serial").value(userSerial)
				.key("dtco_serial").value(dtcoSerial)
				.key("success").value(Boolean.toString(updateSuccessfull).toUpperCase());
		return jsonWriter.endObject().toString();
	}

	@Override
	public String toString() {
		return "UpdateResult [timestamp=" + timestamp + ", transferd=" + transferd + ", dtcoSerial=" + dtcoSerial
				+ ", dtcoSoftwareVersion=" + dtcoSoftwareVersion + ", updateSuccessfull=" + updateSuccessfull + "]";
	}
}
