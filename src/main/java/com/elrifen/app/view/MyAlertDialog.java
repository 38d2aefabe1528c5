/*
 * Wraps a platform AlertDialog in a custom layout with a title, an HTML message and up to three
 * buttons. The constructor shows the dialog at once and then sets its content view, so create can
 * look up the widgets through the window. Setters then fill in the text, and each button becomes
 * visible only when a caller supplies its label and listener.
 */
package com.elrifen.app.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.elrifen.app.R;

public class MyAlertDialog {

	private Activity context;

	private AlertDialog alert;

	private TextView txtTitle, txtMessage;

	private Button btnOK, btnCancel,btnButton3;

	private int screenWidth = 0;

	public MyAlertDialog(Activity context) {
		this.context = context;

		// The width is read once here and feeds the 90 percent window width in create; for
		// example, a 720 pixel screen gives 648, with the multiply done before the divide so
		// integer division does not truncate to zero.
		screenWidth = this.context.getWindowManager().getDefaultDisplay().getWidth();

		alert = new AlertDialog.Builder(context).create();
		// The dialog is shown before setContentView, because the views are looked up through its
		// window right afterwards.
		alert.show();
		alert.setContentView(R.layout.dialog_orders);
		
		create();
	}

	public void create() {
		alert.setCancelable(true);
		Window window = alert.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = screenWidth* 90 / 100; // 宽度为屏幕的90%
		params.gravity = Gravity.CENTER;
		window.setAttributes(params);
		txtTitle = (TextView) window.findViewById(R.id.txtTitle);
		txtMessage = (TextView) window.findViewById(R.id.txtMessage);
		btnOK = (Button) window.findViewById(R.id.btnOK);
		btnCancel = (Button) window.findViewById(R.id.btnCancel);
		btnButton3 = (Button) window.findViewById(R.id.btnButton3);
	}

	public void setTitle(String title){
		txtTitle.setText(title);
	}

	public void setMessage(String message){
		// The message is parsed as HTML, so markup in it is rendered rather than shown as text.
		txtMessage.setText(Html.fromHtml(message));
	}

	public void setCancelable(boolean cancelFlag){
		alert.setCancelable(cancelFlag);
	}

	public void setButton1(String ok, View.OnClickListener onClickListener){
		btnOK.setText(ok);
		btnOK.setOnClickListener(onClickListener);
		btnOK.setVisibility(View.VISIBLE);
	}

	public void setButton2(String cancel, View.OnClickListener onClickListener){
		btnCancel.setText(cancel);
		btnCancel.setOnClickListener(onClickListener);
		btnCancel.setVisibility(View.VISIBLE);
	}
	
	public void setButton3(String title, View.OnClickListener onClickListener){
		btnButton3.setText(title);
		btnButton3.setOnClickListener(onClickListener);
		btnButton3.setVisibility(View.VISIBLE);
	}

	public void dismiss(){
		alert.dismiss();
	}
}
