package com.dordevan.utils.io;

import android.os.Environment;

import com.dordevan.HPApplication;

import java.util.Observable;
import java.util.Observer;

public class HPWebUnzipUtil implements Observer {
	
	private void unzipWebFile(String fileAddr) {
		String fileOutDir = HPApplication.context().getExternalFilesDir(null) + "/unzipped";
		String destination = Environment.getExternalStorageDirectory().toString();
		
		// Extracts into the app's unzipped folder; the observer is added before unzip() so no
		// notification from the run is missed.
		HPUnzipUtil unzipper = new HPUnzipUtil(fileAddr, fileOutDir);
		unzipper.addObserver(this);
		unzipper.unzip();
	}

	@Override
	public void update(Observable observable, Object data) {
		
	}
	
	

}
