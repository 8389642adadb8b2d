package com.velnezo.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * When a scheduled configuration is delivered: at hour:minute on a date ("yyyy-MM-dd"), else on a
 * day of the week (1 Monday to 7 Sunday) for a weekly one, else every day.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Delivery {
    private String date;
    /**
     * Boxed, so an unset hour or minute stays null rather than 0.
     */
    private Integer hour;
    private Integer minute;
    /**
     * Primitive, so an unset day reads as 0.
     */
    private int day;
    private AbstractScheduledReportConfiguration.DeliveryFrequency frequency;
    private boolean deliverOnSchedule;
}
