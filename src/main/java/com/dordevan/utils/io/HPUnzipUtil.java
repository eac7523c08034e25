package com.dordevan.utils.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Observable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip file into a directory. Observers are told each extracted entry's name, then
 * Boolean.TRUE when done or Boolean.FALSE when the zip can't be read or written out.
 */
public class HPUnzipUtil extends Observable {
	private String _zipFile;
	private String _destination;

	public HPUnzipUtil(String zipFile, String destination) {
		_zipFile = zipFile;
		_destination = destination;
	}

	public void unzip() {
		boolean success = true;
		try {
			ZipInputStream zin = new ZipInputStream(new FileInputStream(_zipFile));
			try {
				byte[] buffer = new byte[8192];
				ZipEntry entry;
				while ((entry = zin.getNextEntry()) != null) {
					File out = new File(_destination, entry.getName());
					if (entry.isDirectory()) {
						out.mkdirs();
					} else {
						out.getParentFile().mkdirs();
						FileOutputStream fout = new FileOutputStream(out);
						int n;
						while ((n = zin.read(buffer)) != -1) fout.write(buffer, 0, n);
						fout.close();
					}
					zin.closeEntry();

					setChanged();
					notifyObservers(entry.getName());
				}
			} finally {
				zin.close();
			}
		} catch (IOException e) {
			success = false;
		}

		setChanged();
		notifyObservers(Boolean.valueOf(success));
	}
}
