/*
 * Plain data holder that the index queries fill in, one instance per entry. Every field starts as
 * null and keeps that value until its setter runs, so a field a query leaves unset reads as null.
 */
package com.sinosoft.redis.client.vo;

/**
 * One entry of the cache index: the system, the function and, when listed by function, the cache
 * key.
 */
public class RedisCacheInfo {
    private String sysCode;
    private String funName;
    private String key;

    public String getSysCode() {
        return sysCode;
    }

    public void setSysCode(String sysCode) {
        this.sysCode = sysCode;
    }

    public String getFunName() {
        return funName;
    }

    public void setFunName(String funName) {
        this.funName = funName;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
