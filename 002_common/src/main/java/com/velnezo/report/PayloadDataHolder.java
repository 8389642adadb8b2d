package com.velnezo.report;

/**
 * The data a report card is built from; an empty one sends no card.
 */
public interface PayloadDataHolder {
    /**
     * True when the holder has nothing to report.
     */
    boolean isEmpty();
}
