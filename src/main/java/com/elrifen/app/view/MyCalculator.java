/*
 * Pops up a keypad dialog for entering a positive quantity and passes the parsed float to a
 * callback. The constructor shows the dialog, sets its layout and calls create, which finds the
 * keys, labels and tags them, and sizes the window from one key's measured height. Each digit or
 * dot key goes through one listener that appends a character to the display and then normalises
 * it. The OK key rejects empty or zero input with a toast; otherwise it calls back and dismisses
 * the dialog.
 */
package com.elrifen.app.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.elrifen.app.R;
import com.elrifen.app.utils.WYUtils;

public class MyCalculator {

	private Activity context;

	private AlertDialog alert;

	private TextView txtTitle,txtNum;

	private Button num0,num1,num2,num3,num4,num5,num6,num7,num8,num9,numdot,numok,delete,close;

	private int screenWidth = 0;
	/**
	 * The constructor sets this to false and create applies it, so the dot key starts disabled.
	 */
	private boolean dotEnabled;
	private Callback callback;

	// 回调接口
	public interface Callback{
		public void callback(float num);
	}

	public MyCalculator(Activity context,Callback callback) {
		this.context = context;
		this.callback = callback;
		this.dotEnabled = false;

		screenWidth = context.getWindowManager().getDefaultDisplay().getWidth();

		alert = new AlertDialog.Builder(context).create();
		alert.show();
		alert.setContentView(R.layout.dialog_calculator);

		create(alert);
	}

	public void create(AlertDialog alert) {
		this.alert = alert;
		this.alert.setCancelable(true);

		/*初始化组件*/
		txtTitle = (TextView) alert.findViewById(R.id.txtTitle);
		num0 = (Button) alert.findViewById(R.id.num0);
		num1 = (Button) alert.findViewById(R.id.num1);
		num2 = (Button) alert.findViewById(R.id.num2);
		num3 = (Button) alert.findViewById(R.id.num3);
		num4 = (Button) alert.findViewById(R.id.num4);
		num5 = (Button) alert.findViewById(R.id.num5);
		num6 = (Button) alert.findViewById(R.id.num6);
		num7 = (Button) alert.findViewById(R.id.num7);
		num8 = (Button) alert.findViewById(R.id.num8);
		num9 = (Button) alert.findViewById(R.id.num9);
		numdot = (Button) alert.findViewById(R.id.numdot);
		numok = (Button) alert.findViewById(R.id.numok);
		txtNum = (TextView) alert.findViewById(R.id.txtNum);
		delete = (Button) alert.findViewById(R.id.delete);
		close = (Button) alert.findViewById(R.id.close);

		/*设置默认值*/
		num0.setText("0");
		num1.setText("1");
		num2.setText("2");
		num3.setText("3");
		num4.setText("4");
		num5.setText("5");
		num6.setText("6");
		num7.setText("7");
		num8.setText("8");
		num9.setText("9");
		numdot.setText(".");
		numok.setText("确定");
		txtNum.setText("");
		txtNum.setHint("请输入数量");
		delete.setText("清空");
		close.setText("关闭");

		// The tags hold the character each key appends; the shared digit listener reads the tag
		// rather than the label text.
		num0.setTag("0");
		num1.setTag("1");
		num2.setTag("2");
		num3.setTag("3");
		num4.setTag("4");
		num5.setTag("5");
		num6.setTag("6");
		num7.setTag("7");
		num8.setTag("8");
		num9.setTag("9");
		numdot.setTag(".");

		num0.setOnClickListener(new numOnClickListener());
		num1.setOnClickListener(new numOnClickListener());
		num2.setOnClickListener(new numOnClickListener());
		num3.setOnClickListener(new numOnClickListener());
		num4.setOnClickListener(new numOnClickListener());
		num5.setOnClickListener(new numOnClickListener());
		num6.setOnClickListener(new numOnClickListener());
		num7.setOnClickListener(new numOnClickListener());
		num8.setOnClickListener(new numOnClickListener());
		num9.setOnClickListener(new numOnClickListener());
		numdot.setOnClickListener(new numOnClickListener());

		numok.setOnClickListener(new okOnClickListener());

		numdot.setEnabled(dotEnabled);

		// Measuring with unspecified size gives the key's natural height, and nine times that
		// becomes the window height; for example, a 60 pixel key gives 540.
		this.num0.measure(0, 0);
		int height = this.num0.getMeasuredHeight() * 9;

		Window window = this.alert.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// Both branches set the same width and height, so the size does not depend on which side
		// of 480 the screen falls.
		if(screenWidth <= 480){
			params.width = screenWidth* 90 / 100; // 宽度为屏幕的90%
			params.height = height;
		}else{
			// 如果屏幕太宽，设置为90%显示
			params.width = screenWidth* 90 / 100; 
			params.height = height;
		}
		params.gravity = Gravity.CENTER;
		window.setAttributes(params);

		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.dismiss();
			}
		});

		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing leaves the hint showing; there is no single-character delete.
				txtNum.setText("");
			}
		});
	}


	public void setTitle(String title){
		txtTitle.setText(title);
	}

	public void setNum(String num){
		txtNum.setText(num);
	}

	public void setCancelable(boolean cancelFlag){
		alert.setCancelable(cancelFlag);
	}

	public void dismiss(){
		alert.dismiss();
	}

	class numOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			String num = "";
			String num_str = txtNum.getText().toString().trim(); // 原数字值
			String option = v.getTag().toString(); // 操作符号

			// A dot is appended only when the text has none yet, so pressing dot again on "1.5"
			// leaves it unchanged.
			if(option.equals(".")){ // 小数点属性
				if(!num_str.contains(".")){
					num = num_str + ".";
					txtNum.setText(num);
				}
			}else{
				num = num_str + option;
				txtNum.setText(num);
			}

			// 判断是否为空 或 小数点
			String action = txtNum.getText().toString().trim();
			// A lone dot is cleared to empty, since it has no digits to parse.
			if(action.equals(".")){
				txtNum.setText("");
				action = "";
			}

			// 判断是否为0
			int zeroFlag = 0;
			// This counts the zeros; if every character is a zero, the display collapses to one,
			// so typing 0 then 0 shows "0" rather than "00".
			for(int i=0; i<action.length(); i++){
				String digit = String.valueOf(action.charAt(i));
				if(digit.equals("0")){
					zeroFlag ++;
				}
			}
			if(zeroFlag>0 && zeroFlag==action.length()){
				txtNum.setText("0");
			}
			// 如果包含小数点，只保留一位小数
			if(action.contains(".") && !action.endsWith(".")){
				// Only one digit after the dot is kept: "3.5" followed by 7 gives "3.57", which is
				// cut back to "3.5". A trailing dot such as "3." is left alone so the next digit
				// can follow it.
				int i = action.indexOf(".");
				String w = action.substring(i+1, i+2);
				action = action.substring(0, i) + "." + w;
				txtNum.setText(action);
			}
			// 0.0 --> 0
			if(txtNum.getText().toString().trim().equals("0.0")){
				txtNum.setText("0");
			}
		}

	}

	class okOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Empty text and the zero forms the keypad can leave ("0", "0.", "0.0") are rejected
			// with a toast, and the dialog stays open.
			String numStr = txtNum.getText().toString().trim();
			float num = 0;

			// 不能为空
			if(numStr.equals("") || numStr.equals("0") || numStr.equals("0.") || numStr.equals("0.0")){
				WYUtils.showToast(context, "请输入数量");
				return;
			}
			// Float.parseFloat accepts a trailing dot, so "5." yields 5.0.
			num = Float.parseFloat(numStr);

			// A null callback only skips the notification; the dialog still closes.
			if(callback != null){
				callback.callback(num);
			}

			MyCalculator.this.dismiss();
		}
	}
}
