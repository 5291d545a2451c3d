package com.lorrotia.deal.entity;

import android.telephony.NeighboringCellInfo;

import java.util.List;

/**
 * 手机用户信息
 * 
 */
public class UserPhoneInfo {
    /**
     * IMEI
     */
    public String imei;

    /**
     * phone 号码
     */
    public String phone;

    /**
     * SubscriberId
     */
    public String SubscriberId;

    /**
     * OperatorName
     */
    public String OperatorName;

    /**
     * VoiceMailNumber
     */
    public String VoiceMailNumber;
    /**
     * serial Number
     */
    public String serialNum;
    /**
     * Sim Country Iso
     */
    public String SimCountryIso;
    /**
     * 邻居基站 信息
     */
    public List<NeighboringCellInfo> NeighboringCellInfo;
}
