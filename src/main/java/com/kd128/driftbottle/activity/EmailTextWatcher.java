package com.kd128.driftbottle.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Copies the address typed in one email field of the login pager into the other pages' fields.
 */
class EmailTextWatcher implements TextWatcher {
    final LoginPagerAdapter adapter;

    EmailTextWatcher(LoginPagerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The flag keeps the copies' own change events from copying back.
        if (adapter.copyingEmail) return;
        adapter.copyingEmail = true;
        String text = s.toString();
        LoginActivity a = adapter.activity;
        // The field that was typed in is one of these three.
        for (EditText field : new EditText[] { a.loginEmailInput, a.registerEmailInput, a.forgotEmailInput }) {
            // Fields not yet created are skipped. Equal text is left alone, so the typing field is
            // not reset.
            if (field != null && !text.equals(field.getText().toString())) field.setText(text);
        }
        adapter.copyingEmail = false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
