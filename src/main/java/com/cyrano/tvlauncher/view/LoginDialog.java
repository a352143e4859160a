/*
 * Builds a login dialog from the logini_dialog layout, with user and password fields and two
 * buttons. Callers set button texts and listeners on Builder and then call create. create inflates
 * the layout and wires each button to call its listener with the dialog and BUTTON_POSITIVE or
 * BUTTON_NEUTRAL, or hides the button when no text was given. Builder keeps the field references,
 * so callers read the input through getUserNameEdeText and getPassEdeText after create. show
 * applies the DialogAnim window animation and stops outside touches from closing the dialog.
 */
package com.cyrano.tvlauncher.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.cyrano.tvlauncher.R;

/**
 * A custom dialog to login or register
 *
 */
public class LoginDialog extends Dialog {

	public LoginDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void show() {
		// Runs before super.show(), so the animation is in place when the window first appears.
		getWindow().setWindowAnimations(R.style.DialogAnim);
		setCanceledOnTouchOutside(false);
		super.show();
	}

	/**
	 * Helper class for creating a custom dialog
	 */
	public static class Builder {

		private Context context;
		private String positiveButtonText;
		private String neutralButtonText;
		private OnClickListener
				positiveButtonClickListener,
				neutralButtonClickListener;
		private EditText editTextUser, editTextPass;
		private Button loginBtn, registerBtn;
		private View focusView;
		private boolean btn1_center_in_parent = false;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Get User name
		 */
		public EditText getUserNameEdeText() {
			// Returns null until create() has run, because the field is assigned only there.
			return editTextUser;
		}

		/**
		 * Get User pass
		 */
		public EditText getPassEdeText() {
			return editTextPass;
		}


		/**
		 * Set the positive button text and its listener
		 */
		public Builder setPositiveButton(String positiveButtonText,
				OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		/**
		 * focusView is assigned only in create, so this must be called on a Builder that create()
		 * has already run on.
		 */
		public Builder requestFoc() {
			focusView.requestFocus();
			return this;
		}

		public Builder setNeutralButton(String neutralButtonText,
										 OnClickListener listener) {
			this.neutralButtonText = neutralButtonText;
			this.neutralButtonClickListener = listener;
			return this;
		}


		/**
		 * Create the custom dialog
		 */
		public LoginDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			final LoginDialog dialog = new LoginDialog(context,
					R.style.WiFiDialog);
			View layout = inflater.inflate(R.layout.logini_dialog, null);
			Button button1 = (Button) layout.findViewById(R.id.wifi_dialog_bt1) ;
			
			editTextUser = (EditText) layout.findViewById(R.id.user_name_et);
			editTextPass = (EditText) layout.findViewById(R.id.user_pass_et);
			focusView = layout.findViewById(R.id.tv_txt);
			// This looks up the same wifi_dialog_bt1 as button1, so loginBtn and button1 are the
			// same Button.
			loginBtn =   (Button) layout.findViewById(R.id.wifi_dialog_bt1);
			registerBtn  = (Button) layout.findViewById(R.id.register_bt1);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));


			// set the login button
			if (positiveButtonText != null) {
				// A click listener is attached only when both text and listener are set. With text
				// but no listener, the button shows but does nothing when clicked.
				button1.setText(positiveButtonText);
				if (positiveButtonClickListener != null) {
					((Button) layout.findViewById(R.id.wifi_dialog_bt1))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// The dialog is passed as the DialogInterface, so the listener
									// can dismiss it itself; nothing here closes it automatically.
									positiveButtonClickListener.onClick(dialog,
											DialogInterface.BUTTON_POSITIVE);
								}
							});
				}
			} else {
				// Else, hide this button
				layout.findViewById(R.id.wifi_dialog_bt1).setVisibility(View.GONE);

			}

			if (neutralButtonText != null ) {
				((Button) layout.findViewById(R.id.register_bt1))
						.setText(neutralButtonText);
				if (neutralButtonClickListener != null) {
					((Button) layout.findViewById(R.id.register_bt1))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									neutralButtonClickListener.onClick(dialog,
											DialogInterface.BUTTON_NEUTRAL);
								}
							});
				}
			} else {
				layout.findViewById(R.id.register_bt1).setVisibility(View.GONE);
			}

			dialog.setContentView(layout);
			// Puts the first focus on tv_txt rather than on either text field.
			layout.findViewById(R.id.tv_txt).requestFocus();
			editTextUser.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable e) {

				}

			});

			editTextUser.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Whenever either field gains focus, the soft keyboard is hidden using that
					// field's window token.
					if (hasFocus) {
						InputMethodManager imm = (InputMethodManager) context
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						// 隐藏键盘
						imm.hideSoftInputFromWindow(editTextUser.getWindowToken(), 0);
					}
				}
			});
			editTextPass.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						InputMethodManager imm = (InputMethodManager) context
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						// 隐藏键盘
						imm.hideSoftInputFromWindow(editTextPass.getWindowToken(), 0);
					}
				}
			});
			// Clears any focus the fields or login button hold after tv_txt has requested it.
			editTextUser.clearFocus();
			editTextPass.clearFocus();
			loginBtn.clearFocus();
			return dialog;
		}
	}
	
}
