/*
 * Shows a saved card as its last four digits, a short expiry and a brand logo, each in a child of
 * an inflated layout. The constructor inflates the layout and looks up the three children. It then
 * applies an optional color and text size from XML attributes to both labels. setCard fills the
 * children from a StripeCreditCardSummary.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrovan.cube.R;
import com.belrovan.cube.paletteApi.model.StripeCreditCardSummary;
import com.belrovan.cube.util.creditCard.CreditCardUtils;

public class CardDisplayItem extends FrameLayout {
    private ImageView _cardLogo;
    private TextView _lblCardNumber;
    private TextView _lblCardExpiry;

    public CardDisplayItem(@NonNull Context context) {
        // Delegates with null attributes so the view can be created from code.
        this(context, null);
    }

    public CardDisplayItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.card_display_item, this, true);
        _cardLogo = findViewById(R.id.iv_cardLogo);
        _lblCardNumber = findViewById(R.id.tv_cardNumber);
        _lblCardExpiry = findViewById(R.id.tv_cardExpiry);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CardDisplayItem);
        if (typedArray.hasValue(R.styleable.CardDisplayItem_displayColor)) {
            setTextColor(typedArray.getColor(R.styleable.CardDisplayItem_displayColor, 0));
        }
        if (typedArray.hasValue(R.styleable.CardDisplayItem_displayTextSize)) {
            // getDimensionPixelSize already converts to pixels, which is why setTextSize passes
            // COMPLEX_UNIT_PX rather than the default sp unit.
            setTextSize(typedArray.getDimensionPixelSize(R.styleable.CardDisplayItem_displayTextSize, 0));
        }
        // The TypedArray is released once read and must not be used after recycle.
        typedArray.recycle();

    }

    public void setCard(StripeCreditCardSummary creditCard) {
        String last4 = creditCard.last4;
        _lblCardNumber.setText(last4);

        // The month is used as is and the year is reduced modulo 2000: month 3 and year 2027 give
        // "3/27".
        String expiry = creditCard.expiryMonth + "/" + (creditCard.expiryYear%2000);
        _lblCardExpiry.setText(expiry);

        // The brand string is first mapped to a card type, and the type then to a drawable
        // resource.
        _cardLogo.setImageResource(CreditCardUtils.getCardDrawable(CreditCardUtils.getCardTypeFromBrand(creditCard.brand)));
    }

    private void setTextSize(int textSize) {
        _lblCardNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        _lblCardExpiry.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    private void setTextColor(int textColor) {
        _lblCardNumber.setTextColor(textColor);
        _lblCardExpiry.setTextColor(textColor);
    }
}
