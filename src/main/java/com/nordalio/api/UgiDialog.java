/*
 * Builds a configurable modal dialog from a chained Builder that holds its text, colours, up to
 * three buttons, an edit field, menu items, a single-choice list, an activity indicator and
 * callbacks. build() passes the builder to the private constructor, which reads the settings once
 * to show or hide views in the ugi_dialog layout, place and colour the buttons, and wire click
 * listeners. Listeners keep the builder and fetch their completions at click time. The choice list
 * and the OK handler share the selected index through a one-element array, and doOnTextChanged
 * re-evaluates OK's enabled state after every edit.
 */
package com.nordalio.api;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

class UgiDialog extends Dialog {

	/**
	 * Plain settings holder where each with* method returns this for chaining. Strings, flags and
	 * lists are read only when build() runs, but completions are fetched from the builder when a
	 * button or item is clicked, so setting a completion after build() still affects later clicks.
	 */
	public static class Builder {
		private final Context mContext;
		public Context getContext() {
			return mContext;
		}
		public Builder(Context context) {
			mContext = context;
		}

		/**
		 * The constructor derives three colours from this value: text colour for buttons and menu
		 * items, the border and divider colour, and the background fill.
		 */
		@ColorInt private int mThemeColor = UgiUiUtil.NULL_COLOR; // Use the app's UiDelegate's getUiThemeColor()
		@ColorInt public int getThemeColor() {
			return mThemeColor;
		}
		public Builder withThemeColor(@ColorInt int themeColor) {
			mThemeColor = themeColor;
			return this;
		}

		private boolean mCancelable = true; // from Dialog
		public boolean getCancelable() {
			return mCancelable;
		}
		public Builder withCancelable(boolean cancelable) {
			mCancelable = cancelable;
			return this;
		}

		private boolean mCanceledOnTouchOutside = false; // from Dialog
		public boolean getCanceledOnTouchOutside() {
			return mCanceledOnTouchOutside;
		}
		public Builder withCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
			mCanceledOnTouchOutside = canceledOnTouchOutside;
			return this;
		}

		private String mTitle;
		public String getTitle() {
			return mTitle;
		}
		public Builder withTitle(String title) {
			mTitle = title;
			return this;
		}

		private String mMessage;
		public String getMessage() {
			return mMessage;
		}
		public Builder withMessage(String message) {
			mMessage = message;
			return this;
		}

		private String mOkString;
		public String getOkString() {
			return mOkString;
		}
		public Builder withOkString(String okString) {
			mOkString = okString;
			return this;
		}

		private String mCancelString;
		public String getCancelString() {
			return mCancelString;
		}
		public Builder withCancelString(String cancelString) {
			mCancelString = cancelString;
			return this;
		}

		private String mNeutralString;
		public String getNeutralString() {
			return mNeutralString;
		}
		public Builder withNeutralString(String neutralString) {
			mNeutralString = neutralString;
			return this;
		}

		private Runnable mOkCompletion;
		public Runnable getOkCompletion() {
			return mOkCompletion;
		}
		public Builder withOkCompletion(Runnable okCompletion) {
			mOkCompletion = okCompletion;
			return this;
		}

		private Runnable mCancelCompletion;
		public Runnable getCancelCompletion() {
			return mCancelCompletion;
		}
		public Builder withCancelCompletion(Runnable cancelCompletion) {
			mCancelCompletion = cancelCompletion;
			return this;
		}

		private Runnable mNeutralCompletion;
		public Runnable getNeutralCompletion() {
			return mNeutralCompletion;
		}
		public Builder withNeutralCompletion(Runnable neutralCompletion) {
			mNeutralCompletion = neutralCompletion;
			return this;
		}

		private boolean mActivityIndicator = false;
		public boolean getActivityIndicator() {
			return mActivityIndicator;
		}
		public Builder withActivityIndicator(boolean activityIndicator) {
			mActivityIndicator = activityIndicator;
			return this;
		}

		/**
		 * When this is non-null, pressing OK calls getTextInputCompletion().exec with the typed
		 * text and no null check, so a text input completion must be supplied with it; OK then
		 * skips the choice list and the OK completion.
		 */
		private String mInitialEditText; // if null, turns off edit text
		public String getInitialEditText() {
			return mInitialEditText;
		}
		public Builder withInitialEditText(String initialEditText) {
			mInitialEditText = initialEditText;
			return this;
		}

		/**
		 * Gets the current text and returns whether OK is enabled; when null, OK stays enabled and
		 * keeps the button colour.
		 */
		private EnableForEditTextCompletion mEnableForEditTextCompletion;
		public EnableForEditTextCompletion getEnableForEditTextCompletion() {
			return mEnableForEditTextCompletion;
		}
		public Builder withEnableForEditTextCompletion(EnableForEditTextCompletion enableForEditTextCompletion) {
			mEnableForEditTextCompletion = enableForEditTextCompletion;
			return this;
		}

		private TextInputCompletion mTextInputCompletion = null;
		public TextInputCompletion getTextInputCompletion() {
			return mTextInputCompletion;
		}
		public Builder withTextInputCompletion(TextInputCompletion textInputCompletion) {
			mTextInputCompletion = textInputCompletion;
			return this;
		}

		/**
		 * Passed as-is to EditText.setInputType, so any InputType flag combination applies.
		 */
		private int mInputType = InputType.TYPE_CLASS_TEXT;
		public int getInputType() {
			return mInputType;
		}
		public Builder withInputType(int inputType) {
			mInputType = inputType;
			return this;
		}

		private String mSwitchText; // not used by the dialog at this time
		public String getSwitchText() {
			return mSwitchText;
		}
		public Builder withSwitchText(String switchText) {
			mSwitchText = switchText;
			return this;
		}

		private boolean mInitialSwitchValue; // not used by the dialog at this time
		public boolean getInitialSwitchValue() {
			return mInitialSwitchValue;
		}
		public Builder withInitialSwitchValue(boolean initialSwitchValue) {
			mInitialSwitchValue = initialSwitchValue;
			return this;
		}

		/**
		 * Each entry becomes a borderless button; a click dismisses the dialog and calls
		 * getMenuCompletion().exec without a null check, so a menu completion must be set whenever
		 * items are given.
		 */
		private List<String> mMenuItems; // if null, turns off menu items, otherwise, presents as items
		public List<String> getMenuItems() {
			return mMenuItems;
		}
		public Builder withMenuItems(List<String> menuItems) {
			mMenuItems = menuItems;
			return this;
		}

		private MenuCompletion mMenuCompletion = null; // take 0-based location in list
		public MenuCompletion getMenuCompletion() {
			return mMenuCompletion;
		}
		public Builder withMenuCompletion(MenuCompletion menuCompletion) {
			mMenuCompletion = menuCompletion;
			return this;
		}

		private List<String> mChoices; // if null, turns off choices, otherwise, presents as selectable items
		public List<String> getChoices() {
			return mChoices;
		}
		public Builder withChoices(List<String> choices) {
			mChoices = choices;
			return this;
		}

		/**
		 * Seeds the shared selected index and the checked row; if the user never taps a row, OK
		 * reports this index, and with -1 the reported text is null.
		 */
		private int mInitialChoice = 0; // -1 == nothing selected
		public int getInitialChoice() {
			return mInitialChoice;
		}
		public Builder withInitialChoice(int initialChoice) {
			mInitialChoice = initialChoice;
			return this;
		}

		/**
		 * Called with the index and text after OK, either at once or once the confirmation
		 * completion runs the Runnable it is given.
		 */
		private ChoicesCompletion mChoiceCompletion = null; // -1 == nothing selected
		public ChoicesCompletion getChoiceCompletion() {
			return mChoiceCompletion;
		}
		public Builder withChoiceCompletion(ChoicesCompletion choiceCompletion) {
			mChoiceCompletion = choiceCompletion;
			return this;
		}

		/**
		 * Lets the caller check a choice before the dialog closes; the dialog closes and the
		 * choice completion runs only when the passed Runnable is run.
		 */
		private UgiDialog.ChoicesConfirmationCompletion mChoicesConfirmationCompletion = null;
		public UgiDialog.ChoicesConfirmationCompletion getChoicesConfirmationCompletion() {
			return mChoicesConfirmationCompletion;
		}
		public Builder withChoicesConfirmationCompletion(UgiDialog.ChoicesConfirmationCompletion choicesConfirmationCompletion) {
			mChoicesConfirmationCompletion = choicesConfirmationCompletion;
			return this;
		}

		/**
		 * Only constructs the dialog; the caller still has to show it.
		 */
		public UgiDialog build() {
			return new UgiDialog(this);
		}
	} //-- end of Builder

	public interface TextInputCompletion {
		void exec(String text);
	}

	public interface MenuCompletion {
		void exec(int index);
	}

	public interface ChoicesCompletion {
		void exec(int index, String selectedText);
	}
	public interface ChoicesConfirmationCompletion {
		/**
		 * The third argument dismisses the dialog and then reports the choice when run; not
		 * running it keeps the dialog open.
		 */
		void exec(int index, String selectedText, Runnable verifiedCompletion);
	}

	public interface EnableForEditTextCompletion {
		/**
		 * Returns whether OK should be enabled for the given text.
		 */
		boolean exec(String editText);
	}


	private UgiDialog(final Builder builder) {
		super(builder.getContext());
		// Window features must be requested before content is set, so this call has to stay ahead
		// of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ugi_dialog);

		setCancelable(builder.getCancelable());
		setCanceledOnTouchOutside(builder.getCanceledOnTouchOutside());

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// For example, a 1080 px wide screen gives a cap of 918 px. Only a fixed layout width
		// above the cap is reduced, because MATCH_PARENT and WRAP_CONTENT are negative constants
		// and never exceed it.
		int maxWidthDueToScreenWidth = (displaymetrics.widthPixels * 85) / 100; // at most 85% of the screen width

		LinearLayout ugi_dialog_layout = findViewById(R.id.ugi_dialog_layout);
		ViewGroup.LayoutParams layoutParams = ugi_dialog_layout.getLayoutParams();
		if (layoutParams.width > maxWidthDueToScreenWidth)
			layoutParams.width = maxWidthDueToScreenWidth;
		ugi_dialog_layout.setLayoutParams(layoutParams);

		TextView dialog_title = findViewById(R.id.ugi_dialog_title);
		final String title = builder.getTitle();
		if (title == null)
			dialog_title.setVisibility(View.GONE);
		else
			dialog_title.setText(title);

		TextView dialog_message = findViewById(R.id.ugi_dialog_message);
		final String message = builder.getMessage();
		if (message == null)
			dialog_message.setVisibility(View.GONE);
		else
			dialog_message.setText(message);

		int themeColor = builder.getThemeColor();
		if (builder.getThemeColor() == UgiUiUtil.NULL_COLOR)
			themeColor = UgiUiUtil.getUiDelegate().getUiThemeColor();
		// If darkening leaves the theme colour unchanged, the border uses a lightened copy so it
		// stands apart from the button text; otherwise the border keeps the raw theme colour.
		final int buttonColor = UgiUiUtil.modifyColorToBeSufficientlyDarkForText(themeColor); // button color
		final int borderColor = themeColor == buttonColor ? UgiUiUtil.lightenColor(themeColor, 0.8) : themeColor; // border color
		final int backgroundColor = UgiUiUtil.lightenColor(themeColor, 0.2);

		ProgressBar ugi_dialog_progress_bar = findViewById(R.id.ugi_dialog_progress_bar);
		ugi_dialog_progress_bar.setVisibility(builder.getActivityIndicator() ? View.VISIBLE : View.GONE);

		// Pointer solution for accessing listener values within onClick() for both list items and their enclosing lists
		final int selectedIndex[] = { builder.getInitialChoice() };
		final List<String> choices = builder.getChoices();

		final String initialEditText = builder.getInitialEditText();

		final ImageView dialog_button_divider = findViewById(R.id.ugi_dialog_button_divider);
		final EditText ugi_dialog_edit_text = findViewById(R.id.ugi_dialog_edit_text);

		final String cancelString = builder.getCancelString();
		final String neutralString = builder.getNeutralString();
		final String okString = builder.getOkString();

		// The cancel completion runs on every cancel, whether from the cancel button, back
		// press or an outside touch, since cancel() fires this listener; also with no buttons.
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Runnable cancelCompletion = builder.getCancelCompletion();
				if (cancelCompletion != null)
					cancelCompletion.run();
			}
		});

		// Stays null only when no button string is set; the edit-text code below dereferences it,
		// so edit text needs at least one button string.
		final Button okButton;
		if (cancelString == null && neutralString == null && okString == null) {
			dialog_button_divider.setVisibility(View.GONE);
			findViewById(R.id.ugi_dialog_button_bar).setVisibility(View.GONE);
			okButton = null;
		}
		else {
			dialog_button_divider.setBackgroundColor(borderColor);
			Button dialog_left_button = findViewById(R.id.ugi_dialog_left_button);
			Button dialog_center_button = findViewById(R.id.ugi_dialog_center_button);
			Button dialog_right_button = findViewById(R.id.ugi_dialog_right_button);

			// INVISIBLE keeps the side buttons' space reserved in the bar, while the centre button
			// is removed unless something is placed there.
			dialog_left_button.setVisibility(View.INVISIBLE);
			dialog_center_button.setVisibility(View.GONE);
			dialog_right_button.setVisibility(View.INVISIBLE);

			// Placement cases: OK alone sits in the centre; OK with neutral goes right with
			// neutral in the centre; with cancel, OK goes right and cancel goes left, or to the
			// centre when it is the only button. An OK button that stays hidden still receives the
			// edit-text enabling below.
			if (cancelString == null) {
				if (neutralString != null)
					okButton = dialog_right_button;
				else
					okButton = dialog_center_button;
			}
			else {
				// Cancel sits on the left when an OK or neutral button is shown too (neutral takes
				// the center); alone it takes the center slot.
				final Button cancelButton = okString != null || neutralString != null ? dialog_left_button : dialog_center_button;
				okButton = dialog_right_button;
				cancelButton.setVisibility(View.VISIBLE);
				cancelButton.setText(cancelString);
				cancelButton.setTextColor(buttonColor);
				if (neutralString == null && okString == null) {
					// A lone cancel button is made bold, like an OK button.
					cancelButton.setTypeface(null, Typeface.BOLD);
				}
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// cancel(), not dismiss(), so the cancel listener above runs the cancel
						// completion.
						cancel();
					}
				});
			}
			if (neutralString != null) {
				dialog_center_button.setVisibility(View.VISIBLE);
				dialog_center_button.setText(neutralString);
				dialog_center_button.setTextColor(buttonColor);
				dialog_center_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// dismiss() does not fire the cancel listener, so only the neutral
						// completion runs here.
						dismiss();
						Runnable neutralCompletion = builder.getNeutralCompletion();
						if (neutralCompletion != null)
							neutralCompletion.run();
					}
				});
			}
			if (okString != null) {
				okButton.setVisibility(View.VISIBLE);
				okButton.setText(okString);
				okButton.setTextColor(buttonColor);
				okButton.setTypeface(null, Typeface.BOLD);
				okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// if edit text active, return it
						if (initialEditText != null) {
							String enteredText = ugi_dialog_edit_text.getText().toString();
							dismiss();
							builder.getTextInputCompletion().exec(enteredText);
							return;
						}

						// if choice list active, return last selected index
						if (choices != null) {
							// With -1 the completions receive index -1 and null text.
							final String selectedText = selectedIndex[0] != -1 ? choices.get(selectedIndex[0]) : null;
							// The dialog stays open until the confirmation completion runs the
							// given Runnable; only then is it dismissed and the choice completion
							// called, so a confirmer that never runs it leaves the dialog showing.
							// Without a confirmation completion the choice is taken at once.
							final Runnable confirmed = new Runnable() {
								@Override
								public void run() {
									dismiss();
									ChoicesCompletion choicesCompletion = builder.getChoiceCompletion();
									if (choicesCompletion != null)
										choicesCompletion.exec(selectedIndex[0], selectedText);
								}
							};
							if (builder.getChoicesConfirmationCompletion() != null)
								builder.getChoicesConfirmationCompletion().exec(selectedIndex[0], selectedText, confirmed);
							else
								confirmed.run();
							return;
						}

						// control the dialog
						dismiss();

						// inform caller
						Runnable okCompletion = builder.getOkCompletion();
						if (okCompletion != null)
							okCompletion.run();
					}
				});
			}
		}

		// The edit field is shown only for a non-null initial text; an empty string still shows
		// it.
		if (initialEditText == null) {
			ugi_dialog_edit_text.setVisibility(View.GONE);
		}
		else {
			ugi_dialog_edit_text.setText(initialEditText);
			ugi_dialog_edit_text.setInputType(builder.getInputType());
			ugi_dialog_edit_text.setSelection(initialEditText.length()); // place the cursor at the end of the text


			// The first call sets OK's enabled state before any typing, so validation applies to
			// the initial text too.
			doOnTextChanged(okButton, builder.getEnableForEditTextCompletion(), ugi_dialog_edit_text, buttonColor);
			final Button _okButton = okButton;
			ugi_dialog_edit_text.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					// Runs after every change, so OK turns on and off as the text becomes valid or
					// invalid.
					doOnTextChanged(_okButton, builder.getEnableForEditTextCompletion(), ugi_dialog_edit_text, buttonColor);
				}
			});
		}

		final LinearLayout ugi_dialog_menu_item_container = findViewById(R.id.ugi_dialog_menu_item_container);
		List<String> menuItems = builder.getMenuItems();
		if (menuItems == null) {
			ugi_dialog_menu_item_container.setVisibility(View.GONE);
		}
		else {
			// Buttons are added in list order, so a click's index matches the menuItems position.
			for (int i = 0; i < menuItems.size(); i++) {
				final Button b = new Button(getContext());
				b.setText(menuItems.get(i));
				b.setTextColor(buttonColor);
				b.setBackgroundColor(Color.TRANSPARENT);
				b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				b.setTypeface(null, Typeface.NORMAL);
				// Keeps item text as given instead of all caps on API levels that provide
				// setAllCaps.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					b.setAllCaps(false);
				// Captures the loop index per button so each listener reports its own position.
				final int _i = i;
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
						MenuCompletion menuCompletion = builder.getMenuCompletion();
						menuCompletion.exec(_i);
					}
				});
				ugi_dialog_menu_item_container.addView(b);
			}
		}

		final ListView ugi_dialog_choices = findViewById(R.id.ugi_dialog_choices);
		if (choices == null) {
			ugi_dialog_choices.setVisibility(View.GONE);
		}
		else {
			// A tap only records the position; nothing is reported until OK is pressed, so a
			// choice list shown without an OK string never calls the choice completions.
			ArrayAdapter<String> choiceAdapter = new ArrayAdapter<>(builder.getContext(), R.layout.ugi_dialog_single_list_item, choices);
			ugi_dialog_choices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					selectedIndex[0] = position;
				}
			});
			ugi_dialog_choices.setAdapter(choiceAdapter);
			// setSelection scrolls the initial row into view, and setItemChecked draws its checked
			// state.
			ugi_dialog_choices.setSelection(builder.getInitialChoice());
			ugi_dialog_choices.setItemChecked(builder.getInitialChoice(), true);
		}

		// Dim the area behind the dialog
		Window window = getWindow();
		WindowManager.LayoutParams windowAttributes = window.getAttributes();
		// 0.45 darkens the content behind the dialog by 45%.
		windowAttributes.dimAmount = 0.45f;
		window.setAttributes(windowAttributes);

		// Set relative background corner radius and border color
		GradientDrawable shape = new GradientDrawable();
		// At density 2.0 this gives a 16 px corner radius and an 8 px border.
		shape.setCornerRadius(dpToPx(8));
		shape.setColor(backgroundColor);
		shape.setStroke(dpToPx(4), borderColor);
		window.setBackgroundDrawable(shape);


		// Set the overshoot animations.
		window.getAttributes().windowAnimations = R.style.ugi_dialog_OvershootDialogAnimation;

		// Show keyboard if edit text supplied.
		setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// SHOW_IMPLICIT asks for the keyboard only when the dialog has an edit field, and
				// it is requested once the window is showing.
				if (initialEditText != null) {
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(ugi_dialog_edit_text, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});
	}

	/**
	 * Sets OK's enabled flag from the completion's verdict, or true without one, then colours the
	 * text from the result: light grey 0xFFCCCCCC when disabled, the theme-derived button colour
	 * otherwise. For example, a completion that rejects empty text greys OK until the first
	 * character is typed.
	 */
	private void doOnTextChanged(Button okButton, EnableForEditTextCompletion c, EditText et, @ColorInt int buttonColor) {
		if (c != null)
			okButton.setEnabled(c.exec(et.getText().toString()));
		else
			okButton.setEnabled(true);
		okButton.setTextColor(!okButton.isEnabled() ? 0xFFCCCCCC : buttonColor);
	}

	/**
	 * Only replaces the text; a title hidden because the builder's title was null stays hidden.
	 */
	public void setTitle(String title) {
		TextView dialog_title = findViewById(R.id.ugi_dialog_title);
		dialog_title.setText(title);
	}

	/**
	 * Same as setTitle: a message view hidden at construction stays hidden.
	 */
	public void setMessage(String message) {
		TextView dialog_message = findViewById(R.id.ugi_dialog_message);
		dialog_message.setText(message);
	}

	/**
	 * Uses the system display density and truncates, so at density 1.5, 8 dp gives 12 px and 3 dp
	 * gives 4 px (4.5 truncated).
	 */
	static int dpToPx(int dp) {
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}

}
