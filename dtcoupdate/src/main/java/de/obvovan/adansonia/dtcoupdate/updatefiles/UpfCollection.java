package de.obvovan.adansonia.dtcoupdate.updatefiles;

import de.obvovan.adansonia.dtcoupdate.protocol.Update;
import de.obvovan.adansonia.dtcoupdate.updatefiles.upf.UpfFile;
import de.obvovan.adansonia.dtcoupdate.updatefiles.upf.UpfFileException;
import de.obvovan.adansonia.dtcoupdate.updatefiles.upf.UpfType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpfCollection
{
	/**
	 * Logs under the Update class name, not this one.
	 */
	private Logger logger = LoggerFactory.getLogger(Update.class);

	private Optional<UpfFile> baseUpfFile;
	private Optional<UpfFile> swumUpfFile;

	public UpfCollection(Path path) throws UpdateFilesException
	{
		baseUpfFile = Optional.empty();
		swumUpfFile = Optional.empty();

		// A BASE and a SWUM file can be held at once; a later file of the same type replaces the
		// earlier one.
		parseUpf(path);
	}

	public Optional<UpfFile> getBaseUpfFile()
	{
		return baseUpfFile;
	}

	public Optional<UpfFile> getSwumUpfFile()
	{
		return swumUpfFile;
	}

	/**
	 * Loads the upf files from the given file
	 * 
	 * @param path
	 *            The path to the file, can be an upf or a zip
	 * @throws UpdateFilesException
	 *             Thrown when an invalid file path or zip is given
	 */
	private void parseUpf(Path path) throws UpdateFilesException
	{
		// The extension check ignores case, so ".UPF" and ".upf" are both accepted.
		if (path.toString().toLowerCase().endsWith(".upf"))
		{
			addUpfFileViaUpf(path);
		}
		else if (path.toString().toLowerCase().endsWith(".zip"))
		{
			addUpfFileViaZip(path);
		}
		else
		{
			// Any other extension makes the whole collection fail to build.
			throw new UpdateFilesException("Unsupport file extension: " + path);
		}

	}

	private void addUpfFileViaUpf(Path upfFilePath) throws UpdateFilesException
	{
		UpfFile upfFile;
		try
		{
			upfFile = new UpfFile(upfFilePath);
		}
		catch (UpfFileException e)
		{
			throw new UpdateFilesException("Failed to load upfFile", e);
		}

		logger.info("Adding UpfFile " + upfFile.getUpfType() + ": " + upfFilePath);
		if (upfFile.getUpfType() == UpfType.BASE)
		{
			baseUpfFile = Optional.of(upfFile);
		}
		else if (upfFile.getUpfType() == UpfType.SWUM)
		{
			swumUpfFile = Optional.of(upfFile);
		}
		else
		{
			// A file of any type other than BASE or SWUM stops loading; files taken earlier from
			// the same zip stay set.
			throw new UpdateFilesException("Unknown UpfFileType");
		}
	}

	private void addUpfFileViaZip(Path zipFilePath) throws UpdateFilesException
	{
		logger.info("Loading zip");

		List<Path> tempFiles;

		try
		{
			tempFiles = unzipFilesToTemp(zipFilePath);
		}
		catch (IOException e)
		{
			throw new UpdateFilesException("Failed to extract zip.", e);
		}

		for (Path path : tempFiles)
		{
			// The temp files carry the ".UPF" suffix, so they go through the upf branch and never
			// back into the zip branch.
			parseUpf(path);
		}
	}

	/**
	 * Extracts all the upf files from the zip and writes them to temp files
	 * 
	 * @param zipFilePath
	 *            The path to the zip file
	 * @return A list of paths holding the full path to the extracted files
	 * @throws IOException
	 *             Thrown when an issue with the zip is encountered or the extraction fails
	 */
	private static List<Path> unzipFilesToTemp(Path zipFilePath) throws IOException
	{
		List<Path> tempFiles = new LinkedList<>();

		try (ZipFile zipFile = new ZipFile(zipFilePath.toString()))
		{
			Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
			while (zipEntries.hasMoreElements())
			{
				ZipEntry zipEntry = zipEntries.nextElement();
				String zipEntryName = zipEntry.getName().toLowerCase();
				// Directories and entries without a .upf name are skipped; a zip with none of them
				// gives an empty collection and no error.
				if (!zipEntry.isDirectory() && zipEntryName.endsWith(".upf"))
				{
					File tempFile = File.createTempFile("UpdateModelExtract", ".UPF");
					// The extracted copies are removed only when the JVM exits, not after parsing,
					// since the update reads them again during the download. Registered before the
					// copy, so a copy that fails partway is removed as well.
					tempFile.deleteOnExit();
					try (InputStream inputStream = zipFile.getInputStream(zipEntry))
					{
						Files.copy(inputStream, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
					tempFiles.add(tempFile.toPath());
				}
			}
		}

		return tempFiles;
	}
}
