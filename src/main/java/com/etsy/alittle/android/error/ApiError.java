/*
 * Maps numeric error codes returned by the web API to enum constants, each paired with an Android
 * string resource id for its user-facing text. ApiException calls buildError with the code it
 * received, stores the resulting constant, and resolves getRes through the app context to build
 * its message. Lookup scans the constants in declaration order and falls back to NONE, so the enum
 * holds no mutable state and needs no setup before use.
 */
package com.etsy.alittle.android.error;

import com.etsy.alittlemarket.android.R;

public enum ApiError {
    /**
     * Code 0 and every unlisted code both resolve to this constant, so a caller cannot tell a zero
     * code from an unknown one by the returned value alone.
     */
    NONE(0, R.string.api_error_NONE),
    ACCOUNT_NOT_FOUND(1, R.string.api_error_ACCOUNT_NOT_FOUND),
    ADDRESS_NOT_FOR_THIS_USER(2, R.string.api_error_ADDRESS_NOT_FOR_THIS_USER),
    COLLECTION_NOT_FOUND(3, R.string.api_error_COLLECTION_NOT_FOUND),
    COMMENT_ADD_FAILED(4, R.string.api_error_COMMENT_ADD_FAILED),
    EMAIL_ALREADY_EXIST(5, R.string.api_error_EMAIL_ALREADY_EXIST),
    ERROR_EMPTY_MESSAGE(6, R.string.api_error_ERROR_EMPTY_MESSAGE),
    FAVORITE_ADD_FAILED(7, R.string.api_error_FAVORITE_ADD_FAILED),
    FAVORITE_DELETE_FAILED(8, R.string.api_error_FAVORITE_DELETE_FAILED),
    GUIDE_NOT_FOUND(9, R.string.api_error_GUIDE_NOT_FOUND),
    INVALID_GUIDE_ID(10, R.string.api_error_INVALID_GUIDE_ID),
    NO_COMMENT_FOUND(11, R.string.api_error_NO_COMMENT_FOUND),
    NO_PRODUCTS_ASIDE(12, R.string.api_error_NO_PRODUCTS_ASIDE),
    NO_PRODUCT_FOUND(13, R.string.api_error_NO_PRODUCT_FOUND),
    OLD_PASSWORD_ERROR(14, R.string.api_error_OLD_PASSWORD_ERROR),
    ORDER_NOT_ALLOWED(15, R.string.api_error_ORDER_NOT_ALLOWED),
    ORDER_NOT_FOUND(16, R.string.api_error_ORDER_NOT_FOUND),
    ORDER_PRODUCTS_NOT_FOUND(17, R.string.api_error_ORDER_PRODUCTS_NOT_FOUND),
    PRIVATE_INFORMATION(18, R.string.api_error_PRIVATE_INFORMATION),
    PRODUCT_ADD_FAILED(19, R.string.api_error_PRODUCT_ADD_FAILED),
    PRODUCT_DELETE_FAILED(20, R.string.api_error_PRODUCT_DELETE_FAILED),
    PRODUCT_DELETE_NOT_ALLOWED(21, R.string.api_error_PRODUCT_DELETE_NOT_ALLOWED),
    PRODUCT_NOT_FOUND(22, R.string.api_error_PRODUCT_NOT_FOUND),
    PRODUCT_UPDATE_FAILED(23, R.string.api_error_PRODUCT_UPDATE_FAILED),
    PRODUCT_UPDATE_NOT_ALLOWED(24, R.string.api_error_PRODUCT_UPDATE_NOT_ALLOWED),
    REFERRAL_NOT_FOUND(25, R.string.api_error_REFERRAL_NOT_FOUND),
    SELLER_NOT_ALLOWED(26, R.string.api_error_SELLER_NOT_ALLOWED),
    SELLER_NOT_FOUND(27, R.string.api_error_SELLER_NOT_FOUND),
    SELLER_UPDATE_FAILED(28, R.string.api_error_SELLER_UPDATE_FAILED),
    MISSING_PARAMETERS(29, R.string.api_error_MISSING_PARAMETERS),
    USER_NOT_CONNECTED(30, R.string.api_error_USER_NOT_CONNECTED),
    USERNAME_ALREADY_EXIST(31, R.string.api_error_USERNAME_ALREADY_EXIST),
    COMMENT_EMPTY_MESSAGE(32, R.string.api_error_COMMENT_EMPTY_MESSAGE),
    INVALID_HTTP_METHOD(33, R.string.api_error_INVALID_HTTP_METHOD),
    MISSING_PICTURES(34, R.string.api_error_MISSING_PICTURES),
    IMAGE_UPLOAD_FAILED(35, R.string.api_error_IMAGE_UPLOAD_FAILED),
    INTERNAL_API_ERROR(36, R.string.api_error_INTERNAL_API_ERROR),
    FAVORITE_NOT_ALLOWED(37, R.string.api_error_FAVORITE_NOT_ALLOWED),
    PRODUCT_ALREADY_IN_FAVORITES(38, R.string.api_error_PRODUCT_ALREADY_IN_FAVORITES),
    PRODUCT_NOT_IN_FAVORITES(39, R.string.api_error_PRODUCT_NOT_IN_FAVORITES),
    NO_FAVORITE_SELLERS(40, R.string.api_error_NO_FAVORITE_SELLERS),
    SELLER_ALREADY_IN_FAVORITES(41, R.string.api_error_SELLER_ALREADY_IN_FAVORITES),
    EMPTY_GUIDE(42, R.string.api_error_EMPTY_GUIDE),
    SELLER_NOT_IN_FAVORITES(43, R.string.api_error_SELLER_NOT_IN_FAVORITES),
    UPDATE_USER_FAILED(44, R.string.api_error_UPDATE_USER_FAILED),
    INVALID_PARAMETERS(45, R.string.api_error_INVALID_PARAMETERS),
    TOO_SHORT_PASSWORD(46, R.string.api_error_TOO_SHORT_PASSWORD),
    INCORRECT_PASSWORD(47, R.string.api_error_INCORRECT_PASSWORD),
    USER_NOT_FOUND(48, R.string.api_error_USER_NOT_FOUND),
    NOT_A_SELLER(49, R.string.api_error_NOT_A_SELLER),
    ADDRESS_SAVE_FAILED(50, R.string.api_error_ADDRESS_SAVE_FAILED),
    ADDRESS_NOT_FOUND(51, R.string.api_error_ADDRESS_NOT_FOUND),
    ADDRESS_DELETE_FAILED(52, R.string.api_error_ADDRESS_DELETE_FAILED),
    ADDRESS_CANNOT_BE_DELETED(53, R.string.api_error_ADDRESS_CANNOT_BE_DELETED),
    NO_SELLER_FOUND(54, R.string.api_error_NO_SELLER_FOUND),
    ORDER_UPDATE_FAILED(55, R.string.api_error_ORDER_UPDATE_FAILED),
    API_SECURITY_ERROR(56, R.string.api_error_API_SECURITY_ERROR),
    ACCOUNT_CREATION_FAILED(57, R.string.api_error_ACCOUNT_CREATION_FAILED),
    COMMAND_TOO_OLD_FOR_EVALUATION(58, R.string.api_error_COMMAND_TOO_OLD_FOR_EVALUATION),
    ACCESS_DENIED(59, R.string.api_error_ACCESS_DENIED),
    CANNOT_BUY_TO_HIMSELF(60, R.string.api_error_CANNOT_BUY_TO_HIMSELF),
    PRODUCT_DISABLED(61, R.string.api_error_PRODUCT_DISABLED),
    /**
     * No constant uses 62, so buildError(62) returns NONE.
     */
    ACCOUNT_LOCKED(63, R.string.api_error_ACCOUNT_LOCKED),
    COMMAND_VOUCHER_ERROR(64, R.string.api_error_COMMAND_VOUCHER_ERROR),
    PASSWORD_RESET_NOT_ALLOWED(65, R.string.api_error_PASSWORD_RESET_NOT_ALLOWED),
    METHOD_DISABLED(66, R.string.api_error_METHOD_DISABLED),
    USER_UPDATE_FAILED(67, R.string.api_error_USER_UPDATE_FAILED),
    CONVERSATION_NOT_FOUND(68, R.string.api_error_CONVERSATION_NOT_FOUND),
    ORDER_PAYPAL_PROBLEM(69, R.string.api_error_ORDER_PAYPAL_PROBLEM),
    ORDER_PAYLINE_PROBLEM(70, R.string.api_error_ORDER_PAYLINE_PROBLEM),
    ORDER_PAYMENT_ERROR(71, R.string.api_error_ORDER_PAYMENT_ERROR),
    PAYPAL_NOT_AVAILABLE_FOR_SHOP(72, R.string.api_error_PAYPAL_NOT_AVAILABLE_FOR_SHOP),
    EMAIL_PAYPAL_EMPTY(73, R.string.api_error_EMAIL_PAYPAL_EMPTY),
    CB_NOT_POSSIBLE_FOR_EXTRACOMMUNAUTARY(74, R.string.api_error_CB_NOT_POSSIBLE_FOR_EXTRACOMMUNAUTARY),
    SHIPPING_FEE_NOT_EXIST(75, R.string.api_error_SHIPPING_FEE_NOT_EXIST),
    CART_NOT_FOUND(76, R.string.api_error_CART_NOT_FOUND),
    COUNTRY_NOT_FOUND(77, R.string.api_error_COUNTRY_NOT_FOUND),
    ORDER_CONFIRMATION_ERROR(78, R.string.api_error_ORDER_CONFIRMATION_ERROR),
    SHIPPING_MOD_NOT_ALLOWED(79, R.string.api_error_SHIPPING_MOD_NOT_ALLOWED),
    PRODUCT_MISSING_SIZE(80, R.string.api_error_PRODUCT_MISSING_SIZE),
    PRODUCT_NOT_ALLOWED_SIZE(81, R.string.api_error_PRODUCT_NOT_ALLOWED_SIZE),
    METHOD_NOT_IMPLEMENTED(82, R.string.api_error_METHOD_NOT_IMPLEMENTED),
    INVALID_RIB(83, R.string.api_error_INVALID_RIB),
    /**
     * Codes 84 to 88 have no constant either; buildError(85), for example, falls through to NONE,
     * as does any code above 89.
     */
    PRODUCT_ALREADY_BOOKED(89, R.string.api_error_PRODUCT_ALREADY_BOOKED);

    /**
     * Android string resource id (an R.string value) that ApiException passes to Context.getString
     * to obtain the message text.
     */
    private final int res;
    /**
     * Numeric code as sent by the API; each constant's value is distinct, so a lookup by code
     * matches at most one constant.
     */
    private final int code;

    /**
     * Parameters come in (code, res) order, the reverse of the field declarations; the constant
     * list above relies on this order.
     */
    ApiError(int code, int res) {
        this.code = code;
        this.res = res;
    }

    /**
     * The value is a resource id, not the text itself; ApiException resolves it when building its
     * message.
     */
    public int getRes() {
        return res;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the constant whose code equals the argument, or NONE when none does; the parameter
     * is a primitive int, so an Integer passed from ApiException.newException is unboxed first and
     * a null would throw NullPointerException before the scan.
     */
    public static ApiError buildError(int code) {
        // values() returns a fresh array on each call, and the scan is linear over all constants;
        // for example, buildError(89) checks every constant before matching
        // PRODUCT_ALREADY_BOOKED, the last one declared.
        for (ApiError apiError : values()) {
            if (apiError.getCode() == code) {
                return apiError;
            }
        }
        // Fallback for codes with no constant, such as negative numbers or 62.
        return NONE;
    }
}
