/*
 * Reports a notification event as result_way, noti_type, operation, gcm_id, popup and push_type
 * joined by &; any field that no constructor sets, such as popup, goes out as 0.
 */
package com.bravonex.baselib.stat.event;

public class NotificationEvent extends BaseReport {
    private byte resultWay;
    private byte notiType;
    private byte operation;
    private int gcmId;
    private int popup;
    private int pushType;

    public NotificationEvent(byte resultWay, byte notiType, byte operation, int pushType) {
        this.resultWay = resultWay;
        this.notiType = notiType;
        this.operation = operation;
        this.gcmId = 0;
        this.pushType = pushType;
    }

    /**
     * The two four-argument constructors differ only in the third parameter: a byte there picks
     * the noti_type constructor above, and an int picks this gcm_id one, so casting an id to byte
     * changes which field it fills.
     */
    public NotificationEvent(byte resultWay, byte operation, int gcmId, int pushType) {
        this.resultWay = resultWay;
        this.notiType = (byte) 0;
        this.operation = operation;
        this.gcmId = gcmId;
        this.pushType = pushType;
    }

    public NotificationEvent() {
    }

    @Override
    public String toString() {
        return "result_way=" + resultWay +
                "&noti_type=" + notiType +
                "&operation=" + operation +
                "&gcm_id=" + gcmId +
                "&popup=" + popup +
                "&push_type=" + pushType;
    }
}
