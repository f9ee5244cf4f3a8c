package com.elmevo.crash;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowManager;

import com.elmevo.config.Messages;
import com.elmevo.servicelibrary.R;
import com.elmevo.utils.SystemUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

/**
 * Uncaught-exception handler. It writes a report, then asks whether to send it by email. Either
 * answer ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private final Context context;
	private final String lineSeparator = "\n";
	private Thread.UncaughtExceptionHandler defaultHandler;

	public CrashHandler(Context context) {
		this.context = context;
	}

	/**
	 * Overwrites crash/log.txt on external storage. Returns null when storage is not mounted or
	 * the write fails. The caller then puts the report text in the mail body instead.
	 */
	private File writeReportFile(String error){

		File reportFile = null;
		
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			
			FileOutputStream stream=null;

			try {
				File crashFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
						+ File.separator + "crash");
				
				if (!crashFolder.exists()) {
					crashFolder.mkdir();
				}
				
				reportFile = new File(crashFolder,"log.txt");
				
				stream = new FileOutputStream(reportFile);
				stream.write(error.getBytes());
				stream.close();
				
			} catch (Exception e) {
				e.printStackTrace();
				reportFile = null;
			}
			
		}
		
		return reportFile;
	}
	
	public String buildReport(Throwable e) {
		StringWriter result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);

		StringBuilder report = new StringBuilder();
		report.append("************ Package Information ************\n\n");

		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			report.append("Version: " + packageInfo.versionName + "\n");
			report.append("Package: " + packageInfo.packageName + "\n");
		} catch (Exception ex) {
			report.append("Could not get Version information for ");
			report.append(context.getPackageName());
		}

		report.append("************ CAUSE OF ERROR ************\n\n");
		report.append("Exception: " + e.getMessage() +"\n");
		report.append(result.toString() + "\n\n");

		report.append("\n************ LOCAL INFORMATION ***********\n");
		report.append("Locale: " + Locale.getDefault() + "\n");

		report.append("\n************ DEVICE INFORMATION ***********\n");
		report.append("Brand: " + Build.BRAND + "\n");
		report.append("Device: " + Build.DEVICE + "\n");
		report.append("Model: " + Build.MODEL + "\n");
		report.append("Id: " + Build.ID + "\n");
		report.append("Product: " + Build.PRODUCT + "\n");

		report.append("\n************ DEVICE MEMORY INFORMATION ************"+ "\n");
		report.append("Total Internal memory: "  + SystemUtils.getTotalBytes()).append(lineSeparator);
		report.append("Available Internal memory: " + SystemUtils.getAvailableBytes()).append(lineSeparator);

		report.append("\n************ FIRMWARE ************\n");
		report.append("SDK: " + Build.VERSION.SDK_INT + "\n");
		report.append("Release: " + Build.VERSION.RELEASE + "\n");
		report.append("Incremental: " + Build.VERSION.INCREMENTAL + "\n");


		return report.toString();
	}

	/**
	 * A null throwable or context is the setup path. It saves the current default handler,
	 * installs this one and returns false. Otherwise the report is shown on a new thread and true
	 * is returned.
	 */
	public boolean reportCrash(final Throwable e){
		
		if (e != null && context != null) {
			
			final String error = buildReport(e);
			
			Thread thread = new Thread() {
				@Override
				public void run() {
					// The dialog needs a Looper on this new thread. loop() blocks so the dialog
					// can receive its events.
					Looper.prepare();
					File reportFile = writeReportFile(error);
					showCrashDialog(context, error, reportFile);
					Looper.loop();
				}
			};
			
			thread.start();
			return true;
			
		} else {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
			return false;
		}
	}

	
	private void showCrashDialog(final Context context, final String error, final File reportFile){
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setIcon(R.drawable.ic_crash);
		alertDialog.setTitle(Messages.appCrashedMessage);
		alertDialog.setMessage(Messages.reportPrompt);
	
		alertDialog.setPositiveButton(Messages.sure, new DialogInterface.OnClickListener() {
	        @SuppressWarnings("deprecation")
			public void onClick(DialogInterface dialog, int which) {
	        	
	        	try {
		        	Intent intent = new Intent(Intent.ACTION_SEND);
		        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"crash-reports@mail.example"});
		        	intent.putExtra(Intent.EXTRA_SUBJECT,  Messages.productCrashedSubject);
		        	// With a file, the report goes as an attachment before Android N. From N on a
		        	// file URI may not leave the app, so there, as without a file, the full report
		        	// is appended to the body text.
		        	if (reportFile != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
		        		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(reportFile));
		        		intent.putExtra(Intent.EXTRA_TEXT, Messages.doNotRemoveFile +lineSeparator);
		        	} else {
		        		intent.putExtra(Intent.EXTRA_TEXT, Messages.doNotEditContent+error);
		        	}
		            intent.setType("text/plain");
		        	// Only the last setType takes effect, so the type sent is message/rfc822.
		        	intent.setType("message/rfc822");
					context.startActivity(intent);
					
	        	} catch (Exception e) {
					e.printStackTrace();
				} finally {
					dialog.dismiss();
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(1);				
				}
	        }
		});
	
		alertDialog.setNegativeButton(Messages.no, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(1);				
	        }
	    });
		
		AlertDialog dialog = alertDialog.create();//create the dialog
		// Uses an overlay window type (system alert before API 26), so the dialog does not depend on an activity window.
		dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		try {
			dialog.show();//show the dialog
		} catch (WindowManager.BadTokenException e) {
			// Without the overlay permission no such window may be added. The process then ends as
			// after either answer, rather than this failure reaching the handler again.
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}

	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// Only reportCrash runs here. The saved default handler is not called.
		reportCrash(e);
	}
	
}
