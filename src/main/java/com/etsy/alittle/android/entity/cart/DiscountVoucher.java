/*
 * Adds discount fields read from the JSON keys reduc, limite and for_wat under English names, and
 * reports the discount voucher type.
 */
package com.etsy.alittle.android.entity.cart;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class DiscountVoucher extends Voucher {
    private String date;
    @JsonProperty("reduc")
    private String reduction;
    @JsonProperty("limite")
    private String limit;
    @JsonProperty("for_wat")
    private String forWhat;

    @Override
    public String getVoucherType() {
        return VoucherType.DISCOUNT_VOUCHER.voucherType;
    }
}
