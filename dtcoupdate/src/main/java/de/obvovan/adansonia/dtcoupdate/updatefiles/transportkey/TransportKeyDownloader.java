/*
 * Fetches a transport key for one device serial from a server through an HttpsHandler, and returns
 * the decoded key together with an optional update counter. downloadTransportKey picks one of two
 * JSON request builders according to the useThirdPartyInterface flag and posts the body. It then
 * reads the reply twice: parseReceive takes the Base64 dtco_key field, and a second JSONObject
 * supplies update_counter. Any failure while building or posting the request is wrapped as a
 * TransportKeyException. A reply without a string dtco_key fails inside parseReceive.
 */
package de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey;

import de.obvovan.adansonia.dtcoupdate.LoggerOverwrite;
import de.obvovan.adansonia.httpscommunicator.HttpsHandler;
import de.obvovan.tools.datatypes.Tuple;

import java.util.Base64;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransportKeyDownloader {

	protected Logger logger = LoggerFactory.getLogger(TransportKeyDownloader.class);

	private HttpsHandler handler;
	private String userSerial;
	Boolean useThirdPartyInterface;

	public TransportKeyDownloader(HttpsHandler handler, String userSerial) throws TransportKeyException {
		// The logger may be replaced by the one LoggerOverwrite returns, and every later log call
		// in this instance uses that returned logger.
		logger = LoggerOverwrite.getInstance().returnLoggerOverride(logger);
		this.handler = handler;
		this.userSerial = userSerial;
		// This makes the third-party request format, with no software version field, the one
		// downloadTransportKey sends.
		this.useThirdPartyInterface = true;
	}

	public Tuple<TransportKey, Optional<Integer>> downloadTransportKey(Integer dtcoSerial, Short dtcoSoftwareVersion) throws TransportKeyException {
		String rec;
		try {
			logger.info("Send transport key download request");
			String json;
			if (useThirdPartyInterface) {
				json = buildJsonThirdParty(userSerial, dtcoSerial);
			} else {
				json = buildJson(userSerial, dtcoSerial, dtcoSoftwareVersion);
			}
			rec = handler.post(json);
		} catch (Exception e) {
			throw new TransportKeyException("Failed download", e);
		}
		// Parsing happens outside the try, so its exception reaches the caller unwrapped.
		byte[] transportKeyBytes = parseReceive(rec);
		return new Tuple<>(new TransportKey(dtcoSerial, transportKeyBytes),
				Optional.ofNullable(new JSONObject(rec).optIntegerObject("update_counter", null)));
	}

	/**
	 * Parse json received by server.
	 *
	 * @param data JSON 
	 * @return Parsed transport key.
	 * @throws TransportKeyDownloaderException Error parsing JSON.
	 */
	private byte[] parseReceive(String data) throws TransportKeyDownloaderException {
		try {
			JSONObject jsonResponse;
			jsonResponse = new JSONObject(data);
			String base64data = jsonResponse.getString("dtco_key");
			// Base64 input that is not valid raises IllegalArgumentException from the decoder, and
			// this catch does not handle it.
			return Base64.getDecoder().decode(base64data);
		} catch (JSONException e) {
			// The full reply is logged only at trace level, but it also becomes the exception
			// message.
			logger.trace("Request failed with: " + data, e);
			throw new TransportKeyDownloaderException(data);
		}
	}

	private String buildJson(String userSerial, Integer dtcoSerial, Short dtcoSoftwareVersion) throws JSONException {
		JSONWriter jsonWriter = new JSONStringer()
				.object()
				.key("function").value("check-dtco-upgrade")
				.key("serial").value(userSerial)
				.key("dtco_serial").value(dtcoSerial)
				.key("dtco_type").value("DTCO")
				.key("software_status").value(String.format("%04X", dtcoSoftwareVersion));
		return jsonWriter.endObject().toString();
	}

	private String buildJsonThirdParty(String userSerial, Integer dtcoSerial) throws JSONException {
		JSONWriter jsonWriter = new JSONStringer()
				.object()
				.key("function").value("check-dtco-update")
				.key("serial").value(userSerial)
				.key("dtco_serial").value(dtcoSerial);
		return jsonWriter.endObject().toString();
	}

}
