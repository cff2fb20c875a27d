/*
 * Combo box built from an autocomplete text field and an image button that overlaps its right end
 * in a horizontal layout. The button toggles the suggestion list; before showing it, the current
 * non-empty text is saved. When the list closes or the field loses focus, setLastText locks the
 * field and restores that saved text if the field was left empty. setAdapter must be called before
 * resetData, and the last clicked list position is kept for callers in mCurIndex.
 */
package com.evrebex.cvtyahooweather.config;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.evrebex.cvtyahooweather.R;

public class EditComboBox extends LinearLayout {

	private AutoCompleteTextView _text;
	private ImageButton _button;
	private static String TAG = "EditComboBox";
	private ArrayAdapter<String> arrayAdapter = null;
	private InputMethodManager imm = null;
	private final int DEFAULT_DENSITY = DisplayMetrics.DENSITY_DEFAULT;
	private String lastTextStr = "";
	private boolean isCursorVisible = true;
	private int mDropDownHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
	private int mCurIndex;
	
	public EditComboBox(Context context) {
		super(context);
		createChildControls(context);
	}
	
	public EditComboBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        createChildControls(context);
    }
	
	// Converts a dip value to pixels for the current screen density
	private int dip(int dip) {
		// For example, at density 2.0 this gives 320, so dip(60) returns 60*320/160 = 120 pixels;
		// at density 1.0 the value is returned unchanged.
		int density = (int) (DEFAULT_DENSITY * getResources().getDisplayMetrics().density);
		return (density == DEFAULT_DENSITY ? dip : (dip * density / DEFAULT_DENSITY));
	}
	
	private void createChildControls(Context context) {
		setOrientation(LinearLayout.HORIZONTAL);
        setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        
        LinearLayout.LayoutParams layoutParams;
        
        _text = new AutoCompleteTextView(context);
        _text.setSingleLine();
        _text.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        _text.setRawInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        
        // A threshold of 1 makes suggestions appear after the first typed character.
        _text.setThreshold(1);
        layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        addView(_text, layoutParams);
        // On leaving the field, restore the saved text if the field is empty and lock it again. A
        // custom drop-down height applied for the button-opened list is set back to wrap content
        // so typed suggestions size normally.
        _text.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					setLastText();
					
					if (mDropDownHeight != ViewGroup.LayoutParams.WRAP_CONTENT) {
						_text.setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
					}
				}
			}
		});
        
        imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        
        _text.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean state = false; 
				
				// The centre key, pressed while no list is showing and the cursor is enabled,
				// opens the soft keyboard for typing and consumes the event.
				if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER)&& 
						!_text.isPopupShowing() && isCursorVisible) {
					imm.showSoftInput(_text, 0);
					
					Log.i(TAG, "dismissDropDown");
					_text.dismissDropDown();
					state = true;
				}
				return state;
			}
		});
        
        _text.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Remember the chosen position and move focus to the button, which takes focus
				// away from the text field.
				mCurIndex = position;
				_button.requestFocus();
			}
        	
		});
        
        _button = new ImageButton(context);
        _button.setImageResource(android.R.drawable.arrow_down_float);
        _button.setBackgroundDrawable(getContext().getApplicationContext().getResources().getDrawable(R.drawable.selector));
        _button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When opening the list, keep the current text so it can be restored if the field
				// ends up empty, and apply the custom height only when one was set. When closing,
				// restore the text and lock the field.
				if (!_text.isPopupShowing()) {
					if (!_text.getText().toString().equals("")) {
						lastTextStr = _text.getText().toString();
					}
					
					if (mDropDownHeight != ViewGroup.LayoutParams.WRAP_CONTENT) {
						_text.setDropDownHeight(mDropDownHeight);
					}
					Log.i(TAG, "showDropDown");
					_text.showDropDown();
				} else {
					setLastText();
					Log.i(TAG, "dismissDropDown");
					_text.dismissDropDown();
				}
			}
		});
        
        _button.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Down with the list open, or left while the cursor is enabled or the list is
				// open, unlocks the text field, moves into it and consumes the key. Otherwise up,
				// right or left with the list open closes the list, and the key is returned
				// unconsumed so normal focus navigation still happens.
				boolean state = true;
				if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN 
						&& _text.isPopupShowing()) 
					|| (keyCode == KeyEvent.KEYCODE_DPAD_LEFT 
					&& (isCursorVisible||_text.isPopupShowing()))
					) {
					setEditable(true);
					_text.requestFocus();
				} else {
					if ((keyCode == KeyEvent.KEYCODE_DPAD_UP
							|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
							|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT) 
							&& (_text.isPopupShowing())) {
						setLastText();
						Log.i(TAG, "dismissDropDown");
						_text.dismissDropDown();
					}
					state = false;
				}
				return state;
			}
		});
        
        // The button overlaps the right end of the text field
        layoutParams = new LinearLayout.LayoutParams(dip(60), dip(46));
        // A left margin of -55 dip pulls the 60 dip button back over the field, which takes the
        // remaining width through its weight of 1.
        layoutParams.gravity = Gravity.LEFT;
        layoutParams.setMargins(dip(-55), 0, 0, 0);
        addView(_button, layoutParams);
	}
	
	public void setAdapter(ArrayAdapter<String> adapter) {
		this.arrayAdapter = adapter;  
        _text.setAdapter(arrayAdapter);  
	}
	
	// Get/set the text of the edit field
	public String getText () { 
		return _text.getText().toString(); 
	} 
	
	public void setText (String text) { 
		_text.setText(text);
	}

	/**
	 * Focusable and clickable are toggled together, so a locked field can't be entered by touch or
	 * by key navigation; setLastText locks it and the button's key handler unlocks it.
	 */
	public void setEditable(boolean editable) {
		_text.setFocusable(editable);
		_text.setClickable(editable);
	}
	
	public void setCursorVisible(boolean visible) {
		isCursorVisible = visible;
		_text.setCursorVisible(visible);
	}
	
	@Override
	public void setFocusable(boolean focusable) {
		_text.setFocusable(focusable);
        _button.setFocusable(focusable);
	}
	
	public void setDropDownHeight(int height) {
		mDropDownHeight = height;
	}

	/**
	 * Replaces the adapter contents with data and puts the first entry in the field; setAdapter
	 * must have been called first, since the adapter field starts as null.
	 */
	public void resetData(String[] data) {
		Log.i(TAG, "resetData: data size = "+data.length);
		arrayAdapter.clear();
		for (int i = 0; i < data.length; i++) {
			 arrayAdapter.add(data[i]);  
		}
		Log.i(TAG, "resetData: array adapter data size = "+arrayAdapter.getCount());
		_text.setText(data[0]);
	}

	public void setOnItemSelectedListener(
			OnItemSelectedListener listener) {
		_text.setOnItemSelectedListener(listener);
	}
	
	/**
	 * Runs whenever the list closes or the field loses focus: it locks the field and, if the field
	 * is empty, puts back the text saved when the list was last opened, which starts as an empty
	 * string.
	 */
	public void setLastText() {
		setEditable(false);
		if (getText().equals("")) {
			setText(lastTextStr);
		}
	}
	
	public AutoCompleteTextView getAutoCompleteTextView() {
		return _text;
	}
	
	public ImageButton getButton() {
		return _button;
	}
	
	/**
	 * Returns the position of the last clicked suggestion, or whatever setCurIndex stored; the
	 * field starts at 0.
	 */
	public int getCurIndex() {
		return mCurIndex;
	}
	
	public void setCurIndex(int curIndex) {
		this.mCurIndex = curIndex;
	}
}
