/*
 * Queues request URLs in a private file so they can be sent later. Add appends each URL followed
 * by ';'. Stream reads the queue on a background thread, sends each valid URL as a GET, and
 * removes it once the request succeeds. URLs that fail the pattern are removed without being sent,
 * and failed requests stay queued for the next Stream. Add and removeLine share the class lock, so
 * a rewrite and an append cannot interleave.
 */
package syvinix.lbs.utils;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import syvinix.lbs.network.Network;

public class UrlBuffer {
	
	private static final String URL_PATTERN = "(^https?://)?(^www\\.)?([a-z0-9A-Z]+\\.)+[a-zA-Z0-9\\/\\?\\=\\&\\-%:\\.]+";
	
	private static Thread streamThread = null;
	
	/**
	 * Tries the append up to three times; when storage keeps failing the URL is dropped. ';'
	 * separates entries, so a URL containing ';' is stored as several.
	 */
	public static synchronized void Add(Context ctx, String url) {
		boolean isFileSaved = false;
		
		for (int attempt = 0; !isFileSaved && attempt < 3; attempt++) {
			isFileSaved = writeFile(ctx, url + ";", true);
		}
	}
	
	public static void Stream(final Context ctx) {
		if (!fileExists(ctx)) return;
		// Does not start a second pass while the previous stream thread is still alive.
		if (streamThread != null && streamThread.isAlive()) return;
		
		streamThread = new Thread(new Runnable() {
			public void run() {
				// Works on a snapshot of the file, so URLs added during the pass wait for the next
				// Stream.
				List<String> urls = UrlBuffer.getAll(ctx);
				
				for (int i = 0; i < urls.size(); i++) {
					final String url = urls.get(i);
					
					if (url.matches(URL_PATTERN)) {
						Network.SendRequest(url, "GET", new Network.HttpResult() {
							public void OnSuccess(String result) {
								UrlBuffer.removeLine(ctx, url);
							}
							
							// A failed request leaves the URL in the file, so a later Stream
							// retries it.
							public void OnError(String result) {
								
							}
						});
					}
					else {
						UrlBuffer.removeLine(ctx, url);
					}
				}
			}
		});
		streamThread.start();
	}
	
	private static List<String> getAll(Context ctx) {
		List<String> result = null;
		
		if (!fileExists(ctx)) {
			result = new ArrayList<String>();
		}
		else {
			try {
				result = new ArrayList<String>();
				// Splits on ';' the same way MotionLog.GetAll does: each byte becomes one char,
				// trailing text without ';' is ignored, and a read failure gives an empty list.
				FileInputStream fis = ctx.openFileInput(AppConfig.EventBufferFilename(ctx));
				StringBuilder tempStringBuilder = new StringBuilder();
				
				while(true) {
					int content = fis.read();
					if (content == -1) break;
					char chr = (char)content;
					
					if (chr == ';') {
						result.add(tempStringBuilder.toString());
						tempStringBuilder = new StringBuilder();
					}
					else {
						tempStringBuilder.append(String.valueOf(chr));
					}
				}
				
				fis.close();
			}
			catch(Exception e) {
				result = new ArrayList<String>();
			}
		}
		
		return result;
	}
	
	/**
	 * Rewrites the file without every entry equal to line, so duplicates are removed together.
	 * Deletes the file when nothing remains. Synchronized with Add, so an entry added meanwhile is
	 * not overwritten.
	 */
	private static synchronized void removeLine(Context ctx, String line) {
		List<String> urls = getAll(ctx);
		StringBuilder allLinesSb = new StringBuilder();
		
		for (int i = 0; i < urls.size(); i++) {
			if (!urls.get(i).equals(line)) {
				allLinesSb.append(urls.get(i));
				allLinesSb.append(";");
			}
		}
		
		if (allLinesSb.length() > 0) {
			boolean isFileSaved = false;
			
			// When storage keeps failing the file keeps the line, and it is sent again later.
			for (int attempt = 0; !isFileSaved && attempt < 3; attempt++) {
				isFileSaved = writeFile(ctx, allLinesSb.toString(), false);
			}
		}
		else {
			ctx.deleteFile(AppConfig.EventBufferFilename(ctx));
		}
	}
	
	private static boolean writeFile(Context ctx, String content, boolean append) {
		boolean result = false;
		
		try {
			FileOutputStream fos = ctx.openFileOutput(
					AppConfig.EventBufferFilename(ctx), append ? Context.MODE_APPEND : Context.MODE_PRIVATE);
			
			try {
				fos.write(content.getBytes());
			} finally {
				fos.close();
			}
	        result = true;
		}
		catch (IOException e) { }
	       
        return result;
	}
	
	private static boolean fileExists(Context ctx) {
		boolean result = false;
		
		try {
			String[] filenames = ctx.fileList();
			
			for (String filename : filenames) {
				if (filename.equals(AppConfig.EventBufferFilename(ctx))) {
					result = true;
					break;
				}
			}
		}
		catch (Exception e) { }
		
		return result;
	}
}
