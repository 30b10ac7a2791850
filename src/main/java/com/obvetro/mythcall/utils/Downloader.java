/*
 * Downloads URLs into files on a shared pool of ten threads and reports start, progress, success
 * or failure through a DownloadCallback. Data is written to a temporary sibling file, which is
 * renamed to the target path only when the byte count matches the server's content length, so a
 * partial transfer never appears at the target. Every callback is called on a pool thread, not on
 * the UI thread.
 */
package com.obvetro.mythcall.utils;

import android.text.TextUtils;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.ui.MyApplication;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Downloader {
	private static Downloader instance;
	private ExecutorService executor;

	public static synchronized Downloader getInstance() {
		if (instance == null) {
			instance = new Downloader();
			// With ten fixed threads, an eleventh concurrent download waits in the executor's
			// queue until one of them finishes.
			instance.executor = Executors.newFixedThreadPool(10);
		}
		return instance;
	}

	public void downloadAsync( final String fileUrl, final String filePath, final DownloadCallback callback) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				downloadFile(fileUrl, callback,filePath);
			}
		};
		executor.execute(r);
	}
	public void downloadIfAbsent(final String fileUrl,final String filePath,final DownloadCallback callback){
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// A non-empty size text from getImageSizeText is taken to mean the file already
				// holds an image. The callback then gets start with the file's length and success,
				// with no network request.
				String result = ImageUtils.getImageSizeText(filePath);
				if (!TextUtils.isEmpty(result)) {
					if (callback != null) {
						final File file = new File(filePath);
						callback.downloadStart(file.length());
						callback.downloadSuc(filePath,fileUrl);
					}
				} else {
					downloadFile(fileUrl, callback,filePath);
				}
			}
		};
		executor.execute(r);
	}

	private void downloadFile(String fileUrl, DownloadCallback callback,String filePath){
		int fileLength=0;
		try {
			URL url = new URL(fileUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.setRequestProperty("Charset", "UTF-8");
			con.connect();
			fileLength=con.getContentLength();
			if (callback != null) {
				// Start is reported before the response code is checked, so it fires even for a
				// request that later fails.
				callback.downloadStart(fileLength);
			}
			int responseCode = con.getResponseCode();
			if (responseCode == 200) {
				
				InputStream is = new BufferedInputStream(con.getInputStream());
				// A random UUID suffix gives each transfer its own temporary file, such as
				// name.png.<uuid>, so two downloads to the same path never write into one file.
				String suffix="."+UUID.randomUUID();
				String tempFilePath = filePath+suffix;
				File tempFile=new File(tempFilePath);
				OutputStream os = null;
				byte[] buffer = new byte[1024];
				int length;
				int readLength=0;
				boolean done = false;
				try {
					File dir=tempFile.getParentFile();
					if(!dir.exists()){
						dir.mkdirs();
					}
					os = new FileOutputStream(tempFile);
					while ((length = is.read(buffer)) != -1) {
						readLength+=length;
						os.write(buffer, 0, length);
						if (callback != null) {
							// Progress is cumulative, with one call per read of up to 1024 bytes.
							callback.downloadProgress(readLength, fileLength);
						}
					}
					done = true;
				} finally {
					if (os != null) {
						os.close();
					}
					is.close();
					// On a failed read or write, the partial temporary file is deleted here. The
					// exception then reaches the outer catch, which reports downloadFail.
					if (!done) {
						FileStore.deleteRecursively(tempFile, true);
						con.disconnect();
					}
				}
				if(readLength==fileLength){
					// The rename holds StringMatcher.DOWNLOAD_LOCK, so it cannot overlap any other
					// block synchronized on that lock.
					synchronized (StringMatcher.DOWNLOAD_LOCK) {
						tempFile.renameTo(new File(filePath));
					}
					if (callback != null) {
						callback.downloadSuc(filePath,fileUrl);
					}
				}else{
					FileStore.deleteRecursively(tempFile, true);
					if (callback != null) {
						callback.downloadFail("文件下载失败", fileUrl);
					}
				}
			} else {
				BufferedReader in = new BufferedReader(new InputStreamReader(con.getErrorStream(), "utf-8"));
				StringBuffer error = new StringBuffer("");
				String line = "";
				try {
					while ((line = in.readLine()) != null) {
						if(line.trim().length()>0){
							error.append(line);
						}
					}
				} finally {
					in.close();
				}
				String errorMsg=error.toString();
				// A non-200 response becomes an AppException holding the code and the non-blank
				// body lines, such as "404:Not Found", and the catch below reports it.
				throw new AppException(responseCode + ":" + errorMsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The helper's message is replaced by fixed text for an unknown host and by the
			// localized timeout string for a socket timeout.
			String errorMsg = ApiClient.getErrorHelper().describe(e);
			if(e instanceof UnknownHostException){
				errorMsg="net error: unknown host";
			}
			if(e instanceof SocketTimeoutException){
				errorMsg = MyApplication.getAppContext().getString(R.string.time_out_exception);
			}
			AppLogger.error("other","fileLength:"+fileLength+",fileUrl:"+fileUrl+","+errorMsg,e);
			if (callback != null) {
				callback.downloadFail(errorMsg, fileUrl);
			}
		}
	}

	public void download(String fileUrl, String filePath, DownloadCallback callback) {
		downloadAsync(fileUrl, filePath, callback);
	}

	public static interface DownloadListener extends DownloadCallback {
	}

	public static interface DownloadCallback {
		void downloadStart(long fileSize);
		void downloadSuc(String filename,String url);
		void downloadProgress(long readBytes, long totalBytes);
		void downloadFail(String errMsg,String url);
	}

}
