/*
 * Holds an order as Jackson deserializes it from JSON, with Lombok's @Data generating the
 * accessors. @JsonProperty maps JSON keys that differ from field names, such as dateOk,
 * Expedition, numPackageTrack, Evaluations and conversation_id. Nested types model the order's
 * actions, totals, line entries, shipping method, payment method and evaluations.
 * getInfoMessageByType turns an action string into a Type and builds a localized message from app
 * string resources, reading the order date and scheduled payments. getTotalScheduledPayments adds
 * up the scheduled payment amounts.
 */
package com.etsy.alittle.android.entity.order;

import android.text.Html;
import android.text.format.DateFormat;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.entity.address.Address;
import com.etsy.alittle.android.entity.cart.Carts;
import com.etsy.alittle.android.entity.common.TimezoneDate;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.entity.user.User;
import com.etsy.alittle.android.util.CustomHashMap;
import com.etsy.alittle.android.util.DateUtil;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Calendar;
import java.util.List;

import lombok.Data;

@Data
public class Order extends AbstractEntity<Integer> {
	/**
	 * The CONFIRM message counts its deadline from this date, so it must be non-null when that
	 * action is requested.
	 */
	@JsonProperty("dateOk")
	private TimezoneDate date;
	private TimezoneDate datePaymentSent;
	private TimezoneDate datePaymentReceived;
	private TimezoneDate dateOrderSent;
	private TimezoneDate dateOrderReceived;
	private TimezoneDate dateOrderFinished;
	private TimezoneDate dateOrderReceivedEstimated;
	private TimezoneDate estimatedShippingDate;
	private String statusLabel;
	private String statusName;
	private String promoCode;
	private boolean inProgress;
	private User seller;
	private User buyer;
	private Meta meta;
	private List<Entry> entries;
	private Address billingAddress;
	private Address shippingAddress;
	@JsonProperty("Expedition")
	private Expedition expedition;
	@JsonProperty("numPackageTrack")
	private String trackingNumber;
	private PaymentMethod paymentMethod;
	private List<Carts.PaymentMethod.ScheduledPayment> scheduledPayments;
	private List<Action> actions;
	@JsonProperty("Evaluations")
	private Evaluations evaluations;
	@JsonProperty("conversation_id")
	private Integer conversationId;
	
	/**
	 * Each constant carries the action code that the payload uses, and lookup ignores case.
	 */
	public enum Type {
		NONE(""),
		CONFIRM_PAYMENT_RECEPTION("confirm_payment_reception"),
		CONFIRM_SHIPPING("confirm_shipping"),
		CONFIRM_EXPEDITION("confirm_expedition"),
		CONFIRM("confirm"),
		CB_3X("CBx3");	
	
		public String getName() {
			return this.name;
		}

		/**
		 * Scans every constant in declaration order and returns the first whose code equals the
		 * input ignoring case, so "cbx3" gives CB_3X; null or unmatched input gives NONE.
		 */
		public static Type getType(String name) {
			if (name != null) {
				for (Type type : Type.values()) {
					if (name.equalsIgnoreCase(type.getName())) {
						return type;
					}
				}
			}

			return NONE;
		}

		private String name;

		private Type(String name) {
			this.name = name;
		}
	}
	
	@Data
	public static class Action {
		private String type;
		private String label;
		private List<Field> requiredFields;
		private List<Field> optionalFields;
		private int importanceLevel;
		
		@Data
		public static class Field {
			private String type;
			private String label;
			private String name;
		}
	}
	
	@Data
	public static class Meta {
		@JsonProperty("totalFDP")
		private float totalShipping;
		private float total;
		private int productCount;
	}
	
	@Data
	public static class Entry extends AbstractEntity<Integer> {
		private float amount;
		private int quantity;
		private int price;
		private Product product;
		private CustomHashMap size;
		private String productCategoryId;
	}
	
	@Data
	public static class Expedition {
		private String id;
		private String label;
	}
	
	@Data
	public static class PaymentMethod {
		private String id;
	}
	
	@Data
	public static class Evaluations {
		private Evaluation given;
		private Evaluation received;
	}
	
	@Data
	public static class Evaluation {
		private float grade;
		private String message;
	}
	
	/**
	 * Returns null when the action resolves to NONE, since that case falls to the default branch
	 * and leaves text unset.
	 */
	public String getInfoMessageByType(String action) {
		String text = null;
		switch (Type.getType(action)) {
		case CONFIRM:
			// three days
			long timeIntervalLeftToConfirmOrder = 259200000L;
			Calendar calendar = Calendar.getInstance();
			// The deadline is the order date plus three days, rendered as "dd MMM" in the device
			// locale, so an order dated 10 March shows "13 Mar".
			calendar.setTimeInMillis(date.getDate().getTime() + timeIntervalLeftToConfirmOrder);
			text = StringUtil.format(AppInstance.getContext().getString(R.string.confirm), DateFormat.format("dd MMM", calendar));
			break;
		case CB_3X:
			// Needs at least three scheduled payments, or get(2) throws IndexOutOfBoundsException.
			// Each payment supplies its date, formatted price and display status in that order,
			// giving nine format arguments. Html.fromHtml followed by toString turns the formatted
			// HTML into plain text.
			text = Html.fromHtml(StringUtil.format(AppInstance.getContext().getString(R.string.order_info_financing_details_alert),
					DateUtil.getFormattedLongDate(scheduledPayments.get(0).getDate().getDate()), StringUtil.formattedPrice(scheduledPayments.get(0).getAmount()), scheduledPayments.get(0).getDisplayStatus(),
					DateUtil.getFormattedLongDate(scheduledPayments.get(1).getDate().getDate()), StringUtil.formattedPrice(scheduledPayments.get(1).getAmount()), scheduledPayments.get(1).getDisplayStatus(),
					DateUtil.getFormattedLongDate(scheduledPayments.get(2).getDate().getDate()), StringUtil.formattedPrice(scheduledPayments.get(2).getAmount()), scheduledPayments.get(2).getDisplayStatus())).toString();
			break;
		case CONFIRM_EXPEDITION:
			text = AppInstance.getContext().getString(R.string.confirm_expedition);
			break;
		case CONFIRM_SHIPPING:
			text = AppInstance.getContext().getString(R.string.confirm_shipping);
			break;
		case CONFIRM_PAYMENT_RECEPTION:
			text = AppInstance.getContext().getString(R.string.confirm_payment_reception);
			break;
		default:
			break;
		}
		
		return text;
	}
	
	/**
	 * Returns 0 for a null or empty list; otherwise it adds each amount in float arithmetic, so
	 * 33.33 + 33.33 + 33.34 gives about 100.0.
	 */
	public float getTotalScheduledPayments() {
		float totalScheduledPayments = 0;
		
		if (scheduledPayments != null && !scheduledPayments.isEmpty()) {
			for (Carts.PaymentMethod.ScheduledPayment payment: scheduledPayments) {
				totalScheduledPayments = totalScheduledPayments + payment.getAmount();
			}
		}
		
		return totalScheduledPayments;
	}
}
