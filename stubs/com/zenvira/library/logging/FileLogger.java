// Replacement for the maker's library class com.zenvira.library.logging.FileLogger, written from its callers.
package com.zenvira.library.logging;

import android.content.Context;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes every log line to {@code <preferred data dir>/shared/log.txt}. When that file passes
 * {@link #MAX_SIZE} bytes it becomes log2.txt (replacing the older one) and a new log.txt starts,
 * so at most two bounded files exist. These are the files a problem report attaches.
 */
public class FileLogger implements Log.Logger {

	/** Size at which log.txt is rotated to log2.txt. */
	static final long MAX_SIZE = 512 * 1024;

	private static final String LOG_FILE = "log.txt";
	private static final String OLD_LOG_FILE = "log2.txt";
	private static final char[] LEVELS = { '?', '?', 'V', 'D', 'I', 'W', 'E', 'A' };

	private final Context context;
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
	private File dir;
	private OutputStream out;
	private long size;
	/** Set while writing, so a log call made by the writing itself is not written again. */
	private boolean busy;

	public FileLogger(Context context) {
		this.context = context;
	}

	@Override
	public synchronized void log(int priority, String tag, String msg, Throwable tr) {
		if(busy) {
			return;
		}
		busy = true;
		try {
			StringBuilder line = new StringBuilder();
			line.append(timeFormat.format(new Date()));
			line.append(' ').append(priority >= 0 && priority < LEVELS.length ? LEVELS[priority] : '?');
			line.append('/').append(tag).append(": ").append(msg).append('\n');
			if(tr != null) {
				line.append(android.util.Log.getStackTraceString(tr)).append('\n');
			}
			write(line.toString().getBytes(StandardCharsets.UTF_8));
		}
		finally {
			busy = false;
		}
	}

	private void write(byte[] bytes) {
		try {
			if(out == null && !open()) {
				return;
			}
			if(size + bytes.length > MAX_SIZE) {
				rotate();
				if(out == null && !open()) {
					return;
				}
			}
			out.write(bytes);
			out.flush();
			size += bytes.length;
		}
		catch(IOException e) {
			android.util.Log.w("FileLogger", "Failed to write log file: " + e.getMessage());
			close();
		}
	}

	private boolean open() throws IOException {
		if(dir == null) {
			String path = Utils.getPreferredDataDirWithFile(context, "shared", "");
			if(path == null || path.length() == 0) {
				return false;
			}
			dir = new File(path);
		}
		if(!dir.exists() && !dir.mkdirs()) {
			return false;
		}
		File file = new File(dir, LOG_FILE);
		size = file.exists() ? file.length() : 0;
		out = new FileOutputStream(file, true);
		return true;
	}

	private void rotate() {
		close();
		File current = new File(dir, LOG_FILE);
		File old = new File(dir, OLD_LOG_FILE);
		if(old.exists() && !old.delete()) {
			android.util.Log.w("FileLogger", "Failed to delete " + old);
		}
		if(current.exists() && !current.renameTo(old)) {
			// Could not keep the old lines: start over rather than grow without bound.
			current.delete();
		}
		size = 0;
	}

	private void close() {
		if(out != null) {
			try {
				out.close();
			}
			catch(IOException ignored) {
			}
			out = null;
		}
	}
}
