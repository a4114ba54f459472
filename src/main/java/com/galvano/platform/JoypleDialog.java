/*
 * Shows a modal message dialog with a title, two text blocks, and either one confirm button or a
 * confirm/cancel pair, built through the nested Builder. create() copies the Builder's values into
 * the dialog's private fields. onCreate then inflates the layout, binds the views, sets localized
 * default button labels and calls init, which applies those fields to the views. Because init
 * reads the fields only once, every value must be set before the dialog is first shown. All
 * buttons share one click handler that may dismiss the dialog and then routes the click to the
 * positive or negative listener.
 */
package com.galvano.platform;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.android.database.LanguageDataAdapter;

public class JoypleDialog extends Dialog {

	private RelativeLayout _layoutBtn1;
	private RelativeLayout _layoutBtn2;

	private RelativeLayout _btnConfirm1;
	private TextView _txtConfirm1;
	private RelativeLayout _btnConfirm2;
	private TextView _txtConfirm2;
	private RelativeLayout _btnCancel2;
	private TextView _txtCancel2;

	private TextView _txtMainContent;
	private TextView _txtSubContent;
	private TextView _txtTitle;

	// 색상
	private int _titleColor;
	private int _mainContentColor;
	private int _subContentColor;

	// 컨텐츠
	private CharSequence _title;
	private CharSequence _mainContent;
	private CharSequence _subContent;

	// 이벤트
	private OnClickListener _positiveListener;
	private OnClickListener _negativeListener;

	// 텍스트
	private CharSequence _txtPositive;
	private CharSequence _txtNegative;

	/**
	 * Read only by the click handler: when true, any button click dismisses the dialog before its
	 * listener runs.
	 */
	private boolean _cancelable;

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// When not cancelable, the dialog stays open after a click, so the listener has to
			// dismiss it itself.
			if (_cancelable) {
				JoypleDialog.this.dismiss();
			}

			int id = v.getId();
			// The cancel button counts as negative (which = 0), and so does the single confirm
			// button when only a negative listener was given. Otherwise a confirm button reports
			// which = 1 to the positive listener.
			if (id == _btnCancel2.getId() || _positiveListener == null) {
				if (_negativeListener != null) {
					_negativeListener.onClick(JoypleDialog.this, 0);
				}
			} else {
				if (_positiveListener != null) {
					_positiveListener.onClick(JoypleDialog.this, 1);
				}
			}
		}
	};

	/**
	 * Kept for show(), which casts it to Activity; a Context that is not an Activity makes show()
	 * throw ClassCastException.
	 */
	private Context _context;

	private JoypleDialog(Context context) {
		super(context);
		_context = context;
	}

	private void setTitle(@ColorInt int color, CharSequence text) {
		_titleColor = color;
		_title = text;
	}

	private void setMainContent(@ColorInt int color, CharSequence text) {
		_mainContentColor = color;
		_mainContent = text;
	}

	private void setSubContent(@ColorInt int color, CharSequence text) {
		_subContentColor = color;
		_subContent = text;
	}

	/**
	 * Does not call super, so the framework's own cancel state is left as it was; this flag only
	 * affects the button handler.
	 */
	@Override
	public void setCancelable(boolean flag) {
		_cancelable = flag;
	}

	private void setPositiveListener(CharSequence textPositiveBtn, OnClickListener positiveListener) {
		_txtPositive = textPositiveBtn;
		_positiveListener = positiveListener;
	}

	private void setNegativeListener(CharSequence textNegativeBtn, OnClickListener negativeListener) {
		_txtNegative = textNegativeBtn;
		_negativeListener = negativeListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because a window feature can only be requested before
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The window starts non-focusable, and show() clears the flag only after it has copied the
		// activity's system UI visibility.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		setContentView(JR.layout("joyple_dialog"));

		_layoutBtn1 = (RelativeLayout) findViewById(JR.id("joyple_dialog_confirm_1_layout"));
		_layoutBtn2 = (RelativeLayout) findViewById(JR.id("joyple_dialog_confirm_2_layout"));

		_btnConfirm1 = (RelativeLayout) findViewById(JR.id("joyple_dialog_confirm_1_btn"));
		_btnConfirm2 = (RelativeLayout) findViewById(JR.id("joyple_dialog_confirm_2_btn"));
		_btnCancel2 = (RelativeLayout) findViewById(JR.id("joyple_dialog_cancel_2_btn"));

		// Labels start from localized strings; init overwrites them only when the Builder supplied
		// non-empty text.
		_txtConfirm1 = (TextView) findViewById(JR.id("joyple_dialog_confirm_1_text"));
		_txtConfirm1.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_common_confirm_btn_title"));
		_txtConfirm2 = (TextView) findViewById(JR.id("joyple_dialog_confirm_2_text"));
		_txtConfirm2.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_common_confirm_btn_title"));
		_txtCancel2 = (TextView) findViewById(JR.id("joyple_dialog_cancel_2_text"));
		_txtCancel2.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_common_cancel_btn_title"));

		_txtTitle = (TextView) findViewById(JR.id("joyple_dialog_title_txt"));
		_txtMainContent = (TextView) findViewById(JR.id("joyple_dialog_main_content_txt"));
		_txtSubContent = (TextView) findViewById(JR.id("joyple_dialog_sub_content_txt"));

		// init uses every view found above, so it has to stay last.
		init();
	}

	@Override
	public void show() {

		// Show the dialog with NavBar hidden.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		super.show();

		// Copies the hosting activity's system UI visibility flags onto this dialog, so the dialog
		// keeps the same bar state as the activity behind it.
		getWindow().getDecorView().setSystemUiVisibility(((Activity) _context).getWindow().getDecorView().getSystemUiVisibility());

		// Make the dialog focusable again.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	}

	private void init() {

		_btnConfirm1.setOnClickListener(onClickListener);
		_btnConfirm2.setOnClickListener(onClickListener);
		_btnCancel2.setOnClickListener(onClickListener);

		// An empty or null title is made INVISIBLE, so it still keeps its space in the layout.
		// Empty content blocks below use GONE instead and take no space.
		if (TextUtils.isEmpty(_title)) {
			_txtTitle.setVisibility(View.INVISIBLE);

		} else {
			_txtTitle.setText(_title);
			// -1 is the no-color marker from the Builder overloads that take no color, and in that
			// case the layout's text color is kept. An explicit 0xFFFFFFFF equals -1 as an int and
			// is skipped the same way.
			if (_titleColor != -1) {
				_txtTitle.setTextColor(_titleColor);
			}
		}

		if (TextUtils.isEmpty(_mainContent)) {
			_txtMainContent.setVisibility(View.GONE);
		} else {
			_txtMainContent.setText(_mainContent);
			if (_mainContentColor != -1) {
				_txtMainContent.setTextColor(_mainContentColor);
			}
		}

		if (TextUtils.isEmpty(_subContent)) {
			_txtSubContent.setVisibility(View.GONE);
		} else {
			_txtSubContent.setText(_subContent);
			if (_subContentColor != -1) {
				_txtSubContent.setTextColor(_subContentColor);
			}
		}

		// 버튼 설정
		if (_positiveListener == null && _negativeListener == null) {
			// With no listener at all, only the single confirm button is shown and cancelable is
			// forced on, so a click just closes the dialog.
			_cancelable = true;
			_layoutBtn1.setVisibility(View.VISIBLE);
			_layoutBtn2.setVisibility(View.GONE);

		} else {

			// Positive text goes to both confirm buttons because the layout to show is decided
			// only below.
			if (!TextUtils.isEmpty(_txtPositive)) {
				_txtConfirm1.setText(_txtPositive);
				_txtConfirm2.setText(_txtPositive);
			}

			if (!TextUtils.isEmpty(_txtNegative)) {
				_txtCancel2.setText(_txtNegative);
			}

			// Only when both listeners are set is the two-button layout used.
			if (_positiveListener != null && _negativeListener != null) {
				_layoutBtn1.setVisibility(View.GONE);
				_layoutBtn2.setVisibility(View.VISIBLE);

			} else {
				// With exactly one listener, the single confirm button is shown, and its click
				// goes to that listener.
				_layoutBtn1.setVisibility(View.VISIBLE);
				_layoutBtn2.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Collects settings through chained setters and hands them to a new dialog in create().
	 * Cancelable defaults to true. Colors that were never set stay 0 but go unused, because a null
	 * text hides its view.
	 */
	public static class Builder {

		private boolean _cancelable;
		private DialogInterface.OnClickListener _positiveListener;
		private DialogInterface.OnClickListener _negativeListener;

		private CharSequence _txtPositiveBtn;
		private int _titleColor;

		private int _mainContentColor;

		private int _subContentColor;

		private CharSequence _title;
		private CharSequence _mainContent;

		private CharSequence _subContent;

		private CharSequence _txtNegativeBtn;
		private Context _context;

		public Builder(Context context) {
			this._cancelable = true;
			this._context = context;
		}

		public Builder setTitle(String text) {
			// Passes -1 so that init keeps the layout's default title color.
			return setTitle(-1, text);
		}

		public Builder setTitle(@ColorInt int color, CharSequence text) {
			_titleColor = color;
			_title = text;
			return this;
		}

		public Builder setMainContent(CharSequence text) {
			return setMainContent(-1, text);
		}

		public Builder setMainContent(@ColorInt int color, CharSequence text) {
			_mainContentColor = color;
			_mainContent = text;
			return this;
		}

		public Builder setSubContent(CharSequence text) {
			return setSubContent(-1, text);
		}

		public Builder setSubContent(@ColorInt int color, CharSequence text) {
			_subContentColor = color;
			_subContent = text;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this._cancelable = cancelable;
			return this;
		}

		/**
		 * 긍적의 버튼 글자 설정 기본값은 '확인' 입니다.
		 *
		 * @param listener
		 */
		public Builder setPositiveButton(DialogInterface.OnClickListener listener) {
			return setPositiveButton(null, listener);
		}

		/**
		 * 긍정의 버튼 글자 설정
		 *
		 * @param listener
		 */
		public Builder setPositiveButton(CharSequence textPositive, DialogInterface.OnClickListener listener) {
			// Null text, as passed by the one-argument overload, keeps the localized confirm label
			// set in onCreate.
			this._txtPositiveBtn = textPositive;
			this._positiveListener = listener;
			return this;
		}

		/**
		 * 부정의 버튼 글자 설정 기본값은 '취소' 입니다.
		 *
		 * @param listener
		 */
		public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
			return setNegativeButton(null, listener);
		}

		/**
		 * 부정의 버튼 글자 설정
		 *
		 * @param listener
		 */
		public Builder setNegativeButton(CharSequence textNegative, DialogInterface.OnClickListener listener) {
			this._txtNegativeBtn = textNegative;
			this._negativeListener = listener;
			return this;
		}

		/**
		 * @return JoypleDialog
		 */
		public JoypleDialog create() {

			JoypleDialog joypleDialog = new JoypleDialog(_context);
			// Touches outside the dialog never cancel it, whatever the cancelable setting is.
			joypleDialog.setCanceledOnTouchOutside(false);

			joypleDialog.setTitle(_titleColor, _title);
			joypleDialog.setMainContent(_mainContentColor, _mainContent);
			joypleDialog.setSubContent(_subContentColor, _subContent);

			joypleDialog.setCancelable(_cancelable);

			joypleDialog.setPositiveListener(_txtPositiveBtn, _positiveListener);
			joypleDialog.setNegativeListener(_txtNegativeBtn, _negativeListener);
			return joypleDialog;
		}
	}
}
