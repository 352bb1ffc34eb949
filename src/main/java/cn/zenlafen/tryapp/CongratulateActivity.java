/*
 * Displays the text from the content extra. cancel closes the screen; again also sets
 * SlotMachineActivity.again before closing.
 */
package cn.zenlafen.tryapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class CongratulateActivity extends Activity{
	TextView tv_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.congratulate_activity);
		init();
		Intent intent = getIntent();
		String content=intent.getStringExtra("content");
		tv_content.setText(content);
	}

	private void init() {
		tv_content=(TextView) findViewById(R.id.tv_congratulate_content);
	}
	
	/*
	 * 点击返回
	 * */
	public void cancel(View view){
		finish();
	}
	
	/*
	 * 点击再次申请
	 * */
	public void again(View view){
		// The static flag is set before finish(), so it is already true when the screen underneath
		// returns.
		SlotMachineActivity.again=true;
		finish();
	}
}
