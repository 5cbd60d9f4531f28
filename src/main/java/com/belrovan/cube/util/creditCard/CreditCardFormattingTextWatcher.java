package com.belrovan.cube.util.creditCard;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Groups a card number in fours as it is typed, tells an optional listener the card type and
 * mirrors the text into an optional label.
 */
public class CreditCardFormattingTextWatcher implements TextWatcher
{
    private EditText etCard;
    private TextView tvCard;
    private ImageView ivType;
    private boolean isDelete;
    private boolean isEditAtEnd;
    CreditCardTypeChangeListener creditCardTypeChangeListener;

    public CreditCardFormattingTextWatcher(EditText etCard, TextView tvCard) {
        this.etCard = etCard;
        this.tvCard = tvCard;
    }
    public CreditCardFormattingTextWatcher(EditText etCard,TextView tvCard,CreditCardTypeChangeListener creditCardTypeChangeListener) {
        this.etCard = etCard;
        this.tvCard = tvCard;
        this.creditCardTypeChangeListener=creditCardTypeChangeListener;
    }
    public CreditCardFormattingTextWatcher(EditText etCard, TextView tvCard, ImageView ivType,CreditCardTypeChangeListener creditCardTypeChangeListener) {
        this.etCard = etCard;
        this.tvCard = tvCard;
        this.ivType = ivType;
        this.creditCardTypeChangeListener=creditCardTypeChangeListener;
    }
    public CreditCardFormattingTextWatcher(EditText etCard) {
        this.etCard = etCard;
    }public CreditCardFormattingTextWatcher(EditText etCard,CreditCardTypeChangeListener creditCardTypeChangeListener) {
        this.etCard = etCard;
        this.creditCardTypeChangeListener=creditCardTypeChangeListener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any replaced characters mean a deletion; afterTextChanged uses this to add or drop a
        // space.
        if(before == 0) {
            isDelete = false;
        }
        else {
            isDelete = true;
        }
        // Only an edit at the end moves the last separator; one in the middle is left as typed.
        isEditAtEnd = start + count == s.length();
    }
    @Override
    public void afterTextChanged(Editable s) {
        String cardNumber = s.toString();
        // Count the total of characters.
        int length = cardNumber.length();
        // Using StringBuilder to create the card number format that I expect
        StringBuilder builder = new StringBuilder();
        // current string is still the same.
        builder.append(cardNumber);

        // Lengths 5, 10 and 15 are where a separator belongs: typing "12345" gives "1234 5", and
        // deleting back to "1234 " drops the space as well, leaving "1234".
        if (length > 0) {
            // If the current number of the length by 5 does not contain remainder
            // a space is placed there, giving groups of 4 characters.
            if (length % 5 == 0 && isEditAtEnd) {
                // On deletion drop the last character, otherwise insert a space
                if(isDelete){
                    builder.deleteCharAt(length -1);

                }else{
                    builder.insert(length - 1, " ");

                }

                // The nested call from setText sees a length that is not a multiple of 5, so it
                // makes no further change; the cursor goes back to the end.
                etCard.setText(builder);
                etCard.setSelection(etCard.getText().length());
            }
        }
        // getCardType reads up to a 4-character prefix, so the type is reported only from 4
        // characters on.
        if(length>=4){
            if(creditCardTypeChangeListener!=null) {
                creditCardTypeChangeListener.setCardType(CreditCardUtils.getCardType(cardNumber.trim()));
            }
        }
        if(tvCard!=null){
            if(length==0){
                // Empty input shows a placeholder of four masked groups of four.
                tvCard.setText("\u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022");
            }else{
                tvCard.setText(builder);
            }
        }
        // The type image is cleared only when the field is emptied.
        if(ivType!=null&&length==0) {
            ivType.setImageResource(android.R.color.transparent);
        }
    }
    public interface CreditCardTypeChangeListener{
        public void setCardType(CreditCardUtils.CreditCardType cardType);
    }
}
