/*
 * Mutable holder for a game role, with every field kept as a string. Each setter stores the value
 * as given, with no check or default, and returns the same instance so calls chain, as in new
 * YMRoleInfo().setRoleId("r1").setServerId("s1"). Any field never set reads back as null.
 */
package com.velsator.gamesdk.role;

/**
 * 游戏角色信息，链式设置。
 */
public final class YMRoleInfo {

    /**
     * YMRoleReporter copies each of these fields into a JSON key of the same name, so renaming a
     * field here does not change the report unless that mapping changes too.
     */
    private String roleId;
    private String roleName;
    /**
     * Level, balance and power are strings rather than numbers, so no parsing or range check
     * happens here and they reach the report as JSON strings.
     */
    private String roleLevel;
    private String roleBalance;
    private String rolePower;
    private String vipLevel;
    private String roleGender;
    private String partyRoleId;
    private String partyName;
    private String professionId;
    private String profession;
    /**
     * Held as a single string; the code imposes no list format or separator on it.
     */
    private String friendList;
    /**
     * Server ID and name are plain role fields like the others; nothing here ties them to the
     * session.
     */
    private String serverId;
    private String serverName;

    /** 角色ID */
    public YMRoleInfo setRoleId(String roleId) {
        // Setting a field again overwrites the earlier value, and passing null clears it.
        this.roleId = roleId;
        return this;
    }

    public String getRoleId() {
        return roleId;
    }

    /** 角色名 */
    public YMRoleInfo setRoleName(String roleName) {
        this.roleName = roleName;
        return this;
    }

    public String getRoleName() {
        return roleName;
    }

    /** 角色等级 */
    public YMRoleInfo setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
        return this;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    /** 角色余额 */
    public YMRoleInfo setRoleBalance(String roleBalance) {
        this.roleBalance = roleBalance;
        return this;
    }

    public String getRoleBalance() {
        return roleBalance;
    }

    /** 战力 */
    public YMRoleInfo setRolePower(String rolePower) {
        this.rolePower = rolePower;
        return this;
    }

    public String getRolePower() {
        return rolePower;
    }

    /** VIP 等级 */
    public YMRoleInfo setVipLevel(String vipLevel) {
        this.vipLevel = vipLevel;
        return this;
    }

    public String getVipLevel() {
        return vipLevel;
    }

    /** 性别 */
    public YMRoleInfo setRoleGender(String roleGender) {
        this.roleGender = roleGender;
        return this;
    }

    public String getRoleGender() {
        return roleGender;
    }

    /** 帮派ID */
    public YMRoleInfo setPartyRoleId(String partyRoleId) {
        this.partyRoleId = partyRoleId;
        return this;
    }

    public String getPartyRoleId() {
        return partyRoleId;
    }

    /** 帮派名称 */
    public YMRoleInfo setPartyName(String partyName) {
        this.partyName = partyName;
        return this;
    }

    public String getPartyName() {
        return partyName;
    }

    /** 职业ID */
    public YMRoleInfo setProfessionId(String professionId) {
        this.professionId = professionId;
        return this;
    }

    public String getProfessionId() {
        return professionId;
    }

    /** 职业名称 */
    public YMRoleInfo setProfession(String profession) {
        this.profession = profession;
        return this;
    }

    public String getProfession() {
        return profession;
    }

    /** 好友列表 */
    public YMRoleInfo setFriendList(String friendList) {
        this.friendList = friendList;
        return this;
    }

    public String getFriendList() {
        return friendList;
    }

    /** 区服ID */
    public YMRoleInfo setServerId(String serverId) {
        this.serverId = serverId;
        return this;
    }

    public String getServerId() {
        return serverId;
    }

    /** 区服名称 */
    public YMRoleInfo setServerName(String serverName) {
        this.serverName = serverName;
        return this;
    }

    public String getServerName() {
        return serverName;
    }
}
