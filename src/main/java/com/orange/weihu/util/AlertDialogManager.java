package com.orange.weihu.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.weihu.R;

import java.util.ArrayList;

/**
 * Builds the app's own dialogs. Each button or list item calls the listener it was given, if any,
 * and then dismisses the dialog.
 */
public class AlertDialogManager {

	/**
	 * Notice that no SD card is mounted, with a "never prompt" check box.
	 *
	 * @param message the notice
	 * @param checkText the label of the check box
	 * @param listener told each time the check box changes
	 */
	public static Dialog createNoSdcardDialog(Context context, String message, String checkText,
			CompoundButton.OnCheckedChangeListener listener) {
		final Dialog dialog = createDialog(context, R.layout.weihu_no_sdcard_dialog, message);
		final CheckBox check = dialog.findViewById(R.id.check);
		((TextView) dialog.findViewById(R.id.tvCheckHint)).setText(checkText);
		check.setOnCheckedChangeListener(listener);
		dialog.findViewById(R.id.llCheck).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				check.toggle();
			}
		});
		setButton(dialog, R.id.btn_positive, null);
		return dialog;
	}

	/**
	 * Offers a new version of the app.
	 *
	 * @param content the version and its change log
	 * @param onUpdate called by the "update now" button
	 */
	public static Dialog createUpdateDialog(Context context, String content,
			View.OnClickListener onUpdate) {
		Dialog dialog = createDialog(context, R.layout.client_update_dialog, content);
		setButton(dialog, R.id.btn_positive, onUpdate);
		setButton(dialog, R.id.btn_negative, null);
		return dialog;
	}

	/**
	 * Asks to confirm an action.
	 *
	 * @param onConfirm called by the positive button
	 * @param message the question
	 */
	public static Dialog createPromptInstallDialog(Context context, View.OnClickListener onConfirm,
			String message) {
		Dialog dialog = createDialog(context, R.layout.weihu_batch_delete_dialog, message);
		setButton(dialog, R.id.btn_positive, onConfirm);
		setButton(dialog, R.id.btn_negative, null);
		return dialog;
	}

	/**
	 * Asks to confirm a deletion.
	 *
	 * @param message the question
	 * @param onConfirm called by the positive button
	 * @param onCancel called by the negative button, may be null
	 */
	public static Dialog createPromptDeleteDialog(Context context, String message,
			View.OnClickListener onConfirm, View.OnClickListener onCancel) {
		Dialog dialog = createDialog(context, R.layout.weihu_batch_delete_dialog, message);
		setButton(dialog, R.id.btn_positive, onConfirm);
		setButton(dialog, R.id.btn_negative, onCancel);
		return dialog;
	}

	/**
	 * A menu of items under a title. A click on row i reaches the listener with position i.
	 */
	public static Dialog createListDialog(Context context, ArrayList<String> items,
			final AdapterView.OnItemClickListener listener, String title) {
		final Dialog dialog = newDialog(context);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundResource(R.drawable.dialog_bg);
		TextView titleView = (TextView) LayoutInflater.from(context).inflate(
				R.layout.weihu_contextmenu_title, content, false);
		titleView.setText(title);
		content.addView(titleView);
		// the items take dark text on the light background
		Context light = new ContextThemeWrapper(context, android.R.style.Theme_Light);
		ListView list = new ListView(light);
		list.setAdapter(new ArrayAdapter<String>(light, android.R.layout.simple_list_item_1, items));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					listener.onItemClick(parent, view, position, id);
				}
				dialog.dismiss();
			}
		});
		content.addView(list);
		dialog.setContentView(content);
		return dialog;
	}

	private static Dialog newDialog(Context context) {
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// the layouts draw their own background
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return dialog;
	}

	private static Dialog createDialog(Context context, int layout, String message) {
		Dialog dialog = newDialog(context);
		dialog.setContentView(layout);
		((TextView) dialog.findViewById(R.id.dialog_content)).setText(message);
		return dialog;
	}

	private static void setButton(final Dialog dialog, int id, final View.OnClickListener listener) {
		dialog.findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				}
				dialog.dismiss();
			}
		});
	}
}
