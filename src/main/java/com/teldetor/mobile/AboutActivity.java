/*
 * Shows an about screen. It fills in the version, build date, package and Twilio version from
 * static fields on Log, and sizes the licenses text to the screen width. A background task loads
 * several license texts from raw resources before they are shown. Tapping the icon counts down
 * with toasts, and from the fifth tap onward it opens DebugActivity.
 */
package com.teldetor.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class AboutActivity extends Activity implements View.OnClickListener {
	/**
	 * Counts taps on the icon; it is never reset while this activity lives, so every tap after the
	 * fifth opens DebugActivity again.
	 */
	private int mClicksCount = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.about);
		
		updateAppDetails();
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		TextView licenses = (TextView) findViewById(R.id.licenses);
		// Size grows with screen width and density: a screen 1080 px wide at density 3 gives 1080
		// * 0.75 * 3 / 80 = 30.375, which setTextSize treats as scaled pixels.
		licenses.setTextSize(dm.widthPixels * 0.75f * dm.density / 80);
		
		ImageView iconImage = (ImageView) findViewById(R.id.dialog_about_icon);
		iconImage.setOnClickListener(this);
		
		// Each name selects a raw resource named license_ plus the name in lower case, and the
		// texts are appended in this order.
		new LoadLicensesTask().execute(new String[] { "BOOST", "OPENSSL", "SPEEX", "X264", "XVID" });
	}

	private void updateAppDetails() {
		TextView textView = (TextView) findViewById(R.id.dialog_about_app_version);
        textView.setText(getString(R.string.about_version, Log.packageVersion));
        
        textView = (TextView) findViewById(R.id.dialog_about_app_build_date);
        textView.setText(getString(R.string.about_build_date, Log.packageBuildDate));
        
        textView = (TextView) findViewById(R.id.dialog_about_app_package);
        textView.setText(getString(R.string.about_package, Log.packageName));

        textView = (TextView) findViewById(R.id.dialog_about_twilio_version);
        textView.setText(getString(R.string.about_twilio_version, Log.twilioVersion));
	}
	
	/**
	 * Builds the combined text off the UI thread; only onPostExecute, which runs on the UI thread,
	 * touches the view.
	 */
	private class LoadLicensesTask extends AsyncTask<String, Integer, SpannableStringBuilder> {
		@Override
		protected SpannableStringBuilder doInBackground(String... licenses) {
			SpannableStringBuilder result = new SpannableStringBuilder();
			
			for (String license : licenses)
				appendLicense(result, license);
				
			return result;
		}
		
		@Override
		protected void onPostExecute(SpannableStringBuilder result) {
			TextView view = (TextView) findViewById(R.id.licenses);
			view.setText(result);
		}
	}
	
	/**
	 * Reads the whole raw resource into memory in 2048-byte chunks, then appends an HTML heading
	 * with the name and the text as is; on an IOException nothing is appended and false is
	 * returned.
	 */
	private boolean appendLicense(SpannableStringBuilder builder, String license) {
		String filename = "license_" + license.toLowerCase(Locale.US);
		InputStream inputStream = null;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		try {
			int resId = getResources().getIdentifier(filename, "raw", getPackageName());
			inputStream = getResources().openRawResource(resId);
			byte[] bytes = new byte[2048];
			int read;
			
			while ((read = inputStream.read(bytes)) != -1)
				outputStream.write(bytes, 0, read);
			
			builder.append(Html.fromHtml("<br/><br/><h1>" + license + "</h1>"));
			builder.append(outputStream.toString());
			
			return true;
		} catch (FileNotFoundException e) {
            Log.e(e);
		} catch (IOException e) {
			Log.e(e);
		} finally {
			closeStream(inputStream);
		}
		
		return false;
	}
	
	/**
	 * Close errors are logged rather than thrown, so the finally block in appendLicense cannot
	 * replace its result; null is skipped because the resource may never have opened.
	 */
	void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				Log.e(e);
			}
		}
	}
	
	public void onClick(View v) {
		if (v.getId() == R.id.dialog_about_icon) {
			mClicksCount += 1;
			
			if (mClicksCount > 4) {
				Intent intent = new Intent(this, DebugActivity.class);
			    startActivity(intent);
			} else {
				Resources res = getResources();
				// Taps left before debug opens, so after the first tap this is 5 - 1 = 4, and the
				// count also picks the plural form of the message.
				int countLeft = 5 - mClicksCount;
				Toast.makeText(this, res.getQuantityString(R.plurals.enable_debug, countLeft, countLeft), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
