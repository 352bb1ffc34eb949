/*
 * Shows the agreement layout; back takes a View so a layout can bind it as a click handler, and it
 * closes the screen.
 */
package cn.zenlafen.tryapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class AgreementActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agreement_activity);
	}

	public void back(View view) {
		finish();
	}
}
