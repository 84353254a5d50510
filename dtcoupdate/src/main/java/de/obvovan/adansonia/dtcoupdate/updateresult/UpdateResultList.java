/*
 * Keeps update results in a list stored as XML at a file path, and uploads the ones not yet sent.
 * load unmarshals the file; if that fails, it writes a fresh empty list to the same path. save
 * writes to the stored path, which only the Path constructor and load assign. sendToServer checks
 * the connection and posts each pending result. It marks a result transferred only when the server
 * gives the expected reply, and it does not save the changed flags itself. The instance methods
 * that touch the list are synchronized on the instance.
 */
package de.obvovan.adansonia.dtcoupdate.updateresult;

import de.obvovan.adansonia.dtcoupdate.LoggerOverwrite;
import de.obvovan.adansonia.httpscommunicator.HttpsHandler;
import de.obvovan.tools.marshaller.GenericMarshaller;

import java.io.IOException;
import java.net.URISyntaxException;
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

@XmlRootElement(name = "updateresultlist")
public class UpdateResultList {

	/**
	 * This static logger is shared by all instances, and every constructor overwrites it with the
	 * override.
	 */
	private static Logger logger = LoggerFactory.getLogger(UpdateResultList.class);

	private List<UpdateResult> updateRunList = new ArrayList<>();

	/**
	 * This field is private and has no accessor, so JAXB does not store it; load sets it after
	 * unmarshalling.
	 */
	private Path path;

	public UpdateResultList() {
		logger = LoggerOverwrite.getInstance().returnLoggerOverride(logger);
	}

	public UpdateResultList(Path path) {
		logger = LoggerOverwrite.getInstance().returnLoggerOverride(logger);
		this.path = path;
	}

	@XmlElement(name = "updaterun")
	public List<UpdateResult> getSuccessList() {
		// Returns the live list, so callers and JAXB change the stored contents directly.
		return updateRunList;
	}

	public void setSuccessList(List<UpdateResult> successList) {
		this.updateRunList = successList;
	}

	public synchronized void addDtcoUpgrade(String dtcoSerialNumber, boolean success) {
		UpdateResult updateRun = new UpdateResult(dtcoSerialNumber, success);
		updateRunList.add(updateRun);
	}

	public static UpdateResultList load(Path path) {
		UpdateResultList updateResultList;
		try {
			updateResultList = GenericMarshaller.unmarshall(path, UpdateResultList.class);
			// Without this assignment, a later save() would fail its null check.
			updateResultList.path = path;
		} catch (JAXBException e) {
			logger.error("Failed to load UpdateResultList. Will create anew.", e);
			updateResultList = new UpdateResultList(path);
			try {
				updateResultList.save();
			} catch (JAXBException e1) {
				logger.error("Failed to save new UpdateResultList.", e1);
				// If the replacement file cannot be written, the failure becomes an unchecked
				// exception.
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

	public synchronized void sendToServer(HttpsHandler httpsHandler, String userId, Boolean useThirdPartyInterface) throws UpdateResultUploadException {
		List<UpdateResult> sendList = new ArrayList<>();
		// Only records not yet transferred are collected, and this happens before the connection
		// check.
		for (UpdateResult updateResult : updateRunList) {
			if (!updateResult.isTransferd()) {
				sendList.add(updateResult);
			}
		}
		try {
			// No record is posted or marked when the handler reports no connection.
			if (!httpsHandler.isConnected()) {
				throw new UpdateResultUploadException("Not connected to server.", UpdateResultUploadException.UpdateResultUploadResult.SERVERCONNECTION);
			}
		} catch (IOException | URISyntaxException e) {
			throw new UpdateResultUploadException("Failed to check server.", e, UpdateResultUploadException.UpdateResultUploadResult.SERVERCONNECTION);
		}
		boolean incomplete = false;
		for (UpdateResult sendResult : sendList) {
			try {
				String json;
				if (useThirdPartyInterface) {
					json = sendResult.getJsonRequestThirdParty(userId);
				} else {
					json = sendResult.getJsonRequest(userId);
				}
				String result = httpsHandler.post(json);
				// Only a reply equal to this literal, ignoring case, marks the record transferred;
				// any other reply leaves it pending for the next call.
				if ("sucess".equalsIgnoreCase(result)) {
					sendResult.setTransferd(true);
				} else {
					logger.info("Upload returned " + result + " for: " + sendResult.getTimestamp());
					incomplete = true;
				}
			} catch (JSONException | IOException | URISyntaxException e) {
				incomplete = true;
				logger.info("Failed upload for: " + sendResult.getTimestamp(), e);
			}
		}
		// This is thrown only after every pending record has been tried, and records accepted
		// earlier stay marked transferred.
		if (incomplete) {
			throw new UpdateResultUploadException("Incomplete upload.", UpdateResultUploadException.UpdateResultUploadResult.INCOMPLETE);
		}
	}

}
