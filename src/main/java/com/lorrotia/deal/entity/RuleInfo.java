/*
 * Pairs a rule id with an amount, both strings, through public fields and plain accessors.
 */
package com.lorrotia.deal.entity;

public class RuleInfo {
    public String RuleId;
    public String Amount;
    public String getAmount() {
        return Amount;
    }
    public void setAmount(String amount) {
        Amount = amount;
    }
    public String getRuleId() {
        return RuleId;
    }
    public void setRuleId(String ruleId) {
        RuleId = ruleId;
    }
}
