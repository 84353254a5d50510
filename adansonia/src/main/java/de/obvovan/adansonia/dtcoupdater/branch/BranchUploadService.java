/*
 * Uploads a branch's update result to a server as a JavaFX background service and reports progress
 * and status messages from a resource bundle. Each run tags its log output with the device's COM
 * port and takes the result from the mediator. It appends the result to the branch's stored result
 * list, sends the whole list over HTTPS, and then saves the list whether or not the send worked.
 * Progress always moves in steps out of two, and the last message tells whether the upload or the
 * save failed.
 */
package de.obvovan.adansonia.dtcoupdater.branch;

import de.obvovan.adansonia.dtcoupdate.updateresult.UpdateResult;
import de.obvovan.adansonia.dtcoupdate.updateresult.UpdateResultList;
import de.obvovan.adansonia.dtcoupdate.updateresult.UpdateResultUploadException;
import de.obvovan.adansonia.dtcoupdater.resourcebundle.ResourceBundlePrefixWrapper;
import de.obvovan.adansonia.httpscommunicator.HttpsHandler;
import de.obvovan.adansonia.httpscommunicator.HttpsHandlerException;
import de.obvovan.adansonia.tools.HttpsHandlerFactory;

import java.util.ResourceBundle;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

class BranchUploadService extends Service<Void> {
	private final Logger logger = LoggerFactory.getLogger(BranchUploadService.class);

	private ResourceBundle resourceBundle;

	private BranchData branchData;
	private BranchUpdateServiceMediator updateMediator;

	BranchUploadService(BranchData branchData, BranchUpdateServiceMediator updateMediator, ResourceBundle resourceBundle) {
		super();
		this.branchData = branchData;
		this.updateMediator = updateMediator;
		// Every key looked up below goes through this wrapper, which is given the prefix
		// "UPLOADSERVICE.".
		this.resourceBundle = new ResourceBundlePrefixWrapper(resourceBundle, "UPLOADSERVICE.");
	}

	@Override
	protected Task<Void> createTask() {
		// JavaFX Service calls createTask on each start or restart, so every run gets a fresh
		// task.
		return new BranchUploadTask();
	}

	private class BranchUploadTask extends Task<Void> {
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected Void call() throws Exception {
			try {
				// The MDC entry tags this thread's log lines with the port, and the finally block
				// blanks it so a reused worker thread does not keep a stale port.
				MDC.put("COM", branchData.getUpdateCableDevice().getComPort().toString());
				runInternal();
			} catch (Exception ex) {
				logger.error("Service failed internally.", ex);
				updateMessage(resourceBundle.getString("INTERNAL_ERROR"));
			} finally {
				MDC.put("COM", "");
			}

			return null;
		}

		private void runInternal() {
			// Progress has two steps: 0 at start, 1 once a result exists, and 2 at the end on
			// every path.
			updateProgress(0, 2);

			UpdateResult updateResult = updateMediator.getUpdateResult();
			// Without a result there is nothing to send, so progress jumps straight to full.
			if (updateResult == null) {
				logger.info("No result to upload");
				updateMessage(resourceBundle.getString("NO_RESULTS"));
				updateProgress(2, 2);
				return;
			}
			updateProgress(1, 2);

			logger.info("Uploading results.");
			updateMessage(resourceBundle.getString("UPLOADING"));
			boolean failed = false;
			// The upload error shown, kept here because getMessage() works only on the JavaFX thread
			String uploadError = "";

			UpdateResultList updateResultList = branchData.getUpdateResultList();
			// The new result joins the previously stored ones before sending, so it is also saved
			// when the upload fails.
			updateResultList.getSuccessList().add(updateResult);

			try {
				HttpsHandler httpsHandler = HttpsHandlerFactory.create(branchData.getConfiguration());
				updateResultList.sendToServer(httpsHandler, branchData.getConfiguration().getUserId(), true);
			} catch (UpdateResultUploadException ex) {
				failed = true;
				logger.warn("Failed upload", ex);
				// SERVERCONNECTION and INCOMPLETE have their own texts, and any other status gets
				// the generic one; each text is also kept in uploadError so a later save failure
				// can append to it.
				if (ex.getStatus() == UpdateResultUploadException.UpdateResultUploadResult.SERVERCONNECTION) {
					updateMessage(uploadError = resourceBundle.getString("SERVER_CONNECTION"));
				} else if (ex.getStatus() == UpdateResultUploadException.UpdateResultUploadResult.INCOMPLETE) {
					updateMessage(uploadError = resourceBundle.getString("UPLOAD_INCOMPLETE"));
				} else {
					updateMessage(uploadError = resourceBundle.getString("UPLOAD_UNEXPECTED"));
				}
			} catch (HttpsHandlerException ex) {
				failed = true;
				logger.warn("Failed upload connection", ex);
				updateMessage(uploadError = resourceBundle.getString("SERVER_CONNECTION"));
			} finally {
				// Because this is a finally block, the list is saved after both success and
				// failure.
				updateProgress(2, 2);
				try {
					updateResultList.save();
				} catch (JAXBException ex) {
					logger.info("Failed to save", ex);
					if (failed) {
						// Both failures are shown together as "<upload text> - <no-save text>",
						// and the return skips the completion message.
						updateMessage(uploadError + " - " + resourceBundle.getString("NO_SAVE"));
					} else {
						updateMessage(resourceBundle.getString("NO_SAVE"));
					}
					return;
				}
			}
			// This is reached only when the save succeeded.
			if (!failed) {
				logger.info("Upload complete");
				updateMessage(resourceBundle.getString("UPLOAD_COMPLETE"));
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void failed() {
			// JavaFX calls failed() on the application thread once the task ends with an escaped
			// throwable.
			updateMessage( resourceBundle.getString("UNEXPECTED_ERROR"));
			logger.error("Service failed unexpectedly.", getException());
		}
	}

}
