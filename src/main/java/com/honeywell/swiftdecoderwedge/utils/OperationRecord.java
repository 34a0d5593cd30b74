package com.honeywell.swiftdecoderwedge.utils;

/**
 * One entry of the account's operation history, as read from the operations response.
 */
public final class OperationRecord {

    /* Properties */
    public String date;
    public String ip;
    public String operationType;
    /* Properties */

    /**
     * device and userName are part of each record but no screen shows them, so they are not kept.
     */
    public OperationRecord(String ip, String device, String opType, String opTimestamp, String userName) {
        this.ip = ip;
        this.operationType = opType;
        this.date = opTimestamp;
    }
}
