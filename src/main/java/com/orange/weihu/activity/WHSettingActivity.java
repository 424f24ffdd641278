/*
 * Lets the user turn Wi-Fi updating on or off and pick one of three weibo update counts, and saves
 * both through PreferenceManagerUtil. onCreate binds the views and restores the saved state
 * through initSaveingState before it attaches any listener. The checkbox listener then saves its
 * flag and enables or disables the three radio buttons to match. Choosing a radio button saves the
 * previous count as the old count, stores the new one and raises the shared
 * Constants.WEIBO_UPDATE_COUNT_CHANGE flag.
 */
package com.orange.weihu.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.orange.weihu.R;
import com.orange.weihu.common.Constants;
import com.orange.weihu.common.Logger;
import com.orange.weihu.util.PreferenceManagerUtil;

/**
 * 微语设置页面
 */
public class WHSettingActivity extends UMengActivity implements RadioGroup.OnCheckedChangeListener {

	private static final String TAG = "WHSettingActivity";
	private Button mReturnBtn;
	private CheckBox mWiFiCheckBox;
	private RadioGroup mRadioGroup;
	private RadioButton mOneHundred, mTwoHundred, mThreeHundred;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weihu_setting);
		mWiFiCheckBox = findViewById(R.id.checkbox);
		mReturnBtn = findViewById(R.id.btn_return);
		mRadioGroup = findViewById(R.id.weibo_radio_group);
		mOneHundred = findViewById(R.id.one_handred);
		mTwoHundred = findViewById(R.id.two_handred);
		mThreeHundred = findViewById(R.id.three_handred);

		// This runs before either listener is attached, so its setChecked and check calls reach no
		// listener. Opening the screen therefore neither rewrites preferences nor sets the change
		// flag.
		initSaveingState();
        
		mReturnBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});

		mWiFiCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							PreferenceManagerUtil.setWiFiUpdateOpen(
									WHSettingActivity.this, true);
							setRadioItemEnable();

						} else {
							PreferenceManagerUtil.setWiFiUpdateOpen(
									WHSettingActivity.this, false);
							setRadioItemUnable();
						}

					}
				});

		mRadioGroup.setOnCheckedChangeListener(this);

	}
	
	/**
	 * 初始化存储信息。
	 */
	private void initSaveingState(){
		// When Wi-Fi updating is off, the radio buttons start disabled, and the checkbox is then
		// set to match the stored flag.
		if (!PreferenceManagerUtil.isWiFiUpdateOpen(this)) {

			setRadioItemUnable();
		}
		mWiFiCheckBox
				.setChecked(PreferenceManagerUtil.isWiFiUpdateOpen(this));

		// A stored count that matches none of the three constants leaves every radio button
		// unchecked.
		switch (PreferenceManagerUtil.getWeiboUpdateCount(this)) {
		case Constants.UPDATE_WEIBO_COUNT1:
			mRadioGroup.check(R.id.one_handred);
			break;
		case Constants.UPDATE_WEIBO_COUNT2:
			mRadioGroup.check(R.id.two_handred);
			break;
		case Constants.UPDATE_WEIBO_COUNT3:
			mRadioGroup.check(R.id.three_handred);
			break;
		default:
			break;
		}
	}

	private void setRadioItemEnable() {
		mOneHundred.setEnabled(true);
		mTwoHundred.setEnabled(true);
		mThreeHundred.setEnabled(true);

	}

	private void setRadioItemUnable() {
		mOneHundred.setEnabled(false);
		mTwoHundred.setEnabled(false);
		mThreeHundred.setEnabled(false);

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
		Logger.d(TAG, "onCheckedChanged ");
		// The previous count is read and saved as the old count before the new one is written; in
		// the other order both values would be the same.
		Constants.WEIBO_UPDATE_COUNT_CHANGE = true;
		//存入之前的更新个数
		PreferenceManagerUtil.setOldWeiboUpdateCount(this,
				PreferenceManagerUtil.getWeiboUpdateCount(this));
		
		// Each button id maps to one count constant, and any other id stores nothing.
		switch (checkedId) {
		case R.id.two_handred:
			PreferenceManagerUtil.setWeiboUpdateCount(this, Constants.UPDATE_WEIBO_COUNT2);
			break;
		case R.id.one_handred:
			PreferenceManagerUtil.setWeiboUpdateCount(this, Constants.UPDATE_WEIBO_COUNT1);
			break;
		case R.id.three_handred:
			PreferenceManagerUtil.setWeiboUpdateCount(this, Constants.UPDATE_WEIBO_COUNT3);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onPause(){
		super.onPause();
	}
}
