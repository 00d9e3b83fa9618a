/*
 * Plain record of one deletion: which company, system and function lost its cache, and when.
 * Readers get it back by casting the result of JSON.parse, which works only because the stored
 * JSON names this class.
 */
package com.sinosoft.redis.client.vo;

import java.util.Date;

/**
 * Written as JSON to the list "redisRemoveLog" each time a function's cache is deleted. fastjson
 * reads it through the getters.
 */
public class RedisRemoveLog {
    /**
     * After a delete for company G01 on the manager "claim", the test reads "G01" here and "claim"
     * as sysCode.
     */
    private String comCode;
    private String sysCode;
    private String funName;
    private Date removeDate;

    public String getComCode() {
        return comCode;
    }

    public void setComCode(String comCode) {
        this.comCode = comCode;
    }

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

    public Date getRemoveDate() {
        return removeDate;
    }

    public void setRemoveDate(Date removeDate) {
        this.removeDate = removeDate;
    }
}
