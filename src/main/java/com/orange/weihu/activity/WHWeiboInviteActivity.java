/*
 * Lets the user write an invitation and posts it to Weibo with @-mentions of the friends passed in
 * the launching intent under KEY_INVITE_WHO. onCreate fills the editor with a default text and
 * keeps a remaining-character counter in step with it. The confirm button starts a background task
 * that splits the mentions into as many posts as the length limit needs, each post being a batch
 * of mentions followed by the text. The task's result string carries the outcome to onPostExecute:
 * the last batch of mentions on success, "-1" for a repeat of the stored last invite, or null on
 * failure. A progress dialog stays up while the task runs.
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
import com.orange.weihu.data.WHFriend;
import com.orange.weihu.util.CommonUtil;
import com.orange.weihu.util.PreferenceManagerUtil;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class WHWeiboInviteActivity extends UMengActivity implements View.OnClickListener {

	public static final int DIALOG_SENDING = 0;

	
	public static final String KEY_INVITE_WHO = "invite_who";
	
	private static final String TAG = "WHWeiboInviteActivity";
	
	private Button mBtn_return;
	private Button mBtn_confirm;
	private EditText etContent;
	private TextView tvUsableCount;
	
	/**
	 * Null when the intent carries no list; the send task then posts nothing and reports failure.
	 */
	private ArrayList<WHFriend> friends = null;
	
	/**
	 * Created with the activity on the UI thread, so runnables the background task posts here run
	 * on that thread, where showing error UI is allowed.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.weihu_invite_page);

		mBtn_return = findViewById(R.id.btn_return);
		mBtn_confirm = findViewById(R.id.btn_confirm);
		etContent = findViewById(R.id.invite_edit);
		tvUsableCount = findViewById(R.id.charater_text);

		mBtn_return.setOnClickListener(this);
		mBtn_confirm.setOnClickListener(this);
		friends = getIntent().getParcelableArrayListExtra(KEY_INVITE_WHO);
		etContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Shows 80 minus the text length: 30 typed characters show 50, and text over 80
				// characters shows a negative number.
				tvUsableCount.setText(80 - etContent.getText().length() + "");
				
				
			}
		});
		
		String content = getString(R.string.invite_default_text);
		
		// Setting the text fires afterTextChanged, so the counter starts with the right value; the
		// cursor is then put at the end.
		etContent.setText(content);
		etContent.setSelection(content.length());
		
		findViewById(R.id.charater_delete_btn).setOnClickListener(this);
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;
		case R.id.btn_confirm:
			// Trimmed, so input of only whitespace counts as empty and is refused below.
			final String content = etContent.getText().toString().trim();
			
			if(content.isEmpty()) {
				Toast.makeText(this, R.string.content_cannot_be_enpty, Toast.LENGTH_SHORT).show();
			} else {
			
				new AsyncTask<Object, Object, Object>() {
	
					@Override
					protected void onPreExecute() {
						// Confirm stays disabled until onPostExecute, so a second tap cannot start
						// another send while this one runs.
						mBtn_confirm.setEnabled(false);
						showDialog(DIALOG_SENDING);
					}
	
					@Override
					protected String doInBackground(Object... params) {
						Logger.d(TAG, "start send Weibo");
						try {
							if (friends != null) {
								int friendsCount = WHWeiboInviteActivity.this.friends.size();
								// Room left for mentions in one post. For example, if the text
								// leaves 40 characters and every name has 8, each mention adds 10.
								int contentLimit = Constants.MAX_WEIBO_SIZE - content.length();
	
								StringBuffer sbf = new StringBuffer();
	
								for (int i = 0; i < friendsCount; i++) {
	
									// Each mention costs the name length plus 2, for "@" and the
									// space. With the example above, 0+10, 10+10 and 20+10 fit,
									// but 30+10 does not, so one post carries three mentions. An
									// empty batch always takes the mention, so no post lacks one.
									if (sbf.length() == 0 || sbf.length() + 2 + WHWeiboInviteActivity.this.friends.get(i).getScreenName().length() < contentLimit) {
										sbf.append("@").append(WHWeiboInviteActivity.this.friends.get(i).getScreenName()).append(" ");
									} else {
	
										//如果邀请同样的对象
										if(i == 0 && sbf.toString().equals(PreferenceManagerUtil.getLastInviteFriends(getApplicationContext())))
											return "-1";
										
										// Posts the full batch, then starts a new batch with the
										// mention that did not fit.
										Weibo.getInstance().sendWeibo(getApplicationContext(), PreferenceManagerUtil.getAccessToken(getApplicationContext()), sbf.toString() + content);

										try {
											// Waits one second between consecutive posts; an
											// interrupt only prints the trace and the loop goes
											// on.
											Thread.sleep(1000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										sbf.delete(0, sbf.length());
										sbf.append("@").append(WHWeiboInviteActivity.this.friends.get(i).getScreenName())
												.append(" ");
									}
	
									// The final friend flushes whatever batch remains. Because the
									// first friend always enters an empty batch, the comparison
									// with the stored invite can only match when the list holds a
									// single friend; that case returns "-1" without posting.
									if (i == friendsCount - 1) {
										
										//如果邀请同样的对象
										if(i == 0 && sbf.toString().equals(PreferenceManagerUtil.getLastInviteFriends(getApplicationContext())))
											return "-1";
										
										Weibo.getInstance().sendWeibo(getApplicationContext(), PreferenceManagerUtil.getAccessToken(getApplicationContext()), sbf.toString() + content);
	
										// Only this last batch, not every mention, is saved as the
										// last invite in onPostExecute.
										return sbf.toString();
									}
									
	
								}
							}
						} catch (WeiboException e) {
							e.printStackTrace();
							Logger.e(TAG, "sendWeibo WeiboException code:" + e.getStatusCode() + " msg:" + e.getMessage());
							// The exception arrives on the worker thread, so its handling is
							// posted to the UI thread; posts already sent stay sent and the task
							// reports failure.
							handler.post(new Runnable() {	
								@Override
								public void run() {
									CommonUtil.handleWeiboException(e, WHWeiboInviteActivity.this);
								}
							});
							
							return null;
						}
						
						// Reached when friends is null or empty; null makes onPostExecute show the
						// failure toast.
						return null;
					}
	
					@Override
					protected void onPostExecute(Object result) {
						String success = (String)result;
						
						//与上次邀请的对象相同则提示
						if(success != null && success.equals("-1"))
							Toast.makeText(getApplicationContext(), R.string.invite_same_fiends_hint, Toast.LENGTH_SHORT).show();
						else {
							
							//邀请结果提示
							Toast.makeText(getApplicationContext(),
									success != null ? R.string.invite_success : R.string.invite_faild, Toast.LENGTH_SHORT).show();
							
							//邀请成功后保存邀请的好友，退出
							if (success != null) {
								PreferenceManagerUtil.setLastInviteFriends(getApplicationContext(), success);
								finish();
							}
						}
						
						
	
						// Re-enabled after every outcome, including "-1", so the user can edit the
						// text and try again.
						mBtn_confirm.setEnabled(true);
						// dismissDialog keeps the dialog cached, so the next showDialog reuses it
						// instead of calling onCreateDialog again.
						dismissDialog(DIALOG_SENDING);
					}
					
				}.execute();
			}

			break;
		case R.id.charater_delete_btn:
			etContent.setText("");
		default:
			break;
		}
	}

	
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch (id) {
		case DIALOG_SENDING:
			// ProgressDialog.show already displays the dialog; the activity then manages it under
			// the id DIALOG_SENDING.
			dialog = ProgressDialog.show(this, null, getString(R.string.is_sending));
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}
}
