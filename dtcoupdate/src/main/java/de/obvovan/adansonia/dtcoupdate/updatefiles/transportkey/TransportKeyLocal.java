/*
 * Reads and writes a keyfile of fixed-length little-endian records, each holding a DTCO serial
 * number and its transport key. getTransportKeyFromFile reads the record count at offset 6 and the
 * record length at offset 10, then looks up a serial among records starting at offset 12.
 * writeTransportKeyToFile produces a file with exactly that layout holding a single record, so a
 * key written here is found by the first-record check of the reader.
 */
package de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey;

import de.obvovan.adansonia.dtcoupdate.LoggerOverwrite;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransportKeyLocal
{
	private Logger logger = LoggerFactory.getLogger(TransportKeyLocal.class);

	private Path path;

	private final static String LOG_GET_TK_SUCESS = "Found transportkey";

	public TransportKeyLocal(Path path)
	{
		this.path = path;

		this.logger = LoggerOverwrite.getInstance().returnLoggerOverride(this.logger);
	}

	/**
	 * Returns empty when the file is missing or the serial is not found; read errors become
	 * TransportKeyException. The key bytes start 6 bytes into the matching record and span the
	 * record length minus 6.
	 */
	public Optional<TransportKey> getTransportKeyFromFile(int sNumber) throws TransportKeyException
	{
		logger.info(String.format("Searching transportkey for DTCO with S/N %1$d from file: " + this.path, sNumber));
		int serialN = 0;
		int pos = 0;
		if (!Files.exists(path))
		{
			return Optional.empty();
		}

		try (SeekableByteChannel sbc = Files.newByteChannel(path, StandardOpenOption.READ))
		{
			pos = 0x6;
			byte[] nor = readDataFromFile(sbc, pos, 4); // number of records in keyfile
			int norInt = new BigInteger(swapBytes(nor)).intValue();
			pos += 4;

			byte[] lor = readDataFromFile(sbc, pos, 2); // length of records in keyfile
			int lorInt = new BigInteger(swapBytes(lor)).intValue();
			pos += 2;

			serialN = readSerialNumberFromFile(sbc, pos);

			if (serialN == sNumber)
			{
				pos += 6;
				logger.info(LOG_GET_TK_SUCESS);
				return Optional.of(new TransportKey(sNumber, readDataFromFile(sbc, pos, lorInt - 6)));
			}
			else
			{
				// Offset of the last record: with 5 records of length 20 this is 4 * 20 + 12 = 92.
				pos = (0x0+norInt - 1) * lorInt+0x0c;
				serialN = readSerialNumberFromFile(sbc, pos);
				if (serialN == sNumber)
				{
					pos += 6;
					logger.info(LOG_GET_TK_SUCESS);
					return Optional.of(new TransportKey(sNumber, readDataFromFile(sbc, pos, lorInt - 6)));
				}
				else
				{
					// Binary search that relies on records being sorted by ascending serial.
					// Bounds move to the midpoint rather than past it, so the loop ends once they
					// are adjacent or equal; both ends were already checked above.
					int lower = 0;
					int upper = norInt - 1;
					do
					{
						int recnr = (upper + lower) / 2;
						pos =  (recnr) * lorInt+0x0c;
						serialN = readSerialNumberFromFile(sbc, pos);
						if (serialN == sNumber)
						{
							pos += 6;
							logger.info(LOG_GET_TK_SUCESS);
							return Optional.of(new TransportKey(sNumber, readDataFromFile(sbc, pos, lorInt - 6)));
						}
						else
						{
							if (serialN > sNumber)
							{
								upper = recnr;
							}
							else
							{
								lower = recnr;
							}
						}
					}
					while (lower != upper - 1 && lower != upper);
				}
			}
		}
		catch (IOException e)
		{
			throw new TransportKeyException("Keyfile error", e);
		}
		return Optional.empty();
	}

	private int readSerialNumberFromFile(SeekableByteChannel sb, int pos) throws IOException
	{
		ByteBuffer byteB = ByteBuffer.allocate(4);
		sb.position(pos);
		sb.read(byteB);
		byteB.flip();
		// Assembles the four bytes least significant first.
		int serialN = (byteB.get(0) & 0xFF) + ((byteB.get(1) & 0xFF) << 8) + ((byteB.get(2) & 0xFF) << 16) + ((byteB.get(3) & 0xFF) << 24);
		byteB.clear();
		return serialN;
	}

	private byte[] readDataFromFile(SeekableByteChannel sb, int pos, int size) throws IOException
	{
		sb.position(pos);
		ByteBuffer byteB = ByteBuffer.allocate(size);
		sb.read(byteB);
		byteB.flip();
		// The returned array is the full buffer of the requested size.
		byte[] retArray = byteB.array();
		byteB.clear();
		return retArray;
	}

	/**
	 * Reversing the bytes lets the big-endian BigInteger constructor read a little-endian field.
	 */
	private byte[] swapBytes(byte[] arr)
	{
		byte[] swap = new byte[arr.length];
		for (int i = 0; i < arr.length; i++)
		{
			swap[i] = arr[arr.length - i - 1];
		}
		return swap;
	}

	public void writeTransportKeyToFile(byte[] data, int dtcoSerialNumberAsInt) throws TransportKeyException
	{
		logger.info(String.format("Store transportkey for DTCO with S/N %1$d to file", dtcoSerialNumberAsInt));
		// The header is filled big-endian and reversed below: byte i of the file takes header byte
		// 17 - i.
		ByteBuffer headerBuffer = ByteBuffer.wrap(new byte[18]);
		headerBuffer.putShort(0, (short) data.length);
		headerBuffer.putInt(2, dtcoSerialNumberAsInt);
		headerBuffer.putShort(6, (short) (data.length + 6));
		headerBuffer.putInt(8, 1);

		ByteBuffer fileBuffer = ByteBuffer.wrap(new byte[data.length + 18]);
		fileBuffer.position(18);
		fileBuffer.put(data, 0, data.length);
		fileBuffer.position(0);
		byte[] headerBytes = headerBuffer.array();
		// After reversal, file bytes 0-5 are zero, 6-9 hold count 1, 10-11 the record length
		// (data.length + 6), 12-15 the serial and 16-17 data.length, all little-endian, matching
		// the offsets the reader uses.
		for (int i = 0; i < 18; i++)
		{
			fileBuffer.put(headerBytes[17 - i]);
		}
		byte[] fileBytes = fileBuffer.array();

		try
		{
			Files.write(path, fileBytes);
		}
		catch (IOException e)
		{
			throw new TransportKeyException("Failed to write to file", e);
		}
		logger.info("Store transportkey successfull.");
	}
}
