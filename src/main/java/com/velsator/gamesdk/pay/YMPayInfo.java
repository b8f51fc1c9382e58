/*
 * Mutable order holder whose setters return this for chaining. Every value is a string, the amount
 * included. YMGameAPP reads the role and server fields when no role was reported.
 * YMBDConvertManager reads order, item and amount. toSuccessData serialises all nine fields.
 */
package com.velsator.gamesdk.pay;

import org.json.JSONObject;

/**
 * 一笔支付的订单信息，链式设置。
 */
public final class YMPayInfo {

    private String orderId;
    private String itemId;
    private String itemName;
    /**
     * Amount kept as text and passed on unchanged.
     */
    private String payable;
    private String roleId;
    private String roleName;
    private String serverId;
    private String serverName;
    private String rebate;

    /** 订单号 */
    public YMPayInfo setOrderId(String orderId) {
        this.orderId = orderId;
        return this;
    }

    public String getOrderId() {
        return orderId;
    }

    /** 购买物品ID */
    public YMPayInfo setItemId(String itemId) {
        this.itemId = itemId;
        return this;
    }

    public String getItemId() {
        return itemId;
    }

    /** 购买物品名称 */
    public YMPayInfo setItemName(String itemName) {
        this.itemName = itemName;
        return this;
    }

    public String getItemName() {
        return itemName;
    }

    /** 支付金额，如 "0.01" */
    public YMPayInfo setPayable(String payable) {
        this.payable = payable;
        return this;
    }

    public String getPayable() {
        return payable;
    }

    /** 角色ID */
    public YMPayInfo setRoleId(String roleId) {
        this.roleId = roleId;
        return this;
    }

    public String getRoleId() {
        return roleId;
    }

    /** 角色名 */
    public YMPayInfo setRoleName(String roleName) {
        this.roleName = roleName;
        return this;
    }

    public String getRoleName() {
        return roleName;
    }

    /** 区服ID */
    public YMPayInfo setServerId(String serverId) {
        this.serverId = serverId;
        return this;
    }

    public String getServerId() {
        return serverId;
    }

    /** 区服名称 */
    public YMPayInfo setServerName(String serverName) {
        this.serverName = serverName;
        return this;
    }

    public String getServerName() {
        return serverName;
    }

    /** 返利 */
    public YMPayInfo setRebate(String rebate) {
        this.rebate = rebate;
        return this;
    }

    public String getRebate() {
        return rebate;
    }

    /** 订单字段组成的 JSON 对象文本，支付成功时回传给游戏。 */
    public String toSuccessData() {
        // JSONObject.put with a null value removes the key, so unset fields are left out. With
        // only orderId "o1" set, the result is {"orderId":"o1"}.
        JSONObject data = new JSONObject();
        try {
            data.put("orderId", orderId);
            data.put("itemId", itemId);
            data.put("itemName", itemName);
            data.put("payable", payable);
            data.put("roleId", roleId);
            data.put("roleName", roleName);
            data.put("serverId", serverId);
            data.put("serverName", serverName);
            data.put("rebate", rebate);
        } catch (Exception ignored) {
            // JSONObject.put only throws for non-finite numbers, and these are all strings.
        }
        return data.toString();
    }
}
