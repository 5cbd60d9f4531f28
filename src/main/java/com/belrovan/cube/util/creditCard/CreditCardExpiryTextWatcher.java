package com.belrovan.cube.util.creditCard;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.belrovan.cube.R;

/**
 * Puts the slash into an MM/YY expiry date as it is typed, and mirrors the text into an optional
 * label.
 */
public class CreditCardExpiryTextWatcher implements TextWatcher
{
    private EditText etCard;
    private TextView tvCard;
    private boolean isDelete;

    public CreditCardExpiryTextWatcher(EditText etCard, TextView tvCard) {
        this.etCard = etCard;
        this.tvCard = tvCard;
    }

    public CreditCardExpiryTextWatcher(EditText etCard) {
        this.etCard = etCard;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any replaced characters mean a deletion; afterTextChanged uses this to decide whether to
        // add or drop the slash.
        if(before == 0) {
            isDelete = false;
        }
        else {
            isDelete = true;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        String expiry = s.toString();
        // Count the total of characters.
        int length = expiry.length();
        // Using StringBuilder to create the expiry format that I expect
        StringBuilder builder = new StringBuilder();
        // current string is still the same.
        builder.append(expiry);

        // Acts only at 3 characters: typing "123" becomes "12/3", while deleting "12/3" down to
        // "12/" drops the slash too, leaving "12".
        if (length > 0&&length == 3) {
            // On deletion drop the last character, otherwise insert the / separator
            if(isDelete) {
                builder.deleteCharAt(length -1);

            }else{
                builder.insert(length - 1, "/");

            }

            // setText calls this watcher again, but the new text never has 3 characters, so it
            // stops there; the cursor then goes back to the end.
            etCard.setText(builder);
            etCard.setSelection(etCard.getText().length());
        }
        if(tvCard!=null){
            if(length==0){
                tvCard.setText(R.string.card_expiration_hint);
            }else{
                tvCard.setText(builder);
            }
        }
    }
}
