package com.vallemex.tablet;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.ResourceUtil;

import java.io.IOException;

/**
 * Shows the licences of the open-source libraries the app ships, read from the raw resource
 * "license". Opened from the settings.
 */
public class LicenseActivity extends Activity {

	static final String CNAME = LicenseActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_license);

		TextView text = (TextView) findViewById(R.id.activity_license_text);
		try {
			text.setText(ResourceUtil.read(this, R.raw.license));
		} catch (IOException e) {
			Logger.e(CNAME, ExceptionUtil.exception(e));
		}
	}
}
