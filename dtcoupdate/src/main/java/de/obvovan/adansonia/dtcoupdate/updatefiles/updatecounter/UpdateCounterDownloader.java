package de.obvovan.adansonia.dtcoupdate.updatefiles.updatecounter;

import de.obvovan.adansonia.dtcoupdate.LoggerOverwrite;
import de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey.TransportKeyException;
import de.obvovan.adansonia.httpscommunicator.HttpsHandler;

import org.json.JSONObject;
import org.json.JSONStringer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the backend for the workshop's update counter.
 */
public class UpdateCounterDownloader {

	protected Logger logger = LoggerFactory.getLogger(UpdateCounterDownloader.class);

	private HttpsHandler handler;
	private String userSerial;

	/**
	 * Same form as the TransportKeyDownloader's constructor, including its declared exception.
	 */
	public UpdateCounterDownloader(HttpsHandler handler, String userSerial) throws TransportKeyException {
		logger = LoggerOverwrite.getInstance().returnLoggerOverride(logger);
		this.handler = handler;
		this.userSerial = userSerial;
	}

	/**
	 * Any failure is wrapped, including a missing or non-integer update_counter. The message holds
	 * the raw answer, or null if the post failed before replying.
	 */
	public Integer download() throws UpdateCounterException {
		String rec = null;
		try {
			logger.info("Send update counter request");
			String json = new JSONStringer()
					.object()
					.key("function").value("get-update-counter")
					.key("serial").value(userSerial)
					.endObject().toString();
			rec = handler.post(json);
			return new JSONObject(rec).getInt("update_counter");
		} catch (Exception e) {
			throw new UpdateCounterException("Failed update counter download: " + rec, e);
		}
	}
}
