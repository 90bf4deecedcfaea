/*
 * Installs itself as the process-wide default uncaught exception handler and turns a crash into a
 * report file. On a crash it collects package, build, locale and storage details into a Properties
 * table and renders the throwable and its cause chain as text. It writes both to the file named by
 * CrashReporter.getReportFile, asks logcat to dump its buffer to the same path, and then ends the
 * process. install must run first, because it sets the Context that collectDeviceInfo reads. The
 * one instance keeps deviceInfo, stackTrace and customData between calls.
 */
package com.taldelor.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import com.taldelor.utils.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Uncaught exception handler that writes a crash report and a logcat dump to a file.
 */
public final class ErrorReporter implements Thread.UncaughtExceptionHandler {

	private static String reportFileNameKey = "REPORT_FILE_NAME";
	private static String reportEmailKey = "REPORT_EMAIL";

	/**
	 * Created on the first getInstance call and returned by every later one.
	 */
	private static ErrorReporter instance = null;

	private Context context;
	private String stackTrace;
	private String[] extraArgs;
	/**
	 * Filled by putCustomData and written into the report as the CustomData property.
	 */
	private Map<String, String> customData = new HashMap<String, String>();
	private void putCustomData(String key, String value) {
		customData.put(key, value);
	}
	/**
	 * Builds one "key = value" line per entry, in HashMap iteration order, which is unspecified.
	 * For example, {"a" -> "1"} gives "a = 1\n", and an empty map gives "".
	 */
	private String buildCustomDataString() {
		String result = "";
		for(String key : customData.keySet()) {
			result += key + " = " + customData.get(key) + "\n";
		}
		return result;
	}

	public static ErrorReporter getInstance() {
		if (instance == null) {
			instance = new ErrorReporter();
		}
		return instance;
	}

	final private static String TAG = "ErrorReporter";

	final private static String KEY_VERSION_NAME = "VersionName";
	final private static String KEY_VERSION_CODE = "VersionCode";
	final private static String KEY_PACKAGE_NAME = "PackageName";

	final private static String KEY_PHONE_MODEL = "PhoneModel";
	final private static String KEY_ANDROID_VERSION = "AndroidVersion";
	final private static String KEY_BOARD = "Board";
	final private static String KEY_BRAND = "Brand";
	final private static String KEY_DEVICE = "Device";
	final private static String KEY_DISPLAY = "Display";
	final private static String KEY_FINGERPRINT = "FingerPrint";
	final private static String KEY_HOST = "Host";
	final private static String KEY_ID = "Id";
	final private static String KEY_MODEL = "Model";
	final private static String KEY_PRODUCT = "Product";
	final private static String KEY_TAGS = "Tags";
	final private static String KEY_TIME = "Time";
	final private static String KEY_TYPE = "Type";
	final private static String KEY_USER = "User";
	final private static String KEY_TOTAL_MEM = "TotalMem";
	final private static String KEY_AVAILABLE_MEM = "AvailableMem";
	
	final private static String KEY_CUSTOM_DATA = "CustomData";
	final private static String KEY_STACK_TRACE = "StackTrace";
	final private static String KEY_LOCAL = "Local";
	final private static String KEY_SDK_VERSION = "SDKVersion";

	/**
	 * Handler that was the default before install ran; restoreDefaultHandler puts it back.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;

	/**
	 * Written out by writeReportFile through Properties.store, so each value is escaped in
	 * Properties text format and comes after a comment line and a timestamp line.
	 */
	final private Properties deviceInfo = new Properties();

	/**
	 * Registers the error tracker to the system as the default uncaught
	 * exception handler, remembering the previous one.
	 */
	public final void install(Context context) {
		// Without this check, a second install would record this same object as the previous
		// handler, and restoreDefaultHandler would then reinstall it.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
		// Stored after registration and read by collectDeviceInfo when a crash is reported.
		this.context = context;
	}
	
	/**
	 * Free bytes on the data partition, computed as available blocks times block size in long
	 * arithmetic; for example, 1000 blocks of 4096 bytes give 4,096,000.
	 */
	private static long getAvailableStorage() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}
	
	/**
	 * Capacity of the data partition, computed as the total block count times the block size.
	 */
	private static long getTotalStorage() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		long blockSize = stat.getBlockSize();
		long blockSizeTotals = stat.getBlockCount();
		return blockSizeTotals * blockSize;
	}

	/**
	 * Any exception is logged and ends collection early, and the entries already put stay in
	 * deviceInfo.
	 */
	private void collectDeviceInfo(Context ctx) {
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
			if (pi != null) {
				deviceInfo.put(KEY_VERSION_NAME,
						pi.versionName == null ? "not set" : pi.versionName);
				deviceInfo.put(KEY_VERSION_CODE,
						Integer.toString(pi.versionCode));
			} else {
				deviceInfo.put(KEY_PACKAGE_NAME, "Package info unavailable");
			}

			deviceInfo.put(KEY_PACKAGE_NAME, ctx.getPackageName());

			deviceInfo.put(KEY_PHONE_MODEL, android.os.Build.MODEL);
			deviceInfo.put(KEY_ANDROID_VERSION,
					android.os.Build.VERSION.RELEASE);

			deviceInfo.put(KEY_SDK_VERSION, android.os.Build.VERSION.SDK);
			deviceInfo.put(KEY_BOARD, android.os.Build.BOARD);
			deviceInfo.put(KEY_BRAND, android.os.Build.BRAND);
			deviceInfo.put(KEY_DEVICE, android.os.Build.DEVICE);
			deviceInfo.put(KEY_DISPLAY, android.os.Build.DISPLAY);
			deviceInfo.put(KEY_FINGERPRINT, android.os.Build.FINGERPRINT);
			deviceInfo.put(KEY_HOST, android.os.Build.HOST);
			deviceInfo.put(KEY_ID, android.os.Build.ID);
			deviceInfo.put(KEY_MODEL, android.os.Build.MODEL);
			deviceInfo.put(KEY_PRODUCT, android.os.Build.PRODUCT);
			deviceInfo.put(KEY_TAGS, android.os.Build.TAGS);
			// Build.TIME is in milliseconds since the epoch, and it is rendered here as a GMT date
			// string.
			deviceInfo.put(KEY_TIME, new Date(android.os.Build.TIME)
					.toGMTString());
			deviceInfo.put(KEY_TYPE, android.os.Build.TYPE);
			deviceInfo.put(KEY_USER, android.os.Build.USER);
			
			Locale local = Locale.getDefault();
			deviceInfo.put(KEY_LOCAL, local.toString());

			// formatFileSize turns the byte counts into a short, human-readable size string for
			// the Context's locale.
			deviceInfo.put(
					KEY_TOTAL_MEM,
					Formatter.formatFileSize(ctx, getTotalStorage()));

			deviceInfo.put(
					KEY_AVAILABLE_MEM,
					Formatter.formatFileSize(ctx, getAvailableStorage()));
		} catch (Exception e) {
			AppLog.e(TAG, "Error while retrieving crash data", e);
		}
	}

	// Called when a thread terminates with an uncaught exception: writes the
	// report and the logcat dump, then kills the process.
	@Override
	final public void uncaughtException(Thread t, Throwable e) {
		try {
			
			CrashReporter.getDefaultInstance().flush();
			
			
			// Substitutes a placeholder exception so that the trace steps below always have a
			// throwable to print.
			if (e == null) {
				e = new Exception("Report requested by developer");
			}

			collectDeviceInfo(context);

			deviceInfo.put(KEY_CUSTOM_DATA, buildCustomDataString());

			// we create a string writer based on an expandable buffer
			// so that later we can retrieve the whole string object.
			final Writer result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			// Prints the top-level trace and then walks the cause chain, printing each cause's
			// full trace in turn into the same buffer.
			e.printStackTrace(printWriter);
			Throwable cause = e.getCause();
			while (cause != null) {
				cause.printStackTrace(printWriter);
				cause = cause.getCause();
			}
			this.stackTrace = result.toString();
			deviceInfo.put(KEY_STACK_TRACE, "");

			printWriter.close();

			// Logs the full trace under the AndroidRuntime tag as well as writing it to the file.
			AppLog.e("AndroidRuntime", stackTrace);
			
			// write the file and obtain its name
			String fname = writeReportFile();
			// If writeReportFile failed it returns null, which makes the exec call in saveLogcat
			// throw; saveLogcat catches and logs that.
			saveLogcat(fname);

		} catch (Throwable ignore) {
			ignore.printStackTrace();
		} finally {
            // Terminate the process.
            android.os.Process.killProcess(android.os.Process.myPid());
            // Exit status 10 follows killProcess as a second step to end the process.
            System.exit(10);
        }

	}

	/**
	 * Runs the same report steps as uncaughtException, but without the CrashReporter flush, the
	 * catch-all or ending the process.
	 */
	private void sendReport(Throwable e) {

		if (e == null) {
			e = new Exception("Report requested by developer");
		}

		collectDeviceInfo(context);

		deviceInfo.put(KEY_CUSTOM_DATA, buildCustomDataString());
		// we create a string writer based on an expandable buffer
		// so that later we can retrieve the whole string object.
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		Throwable cause = e.getCause();
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		this.stackTrace = result.toString();
		deviceInfo.put(KEY_STACK_TRACE, "");

		printWriter.close();

		AppLog.e("AndroidRuntime", stackTrace);
		// write the file and obtain its name
		String fname = writeReportFile();
		saveLogcat(fname);
		
	}

	/**
	 * Returns the report file's path, or null if any step throws.
	 */
	private String writeReportFile() {

		String absName = null;
		try {
			AppLog.info(TAG, "Writing crash report file.");
			File file = CrashReporter.getReportFile();

			File p = file.getParentFile();
			// Creates missing parent directories so the FileOutputStream can open the file.
			if (!p.exists()) {
				p.mkdirs();
			}

			// FileOutputStream(file) truncates an existing file, so each report replaces the
			// previous one.
			FileOutputStream fos = new FileOutputStream(file);
			deviceInfo.store(fos, "");
			// The trace follows the Properties text, encoded with the platform default charset.
			fos.write(stackTrace.getBytes());
			fos.write("\n\n".getBytes());
			fos.flush();
			fos.close();

			absName = file.getPath();
			return absName;
		} catch (Exception ioe) {
			AppLog.e(TAG,
					"An error occured while writing the report file...", ioe);
		}

		return absName;
	}

	private static void noOp() {
	}

	/**
	 * Dumps the logcat buffer into the given file.
	 * 
	 * @param outputFileName
	 */
	private static void saveLogcat(String outputFileName) {
		// logcat -d dumps the current buffer and exits, -v time adds timestamps, and -f sends the
		// output to the given file; waitFor blocks until logcat finishes.
		try {
			Process process = Runtime.getRuntime().exec(
					new String[] { "logcat", "-d", "-v", "time", "-f", outputFileName });
			process.waitFor();
			int ret = process.exitValue();
			AppLog.debug(TAG, "saveLogToFile finished.exitCode = " + ret);
		} catch (Exception e) {
			AppLog.e(TAG, "saveLogToFile failed", e);
		}
	}

	public final void restoreDefaultHandler() {
		// Does nothing unless install recorded a previous handler.
		if (defaultHandler != null) {
			Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
		}
	}

	public final void setExtraArgs(String[] extraArgs) {
	}
}
