/*
 * Collects a name, birthday and gender from a form and hands them to Report. onCreate inflates the
 * layout, then findViews caches the widgets and setListeners attaches handlers to them; this order
 * matters because the listeners use those cached fields. Clicking the result button checks the two
 * text fields, works out the gender from the radio buttons and starts Report with the three values
 * in a Bundle. The options menu opens an about dialog or finishes the activity, and the lifecycle
 * overrides only print a trace line before calling super.
 */
package com.fenletia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

public class Pet extends Activity {
	// For strings
	private String gender;
	// For findViews
	private EditText realname;
	private EditText birthday;
	private RadioGroup genderGroup;
	private RadioButton genderMaleButton;
	private RadioButton genderFemaleButton;
	private TextView _result;
	private Button button_result;
	// For menu
	protected final static int MENU_ABOUT = Menu.FIRST;
	/**
	 * Menu item ids start at Menu.FIRST and differ by one, so the switch in onOptionsItemSelected
	 * can tell the two items apart.
	 */
	protected final static int MENU_QUIT = Menu.FIRST + 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pet);
		findViews();
		setListeners();
	}

	private void findViews() {
		button_result = (Button) findViewById(R.id.B_result);
		realname = (EditText) findViewById(R.id.eT_realname);
		birthday = (EditText) findViewById(R.id.eT_birthday);
		genderGroup = (RadioGroup) findViewById(R.id.rG_gender);
		genderMaleButton = (RadioButton) findViewById(R.id.rB_male);
		genderFemaleButton = (RadioButton) findViewById(R.id.rB_female);
		_result = (TextView) findViewById(R.id.tV_result);
	}

	/**
	 * Stores the checked button's label in the gender field and shows a toast. Any id other than
	 * the male button's is treated as female, including -1 when the group is cleared.
	 */
	private RadioGroup.OnCheckedChangeListener genderCheck = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId == genderMaleButton.getId()) {
				toastShow("你真的是公的么？");
				gender = genderMaleButton.getText().toString();
			} else {
				toastShow("你真的是母的么？");
				gender = genderFemaleButton.getText().toString();
			}
		};
	};

	private void setListeners() {
		genderGroup.setOnCheckedChangeListener(genderCheck);
		button_result.setOnClickListener(seeResult);
	}

	/**
	 * Checks the name first and then the birthday, so only the first empty field gets a toast and
	 * focus. A value made only of spaces does not count as empty here.
	 */
	private View.OnClickListener seeResult = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			_result.setTextColor(Color.RED);
			_result.setTextSize(20);
			if (realname.getText().toString().equals("")) {
				toastShow(getString(R.string.pet_err_realname));
				realname.requestFocus();
			} else if (birthday.getText().toString().equals("")) {
				toastShow(getString(R.string.pet_err_birthday));
				birthday.requestFocus();
			} else {
				// Gender is read again here because the change listener only runs when the
				// selection changes. If neither button is checked, the female label is sent.
				if (genderMaleButton.isChecked())
					gender = genderMaleButton.getText().toString();
				else
					gender = genderFemaleButton.getText().toString();

				// 準備資料和要調用的部分
				Intent intent = new Intent();
				intent.setClass(Pet.this, Report.class);
				Bundle bundle = new Bundle();
				// These keys must match the ones Report.showResult reads; a key that does not
				// match reads back as null.
				bundle.putString("KEY_REALNAME", realname.getText().toString());
				bundle.putString("KEY_BIRTHDAY", birthday.getText().toString());
				bundle.putString("KEY_GENDER", gender);
				// 傳遞資料到另外一個Activity
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};

	/**
	 * Builds and shows a two-button dialog. The positive button has an empty handler, so it only
	 * dismisses the dialog. The negative button opens the homepage URL from resources through an
	 * ACTION_VIEW intent.
	 */
	private void openOptionsDialog(String title, String msg) {
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						})
				.setNegativeButton(R.string.poyy_homepage,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
									int i) {
								Uri uri = Uri
										.parse(getString(R.string.poyy_baseurl));
								Intent intent = new Intent(
										Intent.ACTION_VIEW, uri);
								startActivity(intent);
							}
						}).show();
	}

	/**
	 * Centers the short toast on screen instead of leaving it at its default position.
	 */
	protected void toastShow(String msg) {
		Toast tst = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		tst.setGravity(Gravity.CENTER, 0, 0);
		tst.show();
	}

	/**
	 * 獲取目前螢幕尺寸
	 * 
	 * @return [0]=寬 , [1]=長
	 */
	public int[] getScreenSize() { // 獲取螢幕尺寸
		int screenWidth = 0;
		int screenHeight = 0;
		int[] screenSize = new int[2];

		DisplayMetrics dm = new DisplayMetrics();
		// Fills dm from the default display and returns width first, so a 1080 by 1920 portrait
		// screen gives {1080, 1920}.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// widthPixels and heightPixels are already pixels, so density does not scale them again.
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		screenSize[0] = screenWidth;
		screenSize[1] = screenHeight;
		return screenSize;
	}

	// 建立Menu選單
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_ABOUT, 0, R.string.menu_about).setIcon(
				android.R.drawable.ic_menu_help);
		menu.add(0, MENU_QUIT, 0, R.string.menu_quit).setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);
		return super.onCreateOptionsMenu(menu);
	}

	// 處理menu item被選擇的事件
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ABOUT:
			// 產生關於AlertDialog
			openOptionsDialog(getString(R.string.about_title),
					getString(R.string.about_msg));
			break;
		case MENU_QUIT:
			// 按下結束鈕，則關閉此程式
			this.finish();
			break;
		}
		// After handling the item, this returns the superclass result rather than true.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		System.out.println("HelloWorld ---> onStart");
		super.onStart();
	}

	@Override
	protected void onRestart() {
		System.out.println("HelloWorld ---> onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		System.out.println("HelloWorld ---> onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		System.out.println("HelloWorld ---> onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		System.out.println("HelloWorld ---> onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		System.out.println("HelloWorld ---> onDestory");
		super.onDestroy();
	}

}
