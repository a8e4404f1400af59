/*
 * Extracts a zip file into targetPath inside handleCommand, reporting each entry to an optional
 * listener with the entry count and a zero-based index. A target directory that cannot be made
 * gives ERR_UNZIP_PATH_ERROR. Any other failure stops extraction and gives
 * ERR_UNZIP_INVALID_FORMAT, including a bad read or an entry that resolves outside the target. The
 * zip filename and target path must be set before the command runs.
 */
package app.pattern;

import app.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnzipCommand extends ThreadCommand {
	public final int  ERR_UNZIP_INVALID_FORMAT = 2001;
	public final int  ERR_UNZIP_PATH_ERROR = 2002;
	
	String filename=null;
	String targetPath=null;
	boolean changeExt=false;
	
	public interface OnUnzipFileListener{
		void onUnzipFile(String filename, int total, int current);
	} 
	int totalFileCount=0;
	OnUnzipFileListener onUnzipFileListener=null;
	public void setZipFilename(String filename){
		this.filename = filename;
	}
	public void setTargetPath(String path){
		this.targetPath = path;
	}
	public void setChangeExt(boolean flag){
		this.changeExt = flag;
	}
	public void setOnUnzipFileListener(OnUnzipFileListener listener){
		// The worker thread reads the listener under the same lock, so setting it from another
		// thread is seen there.
		synchronized (this) {
			this.onUnzipFileListener = listener;
		}
	}
	

	@Override
	public void handleCommand() {
		if(!FileUtil.makeDirectory(targetPath)){
			errorCode = ERR_UNZIP_PATH_ERROR;
			return;
		}
		
		ZipFile zfile = null;
		InputStream is = null;
		OutputStream os = null;
		
		try {
			zfile = new ZipFile(filename);
			// entries must stay inside the target directory
			String targetRoot = new File(targetPath).getCanonicalPath() + File.separator;
			
			totalFileCount = zfile.size();
			Enumeration<? extends ZipEntry> entries = zfile.entries();
			int currentIndex = 0;
			byte[] buf = new byte[8192];
			// cancelled is checked once per entry, so an entry being written when cancel is called
			// is finished first, and files already written stay on disk.
			while(!cancelled) {
				if(currentIndex < totalFileCount){
					ZipEntry entry = entries.nextElement();
					if(entry == null)
						break;
					String entryFilename = getTargetFilename(targetPath+"/"+entry.getName());
					// The canonical path resolves "..", so an entry like "../x" lands outside the
					// root and throws, which the catch below reports.
					if(!new File(entryFilename).getCanonicalPath().startsWith(targetRoot))
						throw new IOException("Invalid Zip Entry Path");
					synchronized (this) {
						if(onUnzipFileListener != null)
							onUnzipFileListener.onUnzipFile(entryFilename, totalFileCount, currentIndex);
					}
					if(entry.isDirectory())
						FileUtil.makeDirectory(entryFilename);
					else{
						FileUtil.makeDirectory(FileUtil.extractFilePath(entryFilename));
						os = new FileOutputStream(entryFilename);
						is = zfile.getInputStream(entry);
						int size = 0;
						int totalSize= (int)entry.getSize();
						// Copies until the entry's declared size is reached; a read of 0 or -1
						// before that is treated as a corrupt archive.
						while(size < totalSize){
							int readsize = is.read(buf, 0, 8192);
							if(readsize < 1)
								throw new IOException("Invalid Zip File Format");
							
							os.write(buf, 0, readsize);
							size += readsize;
						}
						os.close();
						os = null;
						is.close();
						is = null;
					}
				}else
					break;
				currentIndex++;
				Thread.sleep(1);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			errorCode = ERR_UNZIP_INVALID_FORMAT;
		}finally{
			FileUtil.safeCloseOutputStream(os);
			FileUtil.safeCloseInputStream(is);
			FileUtil.safeCloseZipFile(zfile);
		}
		
	}
	String getTargetFilename(String filename){
		if(changeExt){
    		// Every occurrence of each pattern anywhere in the path is changed, not just
    		// the suffix. For example, "a.jpg" becomes "a.daj".
    		filename = filename.replace(".jpg", ".daj")
    						   .replace(".png", ".dap")
    						   .replace(".mp3", ".dam");
    	}
		return filename;
	}

}
