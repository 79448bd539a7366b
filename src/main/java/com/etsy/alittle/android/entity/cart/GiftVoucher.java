package com.etsy.alittle.android.entity.cart;

import com.etsy.alittle.android.util.StringUtil;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class GiftVoucher extends Voucher {
    @JsonProperty("amount")
    private String giftAmount;

    @Override
    public String getVoucherType() {
        return VoucherType.GIFT_VOUCHER.voucherType;
    }

    // Shown as a negative price since it is deducted from the total.
    public String getGiftAmount() {
        return StringUtil.formattedPrice(-Float.valueOf(giftAmount));
    }
}
