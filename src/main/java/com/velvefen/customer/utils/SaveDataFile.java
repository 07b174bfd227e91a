/*
 * Writes text lines to one file whose path FileUtils builds from a folder segment and a name. Call
 * openFile before saveDataToFile and closeFile at the end; the isOpenFile flag turns repeated
 * opens into no-ops until closeFile resets it.
 */
package com.velvefen.customer.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class SaveDataFile {

	private boolean isOpenFile = false;
	
	private String fileFullPath = null;
	
	private FileWriter filerWriter;
	 
	private BufferedWriter bufWriter;
	
	
	public SaveDataFile(String partPath,String fileName){
		fileFullPath = FileUtils.
					getSaveFileFullPath(partPath, fileName);
		Log.d("filefullpath:"+fileFullPath);	
	}
	
	/**
	 * isAppend false truncates an existing file. The flag is set even when opening throws, so
	 * after a failed open writes are skipped until closeFile is called.
	 */
	public void openFile(boolean isAppend){
		if (isOpenFile) return;	
		try {	
			File files = new File(fileFullPath);
			if (!files.exists()) {
				files.createNewFile();
				Log.d("create success:"+files.getAbsolutePath());
			}
	   	    filerWriter = new FileWriter(files.getAbsoluteFile(),isAppend);
	   	    bufWriter = new BufferedWriter(filerWriter);
		} catch (Exception e) {
			Log.d("open file "+e.toString());
		}
		isOpenFile = true;
	}
	
	public void saveDataToFile(String data){
		Log.d("save data to file:"+data);
		if (bufWriter == null) {
			Log.d("bufWriter is null");
			return;
		}
		try {
			bufWriter.write(data);
	    	bufWriter.newLine();
	    	// Flushing after each line puts every saved line in the file even if closeFile is
	    	// never called.
	    	bufWriter.flush();
		} catch (Exception e) {
			Log.d("save data to file fail"+e.toString());
		}
	}
	
	
	
	public void closeFile(){
		isOpenFile = false;	
		try {
			if (bufWriter != null) {
	    	   bufWriter.close();
	    	   bufWriter = null;
			}
			if (filerWriter != null) {
	    	   filerWriter.close();
	    	   filerWriter = null;
			}
		} catch (Exception e) {
			Log.d("close file "+e.toString());
		}
	}
	
	public String 	getFullPath(){
		return fileFullPath;
	}
}
