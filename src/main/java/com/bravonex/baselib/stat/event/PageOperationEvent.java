/*
 * Reports a page operation as pagetype, page and operation joined by &.
 */
package com.bravonex.baselib.stat.event;

public class PageOperationEvent extends BaseReport {
    private final byte pageType;
    private final byte page;
    private final byte operation;

    public PageOperationEvent(byte pageType, byte page, byte operation) {
        this.pageType = pageType;
        this.page = page;
        this.operation = operation;
    }

    @Override
    public String toString() {
        return "pagetype=" + pageType +
                "&page=" + page +
                "&operation=" + operation;
    }

    /**
     * Builds the event and sends it at once; nothing keeps the instance.
     */
    public static void sendPageOperation(byte pageType, byte page, byte operation) {
        PageOperationEvent pageOperationEvent = new PageOperationEvent(pageType, page, operation);
        pageOperationEvent.send();
    }
}
