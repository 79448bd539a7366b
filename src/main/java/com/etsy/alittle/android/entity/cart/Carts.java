/*
 * Holds a checkout cart response read from JSON: the carts, errors, delivery countries, addresses,
 * vouchers, payment methods, amounts and a redirection target, with Lombok generating the
 * accessors. getPaymentMethodPositionById maps a payment method id to its index in paymentMethods.
 * Each nested PaymentMethod sums the amounts of its scheduled payments and builds a capitalized
 * display name. Each ScheduledPayment turns its numeric state into a localized label through the
 * application context.
 */
package com.etsy.alittle.android.entity.cart;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.entity.address.Address;
import com.etsy.alittle.android.entity.common.PaymentMethods;
import com.etsy.alittle.android.util.CustomHashMap;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class Carts extends AbstractEntity<Integer> {

    private String success;
    private List<Cart> carts;
    private boolean disableSubmitButton;

    private List<Error> errors;

    private CustomHashMap availableDeliveryCountries;
    private Address shippingAddress;
    private Address billingAddress;
    private String selectedDeliveryCountryCode;

    private List<GiftVoucher> giftVouchers;
    private List<PaymentMethod> paymentMethods;
    private float amountStillToPay;

    /**
     * The JSON key totalRaw fills this field, which is kept apart from amountStillToPay.
     */
    @JsonProperty("totalRaw")
    private float total;

    private boolean redirection;
    private String url;
    private int orderContainerId;

    // Falls back to the first position when no method matches.
    public int getPaymentMethodPositionById(String currMethod) {
        // The scan runs in list order, so the first match wins if ids repeat; paymentMethods must
        // not be null. For ids [card, paypal], "paypal" gives 1, while "cheque" gives 0, the same
        // as "card".
        for (int i = 0; i < paymentMethods.size(); i++) {
            if (StringUtil.equals(paymentMethods.get(i).getMethod(), currMethod)) {
                return i;
            }
        }
        return 0;
    }


    @Data
    public static class PaymentMethod extends AbstractEntity<String> {
        /**
         * The JSON id lands here, and it is the value getPaymentMethodPositionById compares
         * against.
         */
        @JsonProperty("id")
        private String method;
        private String displayMethod;
        private int feesBase;
        private int feesType;
        private float threshold;
        private ArrayList<ScheduledPayment> scheduledPayments;
        private boolean wrongExpirationDate;

        public float getTotalScheduledPayments() {
            float totalScheduledPayments = 0f;
            // A null or empty list gives 0f; amounts 10.5 and 20 give 30.5.
            if (scheduledPayments != null && !scheduledPayments.isEmpty()) {
                for (ScheduledPayment scheduledPayment : scheduledPayments) {
                    totalScheduledPayments += scheduledPayment.getAmount();
                }
            }

            return totalScheduledPayments;
        }

        public String getDisplayMethod() {
            // Delegates to the static form so that callers holding only an id string get the same
            // formatting.
            return getDisplayMethod(method);
        }

        public static String getDisplayMethod(String currMethod) {
            return StringUtil.capitalize(PaymentMethods.prettyPaymentMethod(currMethod));
        }

        @Data
        public static class ScheduledPayment {
            /**
             * A JSON object with date, timezone_type and timezone keys, not a plain timestamp.
             */
            private Date date;
            private float amount;
            private int state;

            @Data
            public static class Date {
                private java.util.Date date;
                @JsonProperty("timezone_type")
                private int timezoneType;
                private String timezone;
            }

            public String getDisplayStatus() {
                int id;

                // States 0 to 6 each have their own string resource; any other value, such as 7 or
                // -1, falls to the unknown label.
                switch (state) {
                    case 0:
                        id = R.string.financing_process_states_new;
                        break;
                    case 1:
                        id = R.string.financing_process_states_coming;
                        break;
                    case 2:
                        id = R.string.financing_process_states_done;
                        break;
                    case 3:
                        id = R.string.financing_process_states_error;
                        break;
                    case 4:
                        id = R.string.financing_process_states_cancelled;
                        break;
                    case 5:
                        id = R.string.financing_process_states_manual_todo;
                        break;
                    case 6:
                        id = R.string.financing_process_states_regularized;
                        break;
                    default:
                        id = R.string.financing_process_states_unknown;
                        break;
                }

                // AppInstance must already hold a context, and the label comes back in that
                // context's language.
                return AppInstance.getContext().getString(id);
            }
        }
    }
}
