/*
 * Shows a screen after a native crash that lets the user email a logcat dump to support, or close
 * the screen, optionally wiping saved state. Pressing report shows a progress dialog and runs
 * logcat on a background AsyncTask. When the dump finishes, the text is handed to
 * AMTRoot.sendEmail. A three-second timer on the report button cancels the task and shows an alert
 * with the support address if the dump is not done by then. Both buttons clear the state
 * preferences when the forget box is ticked.
 */
package com.evriren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;

public class CrashHandler extends Activity
{
	public static final String TAG = "CrashHandler";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final AMTActivity activity = AMTActivity.get();
		// With no AMTActivity, the screen is left without layout or buttons.
		if (activity == null)
			return;
		
		setTitle("Native Crash");
		// Resources are looked up by name through getRValue rather than through R constants.
		setContentView(activity.getRValue("layout.crashhandler"));

		final Button reportButton = (Button)findViewById(activity.getRValue("id.report"));
		Button closeButton = (Button)findViewById(activity.getRValue("id.close"));
		final CheckBox forgetCheckBox = (CheckBox)findViewById(activity.getRValue("id.forget"));
		
		reportButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					final ProgressDialog progress = new ProgressDialog(CrashHandler.this);
					progress.setMessage(getString(activity.getRValue("string.getting_log")));
					progress.setIndeterminate(true);
					// Not cancelable, so the user waits for the email step or the timeout.
					progress.setCancelable(false);
					progress.show();
					
					final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
					{
						Process process;
						String log;
						
						// Each line is returned with a trailing newline, since readLine strips it.
						String readAllOf(InputStream is) throws IOException
						{
							BufferedReader reader = new BufferedReader(new InputStreamReader(is));
							StringBuilder log = new StringBuilder();
							String line;
							while ((line = reader.readLine()) != null)
							{
								log.append(line);
								log.append("\n");
							}
							return log.toString();
						}
				     
						protected Void doInBackground(Void... nothing)
						{
							try
							{
								Log.v("amt_cs", "!!!!!!!!!!!!!!!Start collecting log");
								// -d makes logcat dump the current buffer and exit, so the read
								// loop ends; threadtime adds date, time and thread ids to each
								// line.
								process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "threadtime" });
								log = readAllOf(process.getInputStream());
								// logcat has exited; this closes its streams.
								process.destroy();
							}
							catch (IOException e)
							{
								e.printStackTrace();
								final String error = e.toString();
								// Toasts must be shown from the UI thread, not from this
								// background one.
								runOnUiThread(new Runnable() { public void run() { Toast.makeText(CrashHandler.this, error, Toast.LENGTH_LONG).show(); } });
							}
							return null;
						}
						
						// Runs instead of onPostExecute when the timeout cancels the task, and
						// stops a still-running logcat.
						protected void onCancelled()
						{
							process.destroy();
						}
						
						protected void onPostExecute(Void dummy)
						{
							Log.v("amt_cs", "!!!!!!!!!!!!!!!Finish collecting log");
							Log.v("amt_cs", "!!!!!!!!!!!!!!!" + log);
							
							progress.setMessage(getString(activity.getRValue("string.starting_email")));

							// On failure the screen stays open so the user can retry or close it.
							boolean ok = AMTRoot.sendEmail(activity.getSupportEMail(), activity.getAppName(), log);
							progress.dismiss();
							if (ok)
							{
								if (forgetCheckBox.isChecked())
									clearState();
								CrashHandler.this.finish();
							}
						}
					}.execute();
					
					// Give up collecting the log if it takes too long
					reportButton.postDelayed(new Runnable()
							{
								public void run()
								{
									// Skipped once the task is done; cancel(true) also interrupts
									// the background thread, and onPostExecute then never runs.
									if (task.getStatus() != AsyncTask.Status.FINISHED)
									{
										progress.dismiss();
										task.cancel(true);
										AlertDialog.Builder builder = new AlertDialog.Builder(CrashHandler.this);
										// The support address is substituted into the {0}
										// placeholder of the get_log_failed string.
										builder.setMessage(MessageFormat.format(getString(activity.getRValue("string.get_log_failed")), activity.getSupportEMail()))
													.setCancelable(true)
												    .setIcon(android.R.drawable.ic_dialog_alert)
												    .show();
									}
								}
							},
							3000);
				}
			});
		
		closeButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					if (forgetCheckBox.isChecked())
						clearState();
					finish();
				}
			});
	}
	
	void clearState()
	{		
		// clear removes every key in the state file, and commit writes synchronously.
		SharedPreferences sp = getSharedPreferences("state", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.commit();
	}
}
