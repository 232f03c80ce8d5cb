/*
 * Keeps a text log of motion events in the app's private storage. Add appends time-stamped
 * entries, each ending in ';'. GetAll reads the file back and splits it on ';'. Remove deletes the
 * file, and the next Add starts a new one. Each file access looks up the name through
 * AppConfig.MotionLogFilename.
 */
package syvinix.lbs.utils;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MotionLog {
	/**
	 * Tries the append up to three times; when storage keeps failing the entry is dropped. Entries
	 * carry only the time of day, not the date.
	 */
	public static void Add(Context ctx, String message) {
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		dateFormat.setTimeZone(TimeZone.getDefault());
		String currentDateString = dateFormat.format(new Date(System.currentTimeMillis()));
		
		boolean isFileSaved = false;
		
		for (int attempt = 0; !isFileSaved && attempt < 3; attempt++) {
			// An entry added at 14:03:07 with message "fall" is stored as
			// "14:03:07:\nfall\n----------------;".
			isFileSaved = writeFile(ctx, String.format("%s:\n%s\n----------------;", currentDateString, message));
		}
	}
	
	public static List<String> GetAll(Context ctx) {
		List<String> result = null;
		String filename = AppConfig.MotionLogFilename(ctx);
		
		if (!fileExists(ctx)) {
			result = new ArrayList<String>();
		}
		else {
			try {
				result = new ArrayList<String>();
				FileInputStream fis = ctx.openFileInput(filename);
				StringBuilder tempStringBuilder = new StringBuilder();
				
				// Each byte is cast to one char, so only single-byte characters come back
				// unchanged. Text after the last ';' is not returned, and any read failure throws
				// away the partial list and returns an empty one.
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
	
	public static void Remove(Context ctx) {
		String filename = AppConfig.MotionLogFilename(ctx);
		ctx.deleteFile(filename);
	}
	
	private static boolean writeFile(Context ctx, String content) {
		boolean result = false;
		
		try {
			String filename = AppConfig.MotionLogFilename(ctx);
			
			// MODE_APPEND creates the file if it is absent. Any IOException, including a failure
			// to open, returns false so that Add can retry.
			FileOutputStream fos = ctx.openFileOutput(filename, Context.MODE_APPEND);
			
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
			
			for (int i = 0; i < filenames.length; i++) {
				if (filenames[i].equals(AppConfig.MotionLogFilename(ctx))) {
					result = true;
					break;
				}
			}
		}
		catch (Exception e) { }
		
		return result;
	}
}
