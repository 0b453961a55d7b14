/*
 * Keeps the delete-account confirmation in sync while the user types: every text change calls
 * confirmDeleteAccountRefresh with the confirm button and both input fields, and the before and
 * after hooks do nothing.
 */
package com.lanraro.app

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText

class ConfirmDeleteAccountWatcher internal constructor(
    private val confirm: Button,
    private val typed: EditText,
    private val password: EditText,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        confirmDeleteAccountRefresh(confirm, typed, password)
    }

    override fun afterTextChanged(s: Editable?) = Unit
}
