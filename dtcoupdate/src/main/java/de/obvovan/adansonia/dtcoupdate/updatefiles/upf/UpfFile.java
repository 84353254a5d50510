package de.obvovan.adansonia.dtcoupdate.updatefiles.upf;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * An update file on disk. Only its six header padding bytes are read here: a first byte of 2 marks
 * a SWUM file, anything else a BASE file. Payload length (LE int at 6), payload (from 12), signature
 * length (LE short) and signature are read by the certificate's signature check.
 */
public class UpfFile {

	private static final int HEADER_PADDING_LENGTH = 6;

	private final Path path;
	private final byte[] headerPadding;

	public UpfFile(Path path) throws UpfFileException {
		this.path = path;
		byte[] padding;
		try (InputStream in = Files.newInputStream(path)) {
			// readNBytes stops at end of file, so a short file returns fewer bytes instead of
			// throwing.
			padding = in.readNBytes(HEADER_PADDING_LENGTH);
		} catch (IOException e) {
			throw new UpfFileException("Failed to read upf file: " + path, e);
		}
		if (padding.length < HEADER_PADDING_LENGTH) {
			throw new UpfFileException("Upf file too short: " + path);
		}
		headerPadding = padding;
	}

	public Path getPath() {
		return path;
	}

	public UpfType getUpfType() {
		return headerPadding[0] == 2 ? UpfType.SWUM : UpfType.BASE;
	}

	public byte[] getHeaderPadding() {
		// Returns a copy, so callers cannot change the byte getUpfType reads.
		return headerPadding.clone();
	}
}
