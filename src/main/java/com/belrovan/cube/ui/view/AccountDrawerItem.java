/*
 * Fills the account header of a drawer. With a profile it shows a greeting with the first word of
 * the name plus the email; with null it shows only a sign-in label. The constructor calls
 * setUser(null), so the item starts in the signed-out state.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrovan.cube.R;
import com.belrovan.cube.paletteApi.model.UserProfile;

public class AccountDrawerItem extends FrameLayout {

    private final ImageView _img;
    private final TextView _lblGreeting;
    private final TextView _lblEmail;
    private final TextView _lblSignIn;

    public AccountDrawerItem(Context context, AttributeSet attr) {
        super(context, attr);

        LayoutInflater.from(context).inflate(R.layout.item_account_drawer, this, true);

        _img = findViewById(R.id.img);
        _lblGreeting = findViewById(R.id.lblGreeting);
        _lblEmail = findViewById(R.id.lblEmail);
        _lblSignIn = findViewById(R.id.lblSignIn);

        // Starts signed out until a caller passes a profile.
        setUser(null);
    }

    public void setUser(UserProfile userProfile) {

        if (userProfile != null) {
            // The name is split on single spaces, and the first piece is used. "Ana Lee" greets
            // "Ana", and a name with no space is used whole.
            String[] names = userProfile.name.split(" ");
            _lblGreeting.setText(getContext().getString(R.string.account_greeting, names[0]));
            _lblEmail.setText(userProfile.email);
        }

        // When the profile is null, the greeting and email are removed from layout with GONE;
        // their old text stays but is not shown.
        _lblGreeting.setVisibility(userProfile != null ? VISIBLE : GONE);
        _lblEmail.setVisibility(userProfile != null ? VISIBLE : GONE);
        _lblSignIn.setVisibility(userProfile != null ? GONE : VISIBLE);
    }
}
