package com.belrovan.cube.paletteApi;

import static com.belrovan.cube.paletteApi.PaletteApiError.Code.USER_NOT_AUTHED;
import static com.belrovan.cube.paletteApi.model.UserPermission.Permission.PANTONE;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.belrovan.cube.data.StateManager;
import com.belrovan.cube.paletteApi.PaletteApiRequest.Method;
import com.belrovan.cube.paletteApi.model.PalettePlan;
import com.belrovan.cube.paletteApi.model.PaletteSubscription;
import com.belrovan.cube.paletteApi.model.StripeCreditCardSummary;
import com.belrovan.cube.paletteApi.model.UserCredentials;
import com.belrovan.cube.paletteApi.model.UserPermission;
import com.belrovan.cube.paletteApi.model.UserPermissions;
import com.belrovan.cube.paletteApi.model.UserProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton wrapper around the Palette API endpoints. Apart from the context, it holds no fields:
 * credentials, profile and last used email live only in SharedPreferences as JSON, and every call
 * reads them back from there.
 */
@SuppressWarnings("unused")
public final class PaletteApi {

    // SharedPreferences keys
    private static final String PREFERENCES_NAME = "settingsPaletteApi";
    private static final String KEY_USER_CREDENTIALS = "userCredentials";
    private static final String KEY_USER_PROFILE = "userProfile";
    private static final String KEY_LAST_USED_EMAIL = "lastUsedEmail";

    @NonNull
    private final Context _context;

    @Nullable
    private static PaletteApi _instance;

    // region Constructors

    private PaletteApi(@NonNull Context context) {
        _context = context;
    }

    /**
     * Singleton instance getter
     *
     * @param context of caller
     * @return singleton instance of PaletteApi
     */
    @NonNull
    public static synchronized PaletteApi get(@NonNull final Context context) {
        // Only the first caller's application context is kept (not a screen it may outlive), and
        // contexts passed on later calls are ignored. The method is synchronized so concurrent
        // first calls still create a single instance.
        if (_instance == null) {
            _instance = new PaletteApi(context.getApplicationContext());
        }
        return _instance;
    }

    // endregion Constructors

    // region Callbacks

    public interface OnCompleteListener<T> {
        void onSuccess(T value);

        void onFailure(PaletteApiError error);
    }

    /**
     * Result of createSubscription. onSuccess means no further step is needed. onRequireAction
     * means the server returned a three_d_secure block whose client secret must be confirmed
     * before the subscription completes.
     */
    public interface OnCreateSubscriptionCompleteListener {
        void onSuccess(@NonNull PaletteSubscription subscription);

        void onRequireAction(@NonNull PaletteSubscription subscription,
                             @Nullable String stripePaymentMethodId,
                             @NonNull String stripeClientSecret);

        void onFailure(@NonNull PaletteApiError error);
    }

    // endregion Callbacks

    // region Auth

    /**
     * Signs up a new user to Palette API
     *
     * @param email          user email
     * @param password       user password requested by user
     * @param name           user name
     * @param onCompListener optional listener to receive success or failure result
     */
    public void signUp(@NonNull final String email, @NonNull final String password, @NonNull final String name,
                       @Nullable final OnCompleteListener<Void> onCompListener) {
        final JSONObject json = new JSONObject();
        try {
            json.put("email", email);
            json.put("password", password);
            json.put("name", name);
        } catch (JSONException e) {
            if (onCompListener != null)
                onCompListener.onFailure(new PaletteApiError(PaletteApiError.Code.JSON_REQUEST));
        }
        // sign_up is sent without a token and nothing is cached, so the user is not signed in
        // afterwards.
        PaletteApiRequest.makePost(_context, "sign_up", json, new PaletteApiRequest.OnCompleteListener() {
            @Override
            public void onSuccess(final @NonNull JSONObject result) {
                if (onCompListener != null)
                    onCompListener.onSuccess(null);
            }

            @Override
            public void onFailure(final @NonNull PaletteApiError error) {
                if (onCompListener != null)
                    onCompListener.onFailure(error);
            }
        });
    }

    /**
     * Signs in an existing user to Palette API
     *
     * @param email          user email
     * @param password       user password
     * @param onCompListener optional listener to receive success or failure result
     */
    public void signIn(@NonNull final String email, @NonNull final String password,
                       @Nullable final OnCompleteListener<Void> onCompListener) {
        final JSONObject json = new JSONObject();
        try {
            json.put("email", email);
            json.put("password", password);
        } catch (JSONException e) {
            if (onCompListener != null)
                onCompListener.onFailure(new PaletteApiError(PaletteApiError.Code.JSON_REQUEST));
        }
        // sign_in needs no stored credentials. A successful response must carry both access_token
        // and refresh_token, or getString throws.
        PaletteApiRequest.makePost(_context, "sign_in", json, new PaletteApiRequest.OnCompleteListener() {
            // Credentials must be cached before getProfile runs, because getProfile goes through
            // makeRefreshRequest, which fails with USER_NOT_AUTHED when none are stored. apply()
            // updates the in-memory preferences at once, so that read already sees them.
            @Override
            public void onSuccess(final @NonNull JSONObject result) throws JSONException {
                // Cache credentials
                cacheCredentials(new UserCredentials(result.getString("access_token"), result.getString("refresh_token")));

                // Check if cached profile is still valid
                getProfile(new OnCompleteListener<UserProfile>() {
                    @Override
                    public void onSuccess(@NonNull UserProfile value) {
                        // The email is remembered only after the profile loads, so a failed
                        // sign-in never replaces the last used email.
                        saveLastUsedEmail(email);
                        if (onCompListener != null)
                            onCompListener.onSuccess(null);
                    }

                    @Override
                    public void onFailure(@NonNull PaletteApiError error) {
                        //  Error refreshing profile, clear cached user data
                        clearCachedUserData();
                        // The credentials cached just above are removed too, so isSignedIn() is
                        // false after this failure.
                        if (onCompListener != null)
                            onCompListener.onFailure(error);
                    }
                });
            }

            @Override
            public void onFailure(final @NonNull PaletteApiError error) {
                if (onCompListener != null)
                    onCompListener.onFailure(error);
            }
        });
    }

    /**
     * Signs out of Palette API and clears cached user data.
     *
     * @param onCompListener optional listener to receive success or failure result
     */
    public void signOut(@Nullable final OnCompleteListener<Void> onCompListener) {
        // Cached data is cleared on both success and failure, so the device always ends up signed
        // out locally. With no cached credentials the request fails at once with USER_NOT_AUTHED
        // and still reaches the clear.
        makeRefreshRequest("user/sign_out", Method.Post, null, new PaletteApiRequest.OnCompleteListener() {
            @Override
            public void onSuccess(@NonNull JSONObject result) {
                clearCachedUserData();
                if (onCompListener != null)
                    onCompListener.onSuccess(null);
            }

            @Override
            public void onFailure(@NonNull PaletteApiError error) {
                clearCachedUserData();
                if (onCompListener != null)
                    onCompListener.onFailure(error);
            }
        });
    }

    /**
     * Requests that a new email verification code be generated and emailed to the user.
     *
     * @param email          user email to request verification code for
     * @param onCompListener optional listener to receive success or failure result
     */
    public void requestVerifyEmail(@NonNull final String email,
                                   @Nullable final OnCompleteListener<Void> onCompListener) {
        final JSONObject json = new JSONObject();
        try {
            json.put("email", email);
        } catch (JSONException e) {
            if (onCompListener != null)
                onCompListener.onFailure(new PaletteApiError(PaletteApiError.Code.JSON_REQUEST));
        }
        PaletteApiRequest.makePost(_context, "email/verify_request", json, new PaletteApiRequest.OnCompleteListener() {
            @Override
            public void onSuccess(@NonNull JSONObject result) {
                if (onCompListener != null)
                    onCompListener.onSuccess(null);
            }

            @Override
            public void onFailure(@NonNull PaletteApiError error) {
                if (onCompListener != null)
                    onCompListener.onFailure(error);
            }
        });
    }

    /**
     * Verify a user's email
     *
     * @param email          user email address from user
     * @param code           verification code from user
     * @param onCompListener optional listener to receive success or failure result
     */
    public void verifyEmail(@NonNull final String email, @NonNull final String code,
                            @Nullable final OnCompleteListener<Void> onCompListener) {
        final JSONObject json = new JSONObject();
        try {
            json.put("email", email);
            json.put("code", code);
        } catch (JSONException e) {
            if (onCompListener != null)
                onCompListener.onFailure(new PaletteApiError(PaletteApiError.Code.JSON_REQUEST));
        }
        PaletteApiRequest.makePost(_context, "email/verify", json, new PaletteApiRequest.OnCompleteListener() {
            @Override
            public void onSuccess(@NonNull JSONObject result) {
                if (onCompListener != null)
                    onCompListener.onSuccess(null);
            }

            @Override
            public void onFailure(@NonNull PaletteApiError error) {
                if (onCompListener != null)
                    onCompListener.onFailure(error);
            }
        });
    }

    /**
     * Requests that a new password reset code be generated and emailed to the user.
     *
     * @param email          user email to request password reset code for
     * @param onCompListener optional listener to receive success or failure result
     */
    public void requestResetPassword(@NonNull final String email,
                                     @Nullable final OnCompleteListener<Void> onCompListener) {
        final JSONObject json = new JSONObject();
        try {
            json.put("email", email);
        } catch (JSONException e) {
            if (onCompListener != null)
                onCompListener.onFailure(new PaletteApiError(PaletteApiError.Code.JSON_REQUEST));
        }
        PaletteApiRequest.makePost(_context, "password/reset_request", json, new PaletteApiRequest.OnCompleteListener() {
            @Override
            public void onSuccess(@NonNull JSONObject result) {
                if (onCompListener != null)
                    onCompListener.onSuccess(null);
            }

            @Override
            public void onFailure(@NonNull PaletteApiError error) {
                if (onCompListener != null)
                    onCompListener.onFailure(error);
            }
        });
    }

    /**
     * Resets the password for a user
     *
     * @param email          user email address of account to reset password for
     * @param code           password reset code from user
     * @param password       new password to set
     * @param onCompListener optional listener to receive success or failure result
     */
    public void resetPassword(@NonNull final String email, @NonNull final String password,
                              @NonNull final String code,
                              @Nullable final OnCompleteListener<Void> onCompListener) {
        // The argument order is email, password, code, while the Javadoc lists code before
        // password, so check call sites by parameter name.
        final JSONObject json = new JSONObject();
        try {
            json.put("email", email);
            json.put("password", password);
            json.put("code", code);
        } catch (JSONException e) {
            if (onCompListener != null)
                onCompListener.onFailure(new PaletteApiError(PaletteApiError.Code.JSON_REQUEST));
        }
        PaletteApiRequest.makePost(_context, "password/reset", json, new PaletteApiRequest.OnCompleteListener() {
            @Override
            public void onSuccess(@NonNull JSONObject result) {
                if (onCompListener != null)
                    onCompListener.onSuccess(null);
            }

            @Override
            public void onFailure(@NonNull PaletteApiError error) {
                if (onCompListener != null)
                    onCompListener.onFailure(error);
            }
        });
    }

    // endregion Auth

    // region User

    /**
     * Updates cached copy of user profile
     *
     * @param onCompListener optional listener to receive success or failure result
     */
    public void updateCachedData(@Nullable final OnCompleteListener<Void> onCompListener) {
        // The profile itself is dropped here. This call only refreshes the cache as a side effect
        // of getProfile.
        getProfile(new OnCompleteListener<UserProfile>() {
            @Override
            public void onSuccess(@NonNull UserProfile value) {
                if (onCompListener != null)
                    onCompListener.onSuccess(null);
            }

            @Override
            public void onFailure(@NonNull PaletteApiError error) {
                if (onCompListener != null)
                    onCompListener.onFailure(error);
            }
        });
    }

    /**
     * Retrieves a copy of user profile and caches it.
     *
     * @param onCompListener optional listener to receive success or failure result
     * @return cached user profile, null if no cached profile is present. Profile retrieved from
     * online may not have completed before this method returns, so it is recommended to use the
     * listener instead.
     */
    @Nullable
    public UserProfile getProfile(@Nullable final OnCompleteListener<UserProfile> onCompListener) {
        makeRefreshRequest("user", Method.Get, null, new PaletteApiRequest.OnCompleteListener() {
            @Override
            public void onSuccess(@NonNull JSONObject result) throws JSONException {
                final UserProfile profile = jsonProfileToProfile(result);
                cacheProfile(profile);
                if (onCompListener != null)
                    onCompListener.onSuccess(profile);
            }

            @Override
            public void onFailure(@NonNull PaletteApiError error) {
                if (onCompListener != null)
                    onCompListener.onFailure(error);
            }
        });
        // The cache is read right after the request is issued, so this can be the profile cached
        // before this call. A successful response replaces it in the cache when it arrives.
        return getCachedProfile();
    }

    /**
     * Gets full user permissions
     *
     * @param onCompListener optional listener to receive success or failure result
     */
    public void getPermissions(@Nullable final OnCompleteListener<UserPermissions> onCompListener) {
        // Permissions are read fresh from the server and the cached profile is left alone, so
        // hasPantonePermission() is unaffected by this call.
        makeRefreshRequest("user/permissions", Method.Get, null, new PaletteApiRequest.OnCompleteListener() {
            @Override
            public void onSuccess(@NonNull JSONObject result) throws JSONException {
                // Build result
                List<UserPermission> userPermissions = new ArrayList<>();
                JSONArray jsonArray = result.getJSONArray("items");

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    userPermissions.add(new UserPermission(
                            jsonObject.getString("permission"),
                            jsonObject.getLong("token_expiry")));
                }
                if (onCompListener != null)
                    onCompListener.onSuccess(new UserPermissions(userPermissions));
            }

            @Override
            public void onFailure(@NonNull PaletteApiError error) {
                if (onCompListener != null)
                    onCompListener.onFailure(error);
            }
        });
    }

    /**
     * Retrieves a list of payment plans available to specified product based on user location.
     *
     * @param productCode    which this query is for
     * @param countryCode    country code
     * @param onCompListener optional listener to receive success or failure result
     */
    public void getUserPlans(@NonNull final String productCode, @NonNull final String countryCode,
                             @Nullable final OnCompleteListener<List<PalettePlan>> onCompListener) {
        // Form json
        final JSONObject json = new JSONObject();
        try {
            json.put("country_code", countryCode);
        } catch (JSONException e) {
            if (onCompListener != null)
                onCompListener.onFailure(new PaletteApiError(PaletteApiError.Code.JSON_REQUEST));
        }
        makeRefreshRequest("user/plans/" + productCode, Method.Get, json, new PaletteApiRequest.OnCompleteListener() {
            @Override
            public void onSuccess(@NonNull JSONObject result) throws JSONException {
                // Build result
                List<PalettePlan> plans = new ArrayList<>();
                JSONArray jsonArray = result.getJSONArray("items");

                // Parsing here is strict: a plan missing amount, currency, interval or
                // trial_available throws JSONException. getPlans instead uses jsonPlanToPlan,
                // which defaults those fields.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // Build permissions set
                    Set<String> permissions = jsonPermissionsArrayToSet(jsonObject.getJSONArray("permissions"));

                    // Add plan
                    plans.add(new PalettePlan(jsonObject.getString("product_code"),
                            jsonObject.getString("plan_code"),
                            permissions,
                            jsonObject.getInt("amount"),
                            jsonObject.getString("currency"),
                            PalettePlan.Interval.fromString(jsonObject.getString("interval")),
                            jsonObject.getBoolean("trial_available")));
                }
                if (onCompListener != null)
                    onCompListener.onSuccess(plans);
            }

            @Override
            public void onFailure(@NonNull PaletteApiError error) {
                if (onCompListener != null)
                    onCompListener.onFailure(error);
            }
        });
    }

    /**
     * Updates a user profile
     *
     * @param json           fields are optional
     * @param onCompListener optional listener to receive success or failure result
     */
    public void updateProfile(@NonNull final JSONObject json,
                              @Nullable final OnCompleteListener<UserProfile> onCompListener) {
        // makeRefreshRequest adds access_token to the caller's json object, so reusing that object
        // later sends the token along.
        makeRefreshRequest("user", Method.Put, json, new PaletteApiRequest.OnCompleteListener() {
            @Override
            public void onSuccess(@NonNull JSONObject result) throws JSONException {
                UserProfile profile = jsonProfileToProfile(result);
                cacheProfile(profile);
                // The listener receives null rather than the updated profile; read it with
                // getCachedProfile().
                if (onCompListener != null)
                    onCompListener.onSuccess(null);
            }

            @Override
            public void onFailure(@NonNull PaletteApiError error) {
                if (onCompListener != null)
                    onCompListener.onFailure(error);
            }
        });
    }

    /**
     * Change password for user
     *
     * @param oldPassword    old password of user
     * @param newPassword    new password to change to
     * @param onCompListener optional listener to receive success or failure result
     */
    public void changePassword(@NonNull final String oldPassword, @NonNull final String newPassword,
                               @Nullable final OnCompleteListener<Void> onCompListener) {
        final JSONObject json = new JSONObject();
        try {
            json.put("old_password", oldPassword);
            json.put("new_password", newPassword);
        } catch (JSONException e) {
            if (onCompListener != null)
                onCompListener.onFailure(new PaletteApiError(PaletteApiError.Code.JSON_REQUEST));
        }
        makeRefreshRequest("user/password/change", Method.Post, json, new PaletteApiRequest.OnCompleteListener() {
            @Override
            public void onSuccess(@NonNull JSONObject result) {
                if (onCompListener != null)
                    onCompListener.onSuccess(null);
            }

            @Override
            public void onFailure(@NonNull PaletteApiError error) {
                if (onCompListener != null)
                    onCompListener.onFailure(error);
            }
        });
    }

    // endregion User

    // region Payment_Method

    /**
     * Gets the payment method saved for user
     *
     * @param onCompListener optional listener to receive success or failure result
     */
    public void getPaymentMethod(@Nullable final OnCompleteListener<StripeCreditCardSummary> onCompListener) {
        makeRefreshRequest("user/payment_method", Method.Get, null, new PaletteApiRequest.OnCompleteListener() {
            @Override
            public void onSuccess(@Nullable JSONObject result) throws JSONException {
                // A null response is still reported as success, with a null summary meaning no
                // card details were returned.
                if (onCompListener != null) {
                    if (result == null) {
                        onCompListener.onSuccess(null);
                        return;
                    }
                    onCompListener.onSuccess(new StripeCreditCardSummary(
                            result.getString("brand"),
                            result.getString("last4"),
                            result.getInt("exp_month"),
                            result.getInt("exp_year"),
                            result.getString("cardholder_name")));
                }
            }

            @Override
            public void onFailure(@NonNull PaletteApiError error) {
                if (onCompListener != null)
                    onCompListener.onFailure(error);
            }
        });
    }

    /**
     * Stores payment method for user
     *
     * @param token          stripe token generated from stripe card info
     * @param onCompListener optional listener to receive success or failure result
     */
    public void createPaymentMethod(@NonNull final String token,
                                    @Nullable final OnCompleteListener<StripeCreditCardSummary> onCompListener) {
        final JSONObject json = new JSONObject();
        try {
            json.put("token", token);
        } catch (JSONException e) {
            if (onCompListener != null)
                onCompListener.onFailure(new PaletteApiError(PaletteApiError.Code.JSON_REQUEST));
        }
        makeRefreshRequest("user/payment_method", Method.Post, json, new PaletteApiRequest.OnCompleteListener() {
            @Override
            public void onSuccess(@NonNull JSONObject result) throws JSONException {
                if (onCompListener != null)
                    onCompListener.onSuccess(new StripeCreditCardSummary(
                            result.getString("brand"),
                            result.getString("last4"),
                            result.getInt("exp_month"),
                            result.getInt("exp_year"),
                            result.getString("cardholder_name")));
            }

            @Override
            public void onFailure(@NonNull PaletteApiError error) {
                if (onCompListener != null)
                    onCompListener.onFailure(error);
            }
        });
    }

    /**
     * Removes stored payment method for user
     *
     * @param onCompListener optional listener to receive success or failure result
     */
    public void deletePaymentMethod(@Nullable final OnCompleteListener<StripeCreditCardSummary> onCompListener) {
        // The response is parsed as the card that was removed. A body without the card fields ends
        // in JSONException.
        makeRefreshRequest("user/payment_method", Method.Delete, null, new PaletteApiRequest.OnCompleteListener() {
            @Override
            public void onSuccess(@NonNull JSONObject result) throws JSONException {
                if (onCompListener != null)
                    onCompListener.onSuccess(new StripeCreditCardSummary(
                            result.getString("brand"),
                            result.getString("last4"),
                            result.getInt("exp_month"),
                            result.getInt("exp_year"),
                            result.getString("cardholder_name")));
            }

            @Override
            public void onFailure(@NonNull PaletteApiError error) {
                if (onCompListener != null)
                    onCompListener.onFailure(error);
            }
        });
    }

    // endregion Payment_Method

    // region Subscription

    /**
     * Gets all subscriptions for user
     *
     * @param onCompListener optional listener to receive success or failure result
     */
    public void getSubscriptions(@Nullable final OnCompleteListener<List<PaletteSubscription>> onCompListener) {
        makeRefreshRequest("user/subscriptions", Method.Get, null, new PaletteApiRequest.OnCompleteListener() {
            @Override
            public void onSuccess(@NonNull JSONObject result) throws JSONException {
                // Build result
                List<PaletteSubscription> subs = new ArrayList<>();
                JSONArray jsonArray = result.getJSONArray("items");

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    subs.add(jsonSubscriptionToSubscription(jsonObject));
                }
                if (onCompListener != null)
                    onCompListener.onSuccess(subs);
            }

            @Override
            public void onFailure(@NonNull PaletteApiError error) {
                if (onCompListener != null)
                    onCompListener.onFailure(error);
            }
        });
    }

    /**
     * Creates a subscription for user
     * If tokenParam is specified, it is sent along with the request.
     *
     * @param planCode       subscription plan code
     * @param tokenParam     optional payment token param
     * @param onCompListener optional listener to receive success or failure result
     */
    public void createSubscription(@NonNull final String planCode, @Nullable final String tokenParam,
                                   @Nullable final OnCreateSubscriptionCompleteListener onCompListener) {
        final JSONObject json = new JSONObject();
        try {
            json.put("plan_code", planCode);
            // Every subscription created here is tagged with app source "cube". The token field is
            // sent only when one is given.
            json.put("app_source", "cube");
            if (tokenParam != null) {
                json.put("token", tokenParam);
            }
        } catch (JSONException e) {
            if (onCompListener != null)
                onCompListener.onFailure(new PaletteApiError(PaletteApiError.Code.JSON_REQUEST));
        }
        makeRefreshRequest("user/subscriptions", Method.Post, json, new PaletteApiRequest.OnCompleteListener() {
            @Override
            public void onSuccess(@NonNull JSONObject result) throws JSONException {
                PaletteSubscription sub = jsonSubscriptionToSubscription(result);

                // Check if needs additional confirmation action
                if (sub.status.equals(PaletteSubscription.Status.INCOMPLETE) && result.has("three_d_secure")) {
                    // Only an INCOMPLETE subscription with a three_d_secure block goes to
                    // onRequireAction. An INCOMPLETE one without that block is passed to onSuccess
                    // as it is.
                    JSONObject threeDs = result.getJSONObject("three_d_secure");
                    if (onCompListener != null)
                        onCompListener.onRequireAction(sub,
                                threeDs.getString("payment_method_id"),
                                threeDs.getString("client_secret"));
                } else if (onCompListener != null) {
                    onCompListener.onSuccess(sub);
                }
            }

            @Override
            public void onFailure(@NonNull PaletteApiError error) {
                if (onCompListener != null)
                    onCompListener.onFailure(error);
            }
        });
    }

    /**
     * Changes a subscription, can be used for upgrade/downgrade
     *
     * @param subId          id of subscription to change
     * @param planCode       new subscription plan code
     * @param onCompListener optional listener to receive success or failure result
     */
    public void changeSubscription(@NonNull final String subId, @NonNull final String planCode,
                                   @Nullable final OnCompleteListener<PaletteSubscription> onCompListener) {
        final JSONObject json = new JSONObject();
        try {
            json.put("plan_code", planCode);
        } catch (JSONException e) {
            if (onCompListener != null)
                onCompListener.onFailure(new PaletteApiError(PaletteApiError.Code.JSON_REQUEST));
        }
        makeRefreshRequest("user/subscriptions/" + subId, Method.Put, json, new PaletteApiRequest.OnCompleteListener() {
            @Override
            public void onSuccess(@NonNull JSONObject result) throws JSONException {
                if (onCompListener != null)
                    onCompListener.onSuccess(jsonSubscriptionToSubscription(result));
            }

            @Override
            public void onFailure(@NonNull PaletteApiError error) {
                if (onCompListener != null)
                    onCompListener.onFailure(error);
            }
        });
    }

    /**
     * Cancels a subscription, not immediately.
     *
     * @param subId          id of subscription to cancel
     * @param onCompListener optional listener to receive success or failure result
     */
    public void cancelSubscription(@NonNull final String subId,
                                   @Nullable final OnCompleteListener<PaletteSubscription> onCompListener) {
        final JSONObject json = new JSONObject();
        try {
            // false keeps the subscription until the current period ends. uncancelSubscription can
            // undo the cancel within that window.
            json.put("immediate", false);
        } catch (JSONException e) {
            if (onCompListener != null)
                onCompListener.onFailure(new PaletteApiError(PaletteApiError.Code.JSON_REQUEST));
        }
        makeRefreshRequest("user/subscriptions/" + subId, Method.Delete, json, new PaletteApiRequest.OnCompleteListener() {
            @Override
            public void onSuccess(@NonNull JSONObject result) throws JSONException {
                if (onCompListener != null)
                    onCompListener.onSuccess(jsonSubscriptionToSubscription(result));
            }

            @Override
            public void onFailure(@NonNull PaletteApiError error) {
                if (onCompListener != null)
                    onCompListener.onFailure(error);
            }
        });
    }

    /**
     * Undos a subscription cancel flagged to cancel at the end of the current period.
     *
     * @param subId          id of subscription
     * @param onCompListener optional listener to receive success or failure result
     */
    public void uncancelSubscription(@NonNull final String subId,
                                     @Nullable final OnCompleteListener<PaletteSubscription> onCompListener) {
        // This undoes only a pending end-of-period cancel, such as the one set by
        // cancelSubscription.
        makeRefreshRequest("user/subscriptions/" + subId + "/uncancel", Method.Post, null, new PaletteApiRequest.OnCompleteListener() {
            @Override
            public void onSuccess(@NonNull JSONObject result) throws JSONException {
                if (onCompListener != null)
                    onCompListener.onSuccess(jsonSubscriptionToSubscription(result));
            }

            @Override
            public void onFailure(@NonNull PaletteApiError error) {
                if (onCompListener != null)
                    onCompListener.onFailure(error);
            }
        });
    }

    // endregion Subscription

    // region Helper

    /**
     * Makes a palette API request and attempts to refresh credentials if access token has
     * expired.
     *
     * @param endpoint       API endpoint
     * @param httpMethod     HTTP method
     * @param requestJson    request object(access token will be added to the JSON). Set to null if no request object is needed.
     * @param onCompListener listener to receive success or failure result
     */
    private void makeRefreshRequest(final @NonNull String endpoint, final @NonNull Method httpMethod,
                                    final @Nullable JSONObject requestJson,
                                    final @Nullable PaletteApiRequest.OnCompleteListener onCompListener) {

        // Both values are read once, before the request. The refresh path below uses these
        // snapshots, not whatever is cached when the failure arrives.
        final UserCredentials credentials = getCachedCredentials();
        final UserProfile profile = getCachedProfile();

        // User must have cached creds
        if (credentials == null) {
            // Without stored credentials the call fails at once and no network request is made.
            Log.i("Cube-" + getClass().getSimpleName(), "No cached credentials found");
            if (onCompListener != null)
                onCompListener.onFailure(new PaletteApiError(USER_NOT_AUTHED));
            return;
        }

        // Add access token to the request object
        final JSONObject json = requestJson != null ? requestJson : new JSONObject();
        try {
            json.put("access_token", credentials.accessToken);
        } catch (JSONException e) {
            if (onCompListener != null)
                onCompListener.onFailure(new PaletteApiError(PaletteApiError.Code.JSON_REQUEST));
            return;
        }

        // Make request
        PaletteApiRequest.make(_context, endpoint, httpMethod, json, new PaletteApiRequest.OnCompleteListener() {
            @Override
            public void onSuccess(@NonNull final JSONObject result) throws JSONException {
                if (onCompListener != null)
                    onCompListener.onSuccess(result);
            }

            @Override
            public void onFailure(@NonNull final PaletteApiError error) {

                // If failure is due to access token being expired, then refresh it
                if (error.code.equals(USER_NOT_AUTHED)) {
                    // A refresh needs the cached profile's email. With no profile, the error is
                    // reported but the stored credentials are kept.
                    if (profile != null) {
                        Log.i("Cube-" + getClass().getSimpleName(), "Access token expired, refreshing...");
                        JSONObject refreshJson = new JSONObject();
                        try {
                            refreshJson.put("email", profile.email);
                            refreshJson.put("refresh_token", credentials.refreshToken);
                        } catch (JSONException e) {
                            if (onCompListener != null)
                                onCompListener.onFailure(new PaletteApiError(PaletteApiError.Code.JSON_REQUEST));
                        }

                        // Refresh credentials
                        PaletteApiRequest.makePost(_context, "sign_in_refresh", refreshJson, new PaletteApiRequest.OnCompleteListener() {
                            @Override
                            public void onSuccess(@NonNull JSONObject result) throws JSONException {
                                // Only the access token is replaced. The existing refresh token is
                                // kept and reused for later refreshes.
                                final UserCredentials refreshedCredentials = new UserCredentials(
                                        result.getString("access_token"),
                                        credentials.refreshToken);
                                cacheCredentials(refreshedCredentials);

                                // Add token to json
                                try {
                                    // put overwrites the expired token already in json, so the
                                    // retry carries only the new one.
                                    json.put("access_token", refreshedCredentials.accessToken);
                                } catch (JSONException e) {
                                    if (onCompListener != null)
                                        onCompListener.onFailure(new PaletteApiError(PaletteApiError.Code.JSON_REQUEST));
                                    return;
                                }

                                // Make request again with refreshed token
                                PaletteApiRequest.make(_context, endpoint, httpMethod, json, new PaletteApiRequest.OnCompleteListener() {
                                    @Override
                                    public void onSuccess(@NonNull JSONObject result) throws JSONException {
                                        if (onCompListener != null)
                                            onCompListener.onSuccess(result);
                                    }

                                    @Override
                                    public void onFailure(@NonNull PaletteApiError error) {
                                        if (onCompListener != null)
                                            onCompListener.onFailure(error);
                                    }
                                });
                            }

                            @Override
                            public void onFailure(@NonNull final PaletteApiError error) {
                                Log.i("Cube-" + getClass().getSimpleName(), "Error refreshing access token");
                                // A failed refresh clears both credentials and profile, so the
                                // user counts as signed out afterwards.
                                clearCachedUserData();
                                if (onCompListener != null)
                                    onCompListener.onFailure(error);
                            }
                        });
                    } else if (onCompListener != null)
                        onCompListener.onFailure(new PaletteApiError(USER_NOT_AUTHED));
                }
                // Otherwise relay the error
                else if (onCompListener != null)
                    onCompListener.onFailure(error);
            }
        });
    }

    /**
     * Gets the plans available for a product without requiring a signed in user.
     *
     * @param productCode    which this query is for
     * @param countryCode    country code
     * @param onCompListener optional listener to receive success or failure result
     */
    public void getPlans(@NonNull final String productCode, @NonNull final String countryCode,
                         @Nullable final OnCompleteListener<List<PalettePlan>> onCompListener) {
        final JSONObject json = new JSONObject();
        try {
            json.put("country_code", countryCode);
        } catch (JSONException e) {
            if (onCompListener != null)
                onCompListener.onFailure(new PaletteApiError(PaletteApiError.Code.JSON_REQUEST));
        }
        // makeGet is called directly with no access token or cached credentials, so this works
        // while signed out.
        PaletteApiRequest.makeGet(_context, "plans/" + productCode, json, new PaletteApiRequest.OnCompleteListener() {
            @Override
            public void onSuccess(@NonNull JSONObject result) throws JSONException {
                List<PalettePlan> plans = new ArrayList<>();
                JSONArray jsonArray = result.getJSONArray("items");

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject planJson = jsonArray.getJSONObject(i);
                    plans.add(jsonPlanToPlan(planJson));
                }
                if (onCompListener != null)
                    onCompListener.onSuccess(plans);
            }

            @Override
            public void onFailure(@NonNull PaletteApiError error) {
                if (onCompListener != null)
                    onCompListener.onFailure(error);
            }
        });
    }

    // endregion Helper

    // region Helpers Cache

    /**
     * Is user signed in?
     *
     * @return false if user does not have cached credentials
     */
    public boolean isSignedIn() {
        // This only checks that credentials are stored. An expired access token still counts as
        // signed in until a refresh fails.
        return getCachedCredentials() != null;
    }

    /**
     * Does user have Pantone permission?
     *
     * @return false if user does not have Pantone set in cached profile
     */
    public boolean hasPantonePermission() {
        // Only the cached profile is read, with no request. The result is false when no profile is
        // cached, for example after sign-out or a failed refresh.
        UserProfile profile = getCachedProfile();
        return profile != null && profile.userPermissions.hasPermission(PANTONE);
    }

    /**
     * Last used user email will be saved and can be recalled later
     *
     * @return email
     */
    @Nullable
    public String lastUsedEmail() {
        return getSharedPrefs().getString(KEY_LAST_USED_EMAIL, null);
    }

    // endregion Helpers Cache

    // region SharedPrefs

    @Nullable
    private UserCredentials getCachedCredentials() {
        try {
            // Gson returns null for a null string, so a missing key gives null. Any parse error
            // also gives null, which reads as signed out.
            final String credentialJson = getSharedPrefs().getString(KEY_USER_CREDENTIALS, null);
            return new Gson().fromJson(credentialJson, UserCredentials.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gets the cached user profile
     *
     * @return cached user profile, or null if no profile has been cached
     */
    @Nullable
    public UserProfile getCachedProfile() {
        try {
            // Same handling as the credentials: missing or unreadable JSON gives null.
            final String profileJson = getSharedPrefs().getString(KEY_USER_PROFILE, null);
            return new Gson().fromJson(profileJson, UserProfile.class);
        } catch (Exception e) {
            return null;
        }
    }

    private void saveLastUsedEmail(@NonNull String email) {
        SharedPreferences.Editor editor = getSharedPrefs().edit();
        editor.putString(KEY_LAST_USED_EMAIL, email);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so reads right after see the new value.
        editor.apply();
    }

    private void cacheCredentials(@NonNull final UserCredentials credentials) {
        Log.i("Cube-" + getClass().getSimpleName(), "Caching credentials");
        SharedPreferences.Editor editor = getSharedPrefs().edit();
        // Credentials are written with credentials.json() and read back with Gson into
        // UserCredentials, so the two formats must stay compatible.
        editor.putString(KEY_USER_CREDENTIALS, credentials.json());
        editor.apply();
    }

    private void cacheProfile(@NonNull final UserProfile profile) {
        Log.i("Cube-" + getClass().getSimpleName(), "Caching profile");
        SharedPreferences.Editor editor = getSharedPrefs().edit();
        // The stored profile is replaced as a whole and read back with Gson into UserProfile, so
        // profile.json() must match that class.
        editor.putString(KEY_USER_PROFILE, profile.json());
        editor.apply();

        // Mark paint database as modified
        StateManager.updatePaintDbLastModified(_context);
    }

    /**
     * Credentials and profile are removed together. The last used email is kept for the next
     * sign-in.
     */
    private void clearCachedUserData() {
        Log.i("Cube-" + getClass().getSimpleName(), "Clearing cached user data");
        SharedPreferences.Editor editor = getSharedPrefs().edit();
        editor.remove(KEY_USER_CREDENTIALS);
        editor.remove(KEY_USER_PROFILE);
        editor.apply();

        // Mark paint database as modified
        StateManager.updatePaintDbLastModified(_context);
    }

    @NonNull
    private SharedPreferences getSharedPrefs() {
        // MODE_PRIVATE limits the file to this app.
        return _context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    // endregion SharedPrefs

    // region Json

    @NonNull
    private UserProfile jsonProfileToProfile(@NonNull final JSONObject json) throws JSONException {
        // Get user permissions
        final List<UserPermission> userPermList = new ArrayList<>();
        // permissions is required: a profile without it throws rather than getting empty
        // permissions.
        final JSONArray userPermJsonArray = json.getJSONArray("permissions");
        for (int i = 0; i < userPermJsonArray.length(); i++) {
            final JSONObject permJson = userPermJsonArray.getJSONObject(i);
            userPermList.add(new UserPermission(
                    permJson.getString("permission"),
                    permJson.getLong("token_expiry")));
        }
        final UserPermissions userPermissions = new UserPermissions(userPermList);

        // Build profile
        return new UserProfile(json.getString("username"),
                json.getString("email"),
                json.getString("name"),
                json.getString("user_type"),
                userPermissions);
    }

    /**
     * Timestamps arrive as Unix seconds and DateTime takes milliseconds, hence the ×1000, e.g.
     * 1500000000 becomes 1500000000000. trial_end may be JSON null and then maps to null. A
     * missing payment_source becomes an empty string through optString.
     */
    @NonNull
    private PaletteSubscription jsonSubscriptionToSubscription(@NonNull final JSONObject json)
            throws JSONException {
        // Build subscription, timestamps are in seconds
        return new PaletteSubscription(json.getString("id"),
                new DateTime(json.getLong("start_date") * 1000),
                new DateTime(json.getLong("current_period_start") * 1000),
                new DateTime(json.getLong("current_period_end") * 1000),
                json.isNull("trial_end") ? null : new DateTime(json.getLong("trial_end") * 1000),
                json.getBoolean("cancel_at_period_end"),
                PaletteSubscription.Status.fromString(json.getString("status")),
                jsonPlanToPlan(json.getJSONObject("plan")),
                json.optString("payment_source"));
    }

    /**
     * This is lenient where getUserPlans is strict. A missing amount gives 0, missing currency and
     * interval give empty strings, and a missing trial_available gives false. Product code, plan
     * code and permissions remain required.
     */
    @NonNull
    private PalettePlan jsonPlanToPlan(@NonNull final JSONObject json) throws JSONException {
        // Build plan
        Set<String> permissions = jsonPermissionsArrayToSet(json.getJSONArray("permissions"));
        return new PalettePlan(
                json.getString("product_code"),
                json.getString("plan_code"),
                permissions,
                json.optInt("amount"),
                json.optString("currency"),
                PalettePlan.Interval.fromString(json.optString("interval")),
                json.has("trial_available") && json.getBoolean("trial_available"));
    }

    /**
     * A HashSet drops duplicate permission names and the array order. An empty array gives an
     * empty set.
     */
    private Set<String> jsonPermissionsArrayToSet(@NonNull final JSONArray jsonArray) throws JSONException {
        Set<String> permissions = new HashSet<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            permissions.add(jsonArray.getString(i));
        }
        return permissions;
    }

    // endregion Json
}
