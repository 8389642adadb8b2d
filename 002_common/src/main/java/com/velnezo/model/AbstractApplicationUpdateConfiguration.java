package com.velnezo.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.ao.entity.ScheduledEntity;
import com.velnezo.util.DayTimeUtil;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A report of new versions of the chosen products and apps (by key), delivered on a schedule to
 * the first destination.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public abstract class AbstractApplicationUpdateConfiguration<D extends BaseDestination> extends AbstractPluginEntity
        implements ScheduledEntity, DestinationHolder<D> {

    private String name;
    private Delivery delivery;
    /**
     * Only the first destination is used; getDestination returns null here rather than creating
     * one.
     */
    private List<D> destinations = new ArrayList<>();
    /**
     * Matched by key against the available product versions; an empty list adds none.
     */
    private List<Application> products = new ArrayList<>();
    /**
     * Matched by key against the available app versions; an empty list adds none.
     */
    private List<Application> plugins = new ArrayList<>();

    /** The first destination, null when there is none. */
    @Override
    @JsonIgnore
    public D getDestination() {
        return destinations.isEmpty() ? null : destinations.get(0);
    }

    @Override
    @JsonIgnore
    public String getReportTime() {
        return DayTimeUtil.getReportTime(delivery);
    }

    /** A product or app by key, with its display name. */
    @Data
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Application {
        private String key;
        private String name;
    }
}
