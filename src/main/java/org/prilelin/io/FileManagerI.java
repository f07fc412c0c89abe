package org.prilelin.io;

import java.io.DataOutputStream;
import java.io.IOException;

public interface FileManagerI {

	DataOutputStream getOutputStream(String fileName, boolean overwrite) throws IOException;

	/**
	 * The files in the prefix's folder whose names start with the prefix's last part, sorted, with
	 * no checksum or hidden ("_") files.
	 */
	String[] getFileNamesWithPrefix(String prefix) throws IOException;

	boolean fileExists(String fileName) throws IOException;

	boolean dirExists(String dirName) throws IOException;

	void deleteDir(String dirName) throws IOException;
}
