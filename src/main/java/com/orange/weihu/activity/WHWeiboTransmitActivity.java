/*
 * Reposts one Weibo post, whose id and optional prefilled text come in the launching intent, with
 * the edited text as the repost comment. onCreate binds the views, then the listeners, then the
 * data. The confirm button runs a background task that calls repostWeibo and hands a Boolean to
 * onPostExecute. That method shows a toast, re-enables the button, removes the progress dialog and
 * closes the screen on success.
 */
package com.orange.weihu.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.orange.weihu.R;
import com.orange.weihu.common.Constants;
import com.orange.weihu.common.Logger;
import com.orange.weihu.util.CommonUtil;
import com.orange.weihu.util.PreferenceManagerUtil;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;

@SuppressWarnings("deprecation")
public class WHWeiboTransmitActivity extends UMengActivity implements View.OnClickListener {

	public static final int DIALOG_SENDING = 0;

	
	public static final String KEY_WEIBO_ID = "KEY_WEIBO_ID";
	public static final String KEY_WEIBO_TEXT = "KEY_WEIBO_TEXT";
	
	private Button mBtn_return;
	private Button mBtn_confirm;
	private EditText metInvite;
	private View mDelete;
	private TextView mtvRestCount;
	
	private Handler handler = new Handler();
	
	/**
	 * Stays 0 when the intent has no KEY_WEIBO_ID extra, and that 0 is passed to repostWeibo
	 * unchanged.
	 */
	private long repostWeiboId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.weibo_transmit_page);
		
		// Views must exist before listeners attach to them, and the watcher must be attached
		// before initData sets the text so the counter shows the prefilled length; with no
		// prefilled text the counter keeps whatever the layout sets.
		initView();
		initListener();
		initData();
	}

	private void initView()
	{
		mBtn_return = findViewById(R.id.btn_return);
		mBtn_confirm = findViewById(R.id.btn_confirm);
		
		metInvite = findViewById(R.id.invite_edit);
		mtvRestCount = findViewById(R.id.charater_text);
		mDelete = findViewById(R.id.charater_delete_btn);
	}
	
	private void initData()
	{		
		repostWeiboId = getIntent().getLongExtra(KEY_WEIBO_ID, 0);
		String retweeted = getIntent().getStringExtra(KEY_WEIBO_TEXT);
		if(retweeted != null)
		{
			metInvite.setText(retweeted);
		}
	}
	
	private void initListener()
	{

		metInvite.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Remaining characters under Constants.MAX_WEIBO_SIZE; the number goes negative
				// once the text is longer than that.
				mtvRestCount.setText(Constants.MAX_WEIBO_SIZE - metInvite.getText().length() + "");
			}
		});
		
		mBtn_return.setOnClickListener(this);
		mBtn_confirm.setOnClickListener(this);
		mDelete.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;
		case R.id.btn_confirm:
			new AsyncTask<Object, Object, Object>() {

				@Override
				protected void onPreExecute() {
					mBtn_confirm.setEnabled(false);
					showDialog(DIALOG_SENDING);
				}

				@Override
				protected Boolean doInBackground(Object... params) {
					Logger.d("tag", "btn_confirm doInBackground");
					
					try {
						// The trimmed text is sent even when empty, since this screen has no empty
						// check before starting the task.
						Weibo.getInstance().repostWeibo(getApplicationContext(), PreferenceManagerUtil.getAccessToken(getApplicationContext()),
								repostWeiboId, metInvite.getText().toString().trim(), 0);
						
					} catch (WeiboException e) {
						e.printStackTrace();
						handler.post(new Runnable() {	
							@Override
							public void run() {
								CommonUtil.handleWeiboException(e, WHWeiboTransmitActivity.this);
							}
						});
						// Error handling is posted to the UI thread through the Handler; false
						// leads to the failure toast.
						return false;
					}
					return true;
				}

				@Override
				protected void onPostExecute(Object result) 
				{
					// doInBackground returns only true or false, so this unboxing cast never sees
					// null.
					boolean success = (Boolean)result;
					Toast.makeText(getApplicationContext(),
							success ? R.string.repost_success : R.string.repost_faild, Toast.LENGTH_SHORT).show();

					mBtn_confirm.setEnabled(true);
					// removeDialog discards the dialog, so the next send builds a fresh one
					// through onCreateDialog.
					removeDialog(DIALOG_SENDING);
					if(success)
						finish();
				}
			}.execute();

			break;
		case R.id.charater_delete_btn:
			metInvite.setText("");
			break;
		default:
			break;
		}
	}

	
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch (id) {
		case DIALOG_SENDING:
			dialog = ProgressDialog.show(this, null, getString(R.string.is_sending));
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}
}
