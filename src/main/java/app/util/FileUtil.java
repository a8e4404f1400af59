/*
 * Static helpers for files on disk: saving an Android Bundle as its marshalled Parcel bytes and
 * reading it back, copying, moving and deleting files and directory trees, whole-file byte reads
 * and writes, and extracting zip entries. Most failures are swallowed and reported as a false or
 * null return. downloadUrl streams a URL into a temporary file and moves it into place, while
 * cancelCurrentDownload sets a shared flag, guarded by the class lock, that the running download
 * checks between chunks.
 */
package app.util;

import android.os.Bundle;
import android.os.Parcel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtil
{
	/**
	 * The parcel is recycled and the stream closed even when an IOException cuts the write short,
	 * because the catch falls through to both.
	 */
	public static void saveBundleToFile(Bundle bundle, String filename)
	{
		FileOutputStream fos = null;
		Parcel parcel = null;
		try {
			fos = new FileOutputStream(filename);
			parcel = Parcel.obtain();
			bundle.writeToParcel(parcel, 0);
			fos.write(parcel.marshall());
			fos.flush();
			fos.close();
		} catch (IOException ignored) {
		}

		if(parcel != null) {
			parcel.recycle();
		}
		safeCloseOutputStream(fos);
	}

	/**
	 * Reads the whole file into one array sized from the channel, unmarshalls it and rewinds to
	 * position 0 so readBundle starts at the first byte. A missing or unreadable file gives null;
	 * otherwise the class loader is set on the result before it is returned.
	 */
	public static Bundle readBundleFromFile(ClassLoader classLoader, String filename)
	{
		Bundle result = null;
		FileInputStream fis = null;
		Parcel parcel = Parcel.obtain();

		try {
			fis = new FileInputStream(filename);

			int len = (int)fis.getChannel().size();
			byte[] array = new byte[len];
			fis.read(array, 0, array.length);

			fis.close();
			fis = null;

			parcel.unmarshall(array, 0, array.length);
			parcel.setDataPosition(0);
			result = parcel.readBundle();
		} catch(FileNotFoundException ignore) {
		} catch(IOException ignore) {
		} finally {
			parcel.recycle();
		}

		safeCloseInputStream(fis);

		if(result != null) {
			result.setClassLoader(classLoader);
		}
		return result;
	}

	/**
	 * Copies in 2048-byte chunks until read returns 0 or -1, and returns true only if no
	 * IOException occurred; only the output stream is closed here.
	 */
	public static boolean saveStreamToFile(InputStream stream, String filename)
	{
		FileOutputStream oStream = null;
		boolean ret = false;

		try {
			oStream = new FileOutputStream(filename);
			byte[] buffer = new byte[2048];
			while(true) {
				int readLen = stream.read(buffer, 0, 2048);
				if(readLen <= 0) {
					break;
				}
				oStream.write(buffer, 0, readLen);
			}
			ret = true;
		} catch(FileNotFoundException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
		}

		safeCloseOutputStream(oStream);
		return ret;
	}
	public static long getFileSize(String filename)
	{
		File file = new File(filename);
		return file.length();
	}
	/**
	 * A null stream is skipped, so callers can pass a stream that was never opened.
	 */
	public static void safeCloseInputStream(InputStream stream)
	{
		if(stream != null) {
			try {
				stream.close();
			} catch(IOException ignored) {
			}
		}
	}
	public static void safeCloseZipFile(ZipFile zipFile)
	{
		if(zipFile != null) {
			try {
				zipFile.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}
	public static void safeCloseOutputStream(OutputStream stream)
	{
		if(stream != null) {
			try {
				stream.close();
			} catch(IOException ignored) {
			}
		}
	}

	/**
	 * Replaces everything after the last dot and keeps the dot: "b.txt" with "png" gives "b.png";
	 * a name with no dot comes back unchanged.
	 */
	public static String replaceExtName(String filename, String newExt)
	{
		int pos = filename.toLowerCase().lastIndexOf(".");
		if(pos != -1) {
			filename = filename.substring(0, pos + 1) + newExt;
		}
		return filename;
	}

	public static boolean makeDirectory(String path)
	{
		boolean result = false;
		try {
			File folder = new File(path);
			result = folder.mkdirs();
		} catch (Throwable ignored) {
		}
		return result;
	}

	/**
	 * Deletes children depth first, since File.delete removes only empty directories; the result
	 * reflects only the final delete of path itself.
	 */
	public static boolean deleteDirectory(File path)
	{
		if(path.exists()) {
			File[] files = path.listFiles();
			if(files != null && files.length > 0) {
				for(int i=0; i<files.length; i++) {
					if(files[i].isDirectory()) {
						deleteDirectory(files[i]);
					}
					else {
						files[i].delete();
					}
				}
			}
		}
		return path.delete();
	}

	public static boolean copy(String sourcePath, String targetPath) {
		return copy(new File(sourcePath), new File(targetPath));
	}

	/**
	 * Directories are copied recursively, creating each missing target directory and returning
	 * false at the first child that fails; a file is copied in 1024-byte chunks, with both streams
	 * closed in finally.
	 */
	public static boolean copy(File source, File target)
	{
		boolean result = false;
		InputStream in = null;
		OutputStream out = null;
		try {
			if(source.isDirectory()) {
				if(!target.exists()) {
					target.mkdir();
				}
				String[] children = source.list();
				for(int i = 0; i < children.length; i++) {
					if(!copy(new File(source, children[i]), new File(target, children[i]))) {
						return false;
					}
				}
			}
			else {
				in = new FileInputStream(source);
				out = new FileOutputStream(target);

				byte[] buf = new byte[1024];
				int len;
				while((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
			result = true;
		} catch(Exception ignored) {
		} finally {
			try {
				if(in != null) {
					in.close();
				}
			} catch(Exception ignored) {
			}

			try {
				if(out != null) {
					out.close();
				}
			} catch(Exception ignored) {
			}
		}
		return result;
	}

	public static boolean move(String sourcePath, String targetPath) {
		return move(new File(sourcePath), new File(targetPath));
	}

	/**
	 * A file moves by renameTo and returns its result; a directory is recreated at the target and
	 * each child moved into it recursively.
	 */
	public static boolean move(File source, File target) {
		boolean result = false;
		try {
			if(source.isDirectory()) {
				if(!target.exists()) {
					target.mkdir();
				}
				String[] children = source.list();
				for(int i = 0; i < children.length; i++) {
					move(new File(source, children[i]), new File(target, children[i]));
				}
				result = true;
			}
			else if(source.renameTo(target)) {
				result = true;
			}
		} catch (Exception ignored) {
		}
		return result;
	}

	public static boolean deleteDirectory(String path)
	{
		File file = new File(path);
		return deleteDirectory(file);
	}
	
	public static boolean fileExists(String path)
	{
		boolean result;
		if(path == null) {
			result = false;
		}
		else {
			File file = new File(path);
			result = file.exists();
		}
		return result;
	}
	
	/**
	 * Returns the part before the last slash, so "a/b/c.txt" gives "a/b"; with no slash it gives
	 * an empty string.
	 */
	public static String extractFilePath(String filename)
	{
		int i = filename.lastIndexOf('/');
		return (i == -1) ? "" : filename.substring(0, i);
	}

	public static boolean deleteFile(String path)
	{
		File file = new File(path);
		return file.delete();
	}

	public static boolean writeToFile(String path, byte[] bytes)
	{
		boolean ret = false;
		File f = new File(path);
		FileOutputStream fs = null;
		try {
			fs = new FileOutputStream(f);
			fs.write(bytes);
			ret = true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (fs != null) {
			try {
				fs.close();
			} catch (IOException e) {
			}
		}
		return ret;
	}

	/**
	 * File.length is 0 for both an empty and a missing file, so both give null. Otherwise reads in
	 * a loop, because one read may return fewer bytes than asked.
	 */
	public static byte[] readFromFile(String path)
	{
		byte[] bytes;
		int size = (int) getFileSize(path);
		if (size == 0) {
			bytes = null;
		} else {
			File f = new File(path);
			FileInputStream fs = null;
			try {
				fs = new FileInputStream(f);
				bytes = new byte[size];
				int readSize = 0;
				while (readSize < size) {
					readSize += fs.read(bytes, readSize, size - readSize);
				}
			} catch (Throwable e) {
				e.printStackTrace();
				bytes = null;
			}
			if (fs != null) {
				try {
					fs.close();
				} catch (Throwable e) {
				}
			}
		}
		return bytes;
	}

	/**
	 * Every read and write of this flag holds the FileUtil class lock, so a cancel from another
	 * thread is seen by the download loop.
	 */
	static boolean isDownloadCancelled = false;

	public static void cancelCurrentDownload()
	{
		synchronized(FileUtil.class) {
			isDownloadCancelled = true;
		}
	}

	/**
	 * Clears any earlier cancel, writes into filename plus ".tmp" and moves that onto filename
	 * only after the stream ends, so a failed or cancelled download leaves the target untouched.
	 * progress[0], when given, grows by each chunk's byte count and is not reset here.
	 */
	public static boolean downloadUrl(String urlString, String filename, long[] progress)
	{
		synchronized(FileUtil.class) {
			isDownloadCancelled = false;
		}

		if(Logger.canLog) {
			Logger.writeLog(Logger.TAG_LIFECYCLE, "Download res file : " + urlString);
		}

		// filename must contain a slash; otherwise lastIndexOf returns -1 and substring throws.
		String path = filename.substring(0, filename.lastIndexOf('/'));
		FileUtil.makeDirectory(path);

		String tempFilename = filename + ".tmp";

		boolean ret = false;
		FileOutputStream fos = null;
		InputStream stream = null;
		byte[] buffer = new byte[8192];
		try {
			URL url = new URL(urlString);
			stream = url.openStream();
			fos = new FileOutputStream(tempFilename);
			while(true) {
				int readSize = stream.read(buffer);
				if(readSize == -1) {
					if(Logger.canLog) {
						Logger.writeLog(Logger.TAG_LIFECYCLE, "Download Succeeded");
					}
					break;
				}
				// Checked after each read, so a cancel stops the download at the next chunk; the
				// exception lands in the catch and leaves ret false.
				synchronized(FileUtil.class) {
					if(isDownloadCancelled) {
						throw new Exception("Cancelled");
					}
				}
				fos.write(buffer, 0, readSize);
				if(progress != null) {
					progress[0] += readSize;
				}
			}
			ret = true;
		}
		catch(Throwable e) {
			e.printStackTrace();
			if(Logger.canLog) {
				Logger.writeLog(Logger.TAG_LIFECYCLE, "Download Failed : " + e.getMessage());
			}
		}
		FileUtil.safeCloseOutputStream(fos);
		FileUtil.safeCloseInputStream(stream);
		if(ret) {
			FileUtil.move(tempFilename, filename);
		}
		return ret;
	}

	/**
	 * Returns true without reading the zip when the file exists and overwrite is false. A missing
	 * entry gives false; otherwise the entry is copied in 8 KB chunks and any failure sets the
	 * result back to false.
	 */
	public static boolean extractFileFromZip(ZipFile zipFile, String entryName, String savePath, boolean overwrite)
	{
		boolean result = false;
		File f = new File(savePath);
		if(!overwrite && f.exists()) {
			result = true;
		}
		else {
			final ZipEntry entry = zipFile.getEntry(entryName);
			if(entry != null) {
				result = true;
				InputStream stream = null;
				FileOutputStream fos = null;
				final int BUFFER_SIZE = 8 * 1024;
				byte[] buffer = new byte[BUFFER_SIZE];
				try {
					stream = zipFile.getInputStream(entry);
					fos = new FileOutputStream(f);
					while(true) {
						int readCount = stream.read(buffer, 0, BUFFER_SIZE);
						if(readCount <= 0) {
							break;
						}
						fos.write(buffer, 0, readCount);
					}
				}
				catch(Throwable e) {
					e.printStackTrace();
					result = false;
				}
				FileUtil.safeCloseInputStream(stream);
				FileUtil.safeCloseOutputStream(fos);
			}
		}
		return result;
	}
}
