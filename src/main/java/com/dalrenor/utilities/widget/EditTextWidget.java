/*
 * An EditText that shows errors only as a right-hand icon and remembers its latest text. It can
 * attach text watchers that clear a linked TextInputLayout's error as the user types. One watcher
 * overload also forwards each edit to a TextListener, accepts only one such listener at a time,
 * and can be detached again. A separate keyboard listener is told when the back key reaches the
 * field before the input method.
 */
package com.dalrenor.utilities.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.dalrenor.utilities.Log;
import com.google.android.material.textfield.TextInputLayout;

public class EditTextWidget extends AppCompatEditText {
    private TextInputLayout parent;
    public EditTextWidget(Context context) {
        super(context);
        // TextView sends setError(null) to the two-argument form with a null icon, so the override
        // here clears the right-hand drawable.
        setError(null);
    }

    public EditTextWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setError(null);

    }

    public EditTextWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setError(null);
    }

    public EditTextWidget(Context context, Drawable icon) {
        super(context);
        // The icon is drawn only if its bounds were set beforehand, because setCompoundDrawables
        // uses the drawable's existing bounds.
        setError(null, icon);
    }

    @Override
    public void setError(CharSequence error, Drawable icon) {
        setCompoundDrawables(null, null, icon, null);
    }

    public boolean checkNotNullorEmpty(String value) {
        return (!(value == null || value.isEmpty()));
    }

    /**
     * Written by every attached watcher on each text change. It stays null until the first change
     * after a watcher is added.
     */
    String lastText;

    TextListener addTextListener;
    TextWatcher addTextWatcher;

    public String getValue() {
        return lastText;
    }

    /**
     * Each call adds another watcher, and this class never removes earlier ones.
     */
    public void setAddTextChangedListener() {
        addTextChangedList();
    }

    public void setAddTextChangedListener(TextInputLayout parent) {
        setTextInputLayout(parent);
        addTextChangedList();
    }

    private void addTextChangedList() {
        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                lastText = sequence.toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // parent is read when the edit happens, so a layout set later through
                // setTextInputLayout is also cleared. Nothing happens when the layout has no error
                // text.
                if (parent != null && parent.getError() != null && parent.getError().length() > 0) {
                    parent.setError(null);
                    parent.setErrorEnabled(false);

                }
            }
        });
    }

    public void setTextInputLayout(TextInputLayout layout) {
        parent = layout;
    }


    public void setAddTextChangedListener(TextListener addTextListener) {
        // A second listener is ignored until removeTextChangedListener resets this field.
        if (this.addTextListener == null) {
            this.addTextListener = addTextListener;
            addTextChangedList(addTextListener);
        }
    }

    /**
     * Detaches the watcher that calls the listener and resets the field, so a new listener can be
     * accepted.
     */
    public void removeTextChangedListener() {
        // Only the watcher added for a TextListener is removed. Watchers from the other overloads
        // stay attached.
        removeTextChangedListener(addTextWatcher);
        addTextListener = null;
    }

    private void addTextChangedList(final TextListener addTextListener) {
        this.addTextChangedListener(addTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                lastText = sequence.toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (parent != null && parent.getError() != null && parent.getError().length() > 0) {
                    parent.setError(null);
                    parent.setErrorEnabled(false);
                }

                // Called after every change, including setText calls, with the full current text.
                addTextListener.listener(editable.toString());

            }
        });
    }

    public interface TextListener {
        void listener(String text);
    }

    @Override
    public void setOnEditorActionListener(TextView.OnEditorActionListener l) {
        super.setOnEditorActionListener(l);
        Log.i("EDIT_TEXT", "EDITOR ACTION LISTENER");
    }

    public interface OnKeyboardListener {
        void onBackPressed();

        void onDonePressed();
    }

    OnKeyboardListener listener;

    public OnKeyboardListener getListener() {
        return listener;
    }

    public void setOnKeyboardListener(OnKeyboardListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Returns false whatever the superclass decides, so the event always goes on to the input
        // method. The listener is called for every back-key event, both press and release.
        super.onKeyPreIme(keyCode, event);
        System.out.println("onKeyPreIme " + event);
        if (listener != null) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                listener.onBackPressed();
                Log.i("CLICKED", "ONBACKPRESSED");
            }
        }
        return false;
    }
}
