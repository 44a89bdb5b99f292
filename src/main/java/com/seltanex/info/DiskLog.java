/*
 * Writes log entries to numbered files named system_log.N.log in /var/log. Each entry is flushed
 * and fsynced before the call returns. The static initializer picks the next free index from the
 * existing files, deletes the oldest files until their total size is at most 10 MiB, and opens a
 * new file. Each log overload captures its caller from the stack, builds the message text and
 * passes it to writeLog. writeLog prefixes a timestamp and the caller's method, rotates to a new
 * file after 20000 entries, and writes under logLock. getLogs concatenates the files in index
 * order into one deflate-compressed byte array.
 */
package com.seltanex.info;

import com.seltanex.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.zip.DeflaterOutputStream;

/** Logging class that writes synchronously to rotating files in /var/log. */
public final class DiskLog
{
	private static String LOG_ID = "DISK_LOG";
	static final File LOG_DIR = new File("/var/log");
	/**
	 * Counts writeLog calls since the last rotation, not text lines, so a multi-line exception
	 * entry counts once. It is volatile because writeLog reads it outside logLock.
	 */
	static volatile int linesLogged = 0;
	static int logFileIndex = 0;

	/**
	 * Shared stream for the current file; rotateLogs closes and replaces it under logLock, and
	 * writeLog writes to it under the same lock.
	 */
	static FileOutputStream output;
	static final Object logLock = new Object();
	/**
	 * A single shared Calendar that writeLog resets to each call's time before reading the date
	 * fields.
	 */
	static final Calendar calendar = Calendar.getInstance();
	
	private static final int MAX_SIZE = 10 * 1024 * 1024;
	private static final int MAX_LINES_PER_LOG_FILE = 20000;
	private static final File LOG_DIRECTORY = new File("/var/log");
	
	/**
	 * Orders files by their parsed numeric index rather than by name, so system_log.10.log sorts
	 * after system_log.9.log.
	 */
	private static final Comparator<File> LOG_COMPARATOR = new Comparator<File>(){
		@Override
		public int compare(File file1, File file2)
		{
			int n0 = getIndex(file1.getName());
			int n1 = getIndex(file2.getName());
			return n0 - n1;
		}
	};
	
	private static final FileFilter LOG_FILTER = new FileFilter(){
		@Override
		public boolean accept(File file)
		{
			return file.getName().contains("system_log.");
		}
	};

	static
	{
		File[] files = LOG_DIRECTORY.listFiles(LOG_FILTER);
		Arrays.sort(files, LOG_COMPARATOR);
		if (files.length > 0)
		{
			// Continues numbering after the highest existing index; with files 3, 4 and 7 present,
			// the new file is index 8.
			logFileIndex = getIndex(files[files.length - 1].getName()) + 1;
		}
		else
		{
			logFileIndex = 0;
		}

		cullLogFiles(files);

		try
		{
			File lf = new File("/var/log/system_log." + logFileIndex + ".log");
			output = new FileOutputStream(lf);
			FileUtils.fsyncDirectory(lf);
		}
		catch (Exception ex)
		{
			Log.error(LOG_ID, ex);
		}
	}

	private static final int getIndex(String filename)
	{
		// "system_log." is 11 characters long, so the number begins at offset 11 and ends at the
		// next dot; for system_log.12.log this yields "12". Names without that dot, or whose
		// number does not parse, map to 0.
		int stop = filename.indexOf('.', 11);
		if (stop > 0)
		{
			try
			{
				return Integer.parseInt(filename.substring(11, stop));
			}
			catch (Exception ex)
			{
				Log.error(LOG_ID, ex);
				return 0;
			}
		}

		return 0;
	}

	/**
	 * Expects files sorted oldest-first by index, so deletion starts with the lowest index. For
	 * example, three 4 MiB files total 12 MiB; the first is deleted, leaving 8 MiB, which is
	 * within the 10 MiB limit.
	 */
	private static void cullLogFiles(File[] files)
	{
		// Delete the oldest logs until the total size is within the limit.
		int[] sizes = new int[files.length];
		int total_size = 0;
		for (int i = 0; i < files.length; i++)
		{
			int size =  (int)files[i].length();
			sizes[i] = size;
			total_size += size;
		}
		
		int delete_index = 0;
		while (total_size > MAX_SIZE)
		{
			total_size -= sizes[delete_index];
			files[delete_index].delete();
			delete_index++;
		}
	}
	
	private static void rotateLogs()
	{
		Log.info(LOG_ID, "rotateLogs()");
		synchronized (logLock)
		{
			try
			{
				// The current file is closed before listing, so its size counts toward the culling
				// total.
				output.close();
				File[] files = LOG_DIRECTORY.listFiles(LOG_FILTER);
				Arrays.sort(files, LOG_COMPARATOR);
				cullLogFiles(files);
				linesLogged = 0;
				logFileIndex++;
				File lf = new File("/var/log/system_log." + logFileIndex + ".log");
				output = new FileOutputStream(lf);
				// Syncs the directory so the new file's directory entry is durable, not only its
				// contents.
				FileUtils.fsyncDirectory(LOG_DIR);
			}
			catch (Exception ex)
			{
				Log.error(LOG_ID, ex);
			}
		}
	}
	
	public static void log(String format, Object ... args)
	{
		long call_time = System.currentTimeMillis();
		try
		{
			// Get the stack trace of the caller so we can see where the log message originated.
			Exception exception = new Exception("DiskLog");
			exception.fillInStackTrace();
			// Element 0 is this log method itself, so element 1 is the method that called it.
			StackTraceElement caller = exception.getStackTrace()[1];

			String message = String.format(format, args);
			writeLog(call_time, caller, message);
		}
		catch (Exception ex)
		{
			Log.error(LOG_ID, ex);
		}
	}
	
	public static void log(Exception exception)
	{
		long call_time = System.currentTimeMillis();
		try
		{
			// Get the stack trace of the caller so we can see where the log message originated.
			Exception examine_caller_exception = new Exception("DiskLog");
			examine_caller_exception.fillInStackTrace();
			StackTraceElement caller = examine_caller_exception.getStackTrace()[1];

			StringBuilder sb = new StringBuilder();
			sb.append("\n");
			sb.append(exception.getClass().getSimpleName());
			sb.append(": ");
			sb.append(exception.getMessage());
			sb.append("\n");
			for (StackTraceElement s : exception.getStackTrace()) {
				sb.append("at ");
				sb.append(s.getClassName());
				sb.append(".");
				sb.append(s.getMethodName());
				sb.append(" (");
				sb.append(s.getFileName());
				sb.append(":");
				sb.append(s.getLineNumber());
				sb.append(")\n");
			}
			
			writeLog(call_time, caller, sb.toString());
		}
		catch (Exception ex)
		{
			Log.error(LOG_ID, ex);
		}
	}

	public static void log(Exception exception, String format, Object ... args)
	{
		long call_time = System.currentTimeMillis();
		try
		{
			// Get the stack trace of the caller so we can see where the log message originated.
			Exception examine_caller_exception = new Exception("DiskLog");
			examine_caller_exception.fillInStackTrace();
			StackTraceElement caller = examine_caller_exception.getStackTrace()[1];

			StringBuilder sb = new StringBuilder();
			sb.append(String.format(format, args));
			sb.append("\n");
			sb.append(exception.getClass().getSimpleName());
			sb.append(": ");
			sb.append(exception.getMessage());
			sb.append("\n");
			for (StackTraceElement s : exception.getStackTrace()) {
				sb.append("at ");
				sb.append(s.getClassName());
				sb.append(".");
				sb.append(s.getMethodName());
				sb.append(" (");
				sb.append(s.getFileName());
				sb.append(":");
				sb.append(s.getLineNumber());
				sb.append(")\n");
			}
			
			writeLog(call_time, caller, sb.toString());
		}
		catch (Exception ex)
		{
			Log.error(LOG_ID, ex);
		}
	}
	
	private static void writeLog(long callTime, StackTraceElement caller, String message) {
		try
		{
			// Rotation happens before the write, so the entry that crosses the limit starts the
			// new file.
			if (linesLogged > MAX_LINES_PER_LOG_FILE)
			{
				rotateLogs();
			}
			
			// Build up a message string to write to the log file.
			Calendar c = calendar;
			c.setTimeInMillis(callTime);
			
			StringBuilder sb = new StringBuilder();
			sb.append(c.get(Calendar.YEAR));
			sb.append("-");
			sb.append(c.get(Calendar.MONTH)+1);
			sb.append("-");
			sb.append(c.get(Calendar.DAY_OF_MONTH));
			sb.append(" ");
			sb.append(c.get(Calendar.HOUR_OF_DAY));
			sb.append(":");
			sb.append(c.get(Calendar.MINUTE));
			sb.append(":");
			sb.append(c.get(Calendar.SECOND));
			sb.append(".");
			// Fields are not zero-padded; for example, 9:05:03.042 is written as 9:5:3.42.
			sb.append(callTime % 1000);
			sb.append(" ");
			sb.append(caller.getClassName());
			sb.append(".");
			sb.append(caller.getMethodName());
			sb.append(": ");
			sb.append(message);
			sb.append("\n");
			
			String log_message = sb.toString();
			
			// write out the message and synchronously flush it to disk.
			synchronized (logLock)
			{
				output.write(log_message.getBytes("UTF-8"));
				output.flush();
				// Forces the bytes to the storage device before the lock is released, so an entry
				// that has been written survives a crash.
				output.getFD().sync();
				linesLogged++;
			}
		}
		catch (Exception ex)
		{
			Log.error(LOG_ID, ex);
		}
	}
	
	/* Get our system logs, deflate-compressed. */
	public static byte[] getLogs(int limit)
	{
		try
		{
			File[] files = LOG_DIRECTORY.listFiles(LOG_FILTER);
			Arrays.sort(files, LOG_COMPARATOR);

			ByteArrayOutputStream array_out = new ByteArrayOutputStream(files.length * 256);
			DeflaterOutputStream compress_out = new DeflaterOutputStream(array_out);
			BufferedOutputStream out = new BufferedOutputStream(compress_out, 65536);
			
			int log_file_count = files.length;
			// A positive limit keeps only the newest files by index; for example, 5 files with
			// limit 2 copies indices 3 and 4. A zero or negative limit copies all of them.
			if( limit > 0 )
			{
				for ( int i = Math.max(0, log_file_count-limit);i < log_file_count;i++)
				{
					FileUtils.copyFile( files[i], out );
				}
			}
			else
			{
				for (File f : files)
				{
					FileUtils.copyFile(f, out);
				}
			}
			out.flush();
			// finish writes the remaining compressed data and the stream trailer. The buffer must
			// be flushed first, or its unflushed bytes would be left out of the result.
			compress_out.finish();
			
			return array_out.toByteArray();
		}
		catch (Exception ex)
		{
			Log.error(LOG_ID, ex);
		}
		
		// Any failure is logged through Log.error and produces null instead of a partial array.
		return null;
	}
}
