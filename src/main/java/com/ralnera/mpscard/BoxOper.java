/*
 * Plain holder of two strings, an operation and its time, passed as the output object of
 * MpsCard.IcBoxReadOper.
 */
package com.ralnera.mpscard;

public class BoxOper {
    String oper;
    String opertime;

    public String getOper() {
        return oper;
    }
    public void setOper(String oper) {
        this.oper = oper;
    }

    public String getOpertime() {
        return opertime;
    }
    public void setOpertime(String opertime) {
        this.opertime = opertime;
    }
}
