/*
 * Holds a list of payment method codes plus optional bank details, address and PayPal email, and
 * maps them to and from a custom JSON shape. In that JSON, each method code sits under a numeric
 * key beside the named keys "rib", "address" and "paypalEmail". Deserializer rebuilds the object
 * from that shape, and Serializer writes it back. stringMethods turns the codes into one readable
 * sentence, labelling each code through prettyPaymentMethod and Type. Both text methods read
 * Android string resources through AppInstance's context, so that context must be available when
 * they run.
 */
package com.etsy.alittle.android.entity.common;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.entity.address.Address;
import com.etsy.alittlemarket.android.R;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.Getter;

import org.apache.commons.lang3.text.WordUtils;

@JsonDeserialize(using = PaymentMethods.Deserializer.class)
@JsonSerialize(using = PaymentMethods.Serializer.class)
@Data
public class PaymentMethods {

    /**
     * Raw codes in received order. Serializer and stringMethods dereference it without a null
     * check, so it must be set before either runs; Deserializer always sets it.
     */
    private List<String> methods;
    private Rib rib;
    private Address address;
    private String paypalEmail;

    public enum Type {

        NONE(""),
        CB("CB"),
        CB_3X("CBx3"),
        PAYPAL("PAYPAL"),
        PAYPAL_MONO("PAYPAL_MONO"),
        WIRE_TRANSFERT("VIREMENT"),
        CHECK("CHEQUE"),
        GIFT_CHECK("CHEQUEKDO"),
        WALLET("WALLET");

        @Getter
        private String name;

        /**
         * Matching is case-insensitive against the wire name, not the constant name, so "cbx3"
         * gives CB_3X while "CB_3X" gives NONE. Null or unmatched input gives NONE.
         */
        public static Type getType(String name) {
            if(name != null) {
                for (Type type : Type.values()) {
                    if (name.equalsIgnoreCase(type.name)) {
                        return type;
                    }
                }
            }
            return NONE;
        }

        Type(String name) {
            this.name = name;
        }
    }

    @Data
    public static class Rib {
        private int id;
        private int userId;
        private String holderName;
        private String bankName;
        private String branchName;
        /**
         * Guichet
         */
        private String branchCode;
        /**
         * Code banque
         */
        private String sortCode;
        /**
         * N° de compte
         */
        private String accountNumber;
        /**
         * Clé RIB
         */
        private String key;
        /**
         * International Bank Account Number
         */
        private String iban;
        /**
         * Bank Identification Code
         */
        private String bic;
    }

    public static class Serializer extends JsonSerializer<PaymentMethods> {

        @Override
        public void serialize(PaymentMethods value,
                              JsonGenerator gen,
                              SerializerProvider serializers)
                throws IOException {

            // Codes are written under keys "0", "1", … in list order, so ["CB","PAYPAL"] becomes
            // {"0":"CB","1":"PAYPAL"}. A HashMap does not fix the order of keys in the output, and
            // null optional fields are left out.
            HashMap<String, Object> res = new HashMap<>();
            int index = 0;
            for (String method : value.getMethods()) {
                res.put(String.valueOf(index++), method);
            }

            if (value.getRib() != null) {
                res.put("rib", value.getRib());
            }

            if (value.getPaypalEmail() != null) {
                res.put("paypalEmail", value.getPaypalEmail());
            }

            if (value.getAddress() != null) {
                res.put("address", value.getAddress());
            }

            gen.writeObject(res);
        }
    }

    public static class Deserializer extends JsonDeserializer<PaymentMethods> {

        private static final String TAG = Deserializer.class.getSimpleName();

        @Override
        public PaymentMethods deserialize(JsonParser jp,
                                          DeserializationContext context)
                throws IOException {

            JsonNode node = jp.getCodec().readTree(jp);

            PaymentMethods paymentMethods = new PaymentMethods();

            // A LinkedHashSet keeps the first-seen order of codes and drops repeats, so
            // "0":"CB","1":"CB" yields a single CB.
            Set<String> methods = new LinkedHashSet<>();
            for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> entry = it.next();
                // matches() must cover the whole key, so only the single-digit keys "0" through
                // "9" are read as method codes.
                if (entry.getKey().matches("\\d")) {
                    // Jackson's textValue() returns null for a non-text node, so such an entry
                    // adds null to the set.
                    methods.add(entry.getValue().textValue());
                } else if (!entry.getValue().toString().equals("[]")) {
                    if (entry.getKey().equals("rib")) {
                        paymentMethods.setRib(jp.getCodec().treeToValue(entry.getValue(), Rib.class));
                    } else if (entry.getKey().equals("address")) {
                        paymentMethods.setAddress(jp.getCodec().treeToValue(entry.getValue(), Address.class));
                    } else if (entry.getKey().equals("paypalEmail")) {
                        paymentMethods.setPaypalEmail(entry.getValue().textValue());
                    }
                }
            }

            // When no digit keys are present, this stores an empty list rather than leaving the
            // field null.
            paymentMethods.setMethods(new LinkedList<>(methods));

            return paymentMethods;
        }
    }

    /**
     * Get payment methods as string.
     *
     * @return String corresponding to the list of payment methods.
     */
    public String stringMethods() {
        // The result stays null, not an empty string, when the list is empty.
        String sPaymentMethods = null;
        final int paymentMethodsSize = methods.size();
        if (paymentMethodsSize > 0) {

            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < paymentMethodsSize; i++) {
                final String method = methods.get(i);
                // Only the first label is capitalized, with WordUtils capitalizing each word of
                // it; later labels keep the case their resources give them.
                sb.append(i == 0 ? WordUtils.capitalize(PaymentMethods.prettyPaymentMethod(method)) : PaymentMethods.prettyPaymentMethod(method));
                // The separator after the second-to-last item is " et " and after earlier items is
                // ", ". With three codes, i=0 adds ", ", i=1 adds " et " and i=2 adds nothing,
                // giving "A, b et c". With one code, no separator is added.
                if (i == paymentMethodsSize - 2) {
                    sb.append(" et ");
                } else if (i != paymentMethodsSize - 1) {
                    sb.append(", ");
                }
            }
            // Adds a space and then the plural resource when there is more than one method, or the
            // singular resource otherwise.
            sb.append(String.format(" %s", paymentMethodsSize > 1 ? AppInstance.getContext().getString(R.string.payment_method_allowed_plural) : AppInstance.getContext().getString(R.string.payment_method_allowed_singular)));

            sPaymentMethods = sb.toString();
        }
        return sPaymentMethods;
    }

    /**
     * Transform a unique payment method to a convenient string.
     *
     * @param method Payment method to transform.
     * @return the string corresponding to the method.
     */
    public static String prettyPaymentMethod(String method) {
        final String pretty;
        final PaymentMethods.Type typeMethod = PaymentMethods.Type.getType(method);
        switch (typeMethod) {
            case CB:
                pretty = AppInstance.getContext().getString(R.string.payment_credit_card);
                break;
            case CB_3X:
                pretty = AppInstance.getContext().getString(R.string.payment_credit_card_3x);
                break;
            case PAYPAL:
            // Both PayPal variants share one label.
            case PAYPAL_MONO:
                pretty = AppInstance.getContext().getString(R.string.payment_paypal);
                break;
            case WIRE_TRANSFERT:
                pretty = AppInstance.getContext().getString(R.string.payment_transfer);
                break;
            case CHECK:
                pretty = AppInstance.getContext().getString(R.string.payment_check);
                break;
            case GIFT_CHECK:
                pretty = AppInstance.getContext().getString(R.string.payment_check_gift);
                break;
            case WALLET:
                pretty = AppInstance.getContext().getString(R.string.payment_wallet);
                break;
            // This branch is reached for NONE, which means a null or unrecognized code. The raw
            // code is shown with only its first character lowercased, so "Especes" becomes
            // "especes".
            default:
                pretty = WordUtils.uncapitalize(method);
                break;
        }
        return pretty;
    }
}
