/*
 * Holder for a response's code and message strings; the presenters treat code "0" as success and
 * show msg in a toast.
 */
package com.fennotix.loan.userCenter.model;

public class ApiResult {
    private String code;
    private String msg;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
