/*
 * Keeps a list of update outcomes per serial number, stores it as XML through the generic
 * marshaller, and uploads entries not yet transferred to a server. Results are added with
 * addDtcoUpgrade, written to or read from the path held by the instance, and sendToServer posts
 * each pending entry as JSON and marks it transferred on success. The path must be set, by the
 * path constructor or by load, before save() works.
 */
package de.obvovan.adansonia.dtcoupdate.updateresult;

import de.obvovan.adansonia.dtcoupdate.LoggerOverwrite;
import de.obvovan.adansonia.httpscommunicator.HttpsHandler;
import de.obvovan.adansonia.httpscommunicator.HttpsHandlerException;
import de.obvovan.tools.marshaller.GenericMarshaller;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The list of result from updating DTCOs. This class can be marshalled to XML.
 * Furthermore it also handles the uploading of entries to the server.
 */
@XmlRootElement(name = "updateresultlist")
public class UpdateResultList {

	/**
	 * Not final because each constructor replaces it with the override from LoggerOverwrite, and
	 * the static field is shared by all instances.
	 */
	private static Logger logger = LoggerFactory.getLogger(UpdateResultList.class);

	private List<UpdateResult> updateRunList = new ArrayList<UpdateResult>();

	/**
	 * Has no accessor, so JAXB's default public-member access does not write it to XML, and load
	 * has to set it after unmarshalling.
	 */
	private Path path;

	/**
	 * JAXB uses this no-argument constructor when unmarshalling, so the path stays null until load
	 * assigns it.
	 */
	public UpdateResultList() {
		logger = LoggerOverwrite.getInstance().returnLoggerOverride(logger);
	}

	public UpdateResultList(Path path) {
		logger = LoggerOverwrite.getInstance().returnLoggerOverride(logger);
		this.path = path;
	}

	@XmlElement(name = "updaterun")
	public List<UpdateResult> getSuccessList() {
		return this.updateRunList;
	}

	public void setSuccessList(List<UpdateResult> successList) {
		this.updateRunList = successList;
	}

	public synchronized void addDtcoUpgrade(String dtcoSerialNumber, boolean success) {
		UpdateResult updateRun = new UpdateResult(dtcoSerialNumber, success);
		this.updateRunList.add(updateRun);
	}

	// ****** Persistence helper ******
	public static UpdateResultList load(Path path) {
		UpdateResultList updateResultList;

		try {
			updateResultList = GenericMarshaller.unmarshall(path, UpdateResultList.class);
			updateResultList.path = path;
		} catch (JAXBException e) {
			// Any unmarshal failure, such as a missing or malformed file, writes an empty list to
			// the path so the file exists afterwards, and a failed save is rethrown unchecked.
			logger.error("Failed to load UpdateResultList. Will create anew.", e);
			updateResultList = new UpdateResultList(path);
			try {
				updateResultList.save();
			} catch (JAXBException e1) {
				logger.error("Failed to save new UpdateResultList.", e1);
				throw new RuntimeException("Failed to save new UpdateResultList.", e1);
			}
		}

		return updateResultList;
	}

	@Deprecated
	public synchronized void save(Path path) throws JAXBException {
		GenericMarshaller.marshall(path, this);
	}

	public synchronized void save() throws JAXBException {
		Objects.requireNonNull(this.path, "Path is null. Not set after unmarshall?");
		GenericMarshaller.marshall(this.path, this);
	}

	// ****** Uploading ******

	/**
	 * Try to transfer all entries in the list to the server.
	 */
	public synchronized void sendToServer(HttpsHandler httpsHandler, String userId, Boolean useThirdPartyInterface) throws UpdateResultUploadException {
		// Entries already transferred are skipped, so calling again sends only what is still
		// pending.
		List<UpdateResult> sendList = new ArrayList<UpdateResult>();
		// Create list of not yet transmitted lines.
		for (UpdateResult updateResult : this.updateRunList) {
			if (!updateResult.isTransferd()) {
				sendList.add(updateResult);
			}
		}

		// Check if we are connected to server.
		try {
			// The connection is checked once before the loop, and a failed check aborts before any
			// entry is posted.
			if (!httpsHandler.isConnected()) {
				throw new UpdateResultUploadException("Not connected to server.",
						UpdateResultUploadException.UpdateResultUploadResult.SERVERCONNECTION);
			}
		} catch (HttpsHandlerException e) {
			throw new UpdateResultUploadException("Failed to check server.", e,
					UpdateResultUploadException.UpdateResultUploadResult.SERVERCONNECTION);
		}

		boolean incomplete = false; // Something went wrong during upload.
		for (UpdateResult sendResult : sendList) {
			// Try to transmit.
			try {
				String json;

				// The Boolean is unboxed here, so a null argument throws NullPointerException.
				if (useThirdPartyInterface) {
					json = sendResult.getJsonRequestThirdParty(userId);
				} else {
					json = sendResult.getJsonRequest(userId);
				}
				String result = httpsHandler.post(json);
				// Only this reply, ignoring case, marks an entry transferred, and any other reply
				// or exception leaves it pending for a later call.
				if ("sucess".equalsIgnoreCase(result)) {
					// Upload succeeded.
					sendResult.setTransferd(true);
				} else {
					// Upload failed.
					logger.info("Upload returned " + result + " for: " + sendResult.getTimestamp());
					incomplete = true;
				}
			} catch (JSONException | HttpsHandlerException e) {
				incomplete = true;
				logger.info("Failed upload for: " + sendResult.getTimestamp(), e);
			}
		}
		// Throw exception when something went wrong. But try to transfer
		// everything first.
		if (incomplete) {
			throw new UpdateResultUploadException("Incomplete upload.",
					UpdateResultUploadException.UpdateResultUploadResult.INCOMPLETE);
		}
	}

}
