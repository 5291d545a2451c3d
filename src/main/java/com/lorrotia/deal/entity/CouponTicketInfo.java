/*
 * Holds one coupon's fields as received and derives a display status and two yes/no flags from
 * them. StatusDesc judges the validity window against ServerTime rather than the device clock,
 * while UsedBefore and OwnerOnly read "Y"-style string flags after trimming, ignoring case.
 */
package com.lorrotia.deal.entity;

/**
 * CouponTicket
 * 
 */
public class CouponTicketInfo {

    public String CampaignID;

    public String CouponNo;

    public String CouponSeq;

    public String CouponTitle;

    public String MemID;

    public double Discount;

    public double MinimumSpending;

    public String CouponModelID;

    public long GoodThrough;

    public long ValidFrom;

    public long ServerTime;

    public String Status;

    public String OwnerOnlyInner;

    public String UsedBeforeInner;

    public String[] UsedOrder;

    public String SiteCode;

    public String Message;

    public String StatusDesc() {
        String status = "不可用";
        // Usable only when Status is SEND in any case and ServerTime lies inside [ValidFrom,
        // GoodThrough], ends included; e.g. ValidFrom=100, GoodThrough=200, ServerTime=200 is
        // usable.
        if (Status.toUpperCase().equals("SEND") && ValidFrom <= ServerTime && GoodThrough >= ServerTime) {
            status = "可使用";
        } else if (ValidFrom > ServerTime) {
            status = "不可用(未到使用日期)";
        }

        return status;
    }

    /**
     * 是否曾使用过
     */
    public boolean UsedBefore() {
        return UsedBeforeInner.trim().toUpperCase().equals("Y");
    }

    /**
     * 是否仅限本人使用
     */
    public boolean OwnerOnly() {
        return OwnerOnlyInner == null ? false : OwnerOnlyInner.trim().toUpperCase().equals("Y");
    }
}
