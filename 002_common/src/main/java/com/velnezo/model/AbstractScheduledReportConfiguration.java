package com.velnezo.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.velnezo.ao.entity.ScheduledEntity;
import com.velnezo.util.DayTimeUtil;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A report or alert configuration at a level: its name, its sources, when it is delivered and
 * where its card goes (the first destination), who owns it and the users and groups it concerns.
 */
@Getter
@Setter
@ToString(callSuper = true)
public abstract class AbstractScheduledReportConfiguration<D extends BaseDestination, S extends Source, L extends ConfigurationLevel>
        extends AbstractConfiguration<S> implements ScheduledEntity, DestinationHolder<D>, LevelPluginEntity<L>,
        SourcePluginEntity, UserPluginEntity {

    private String name;
    private Delivery delivery;
    /**
     * Only the first is used as the card's destination.
     */
    private List<D> destinations = new ArrayList<>();
    /**
     * Starts as an empty User rather than null.
     */
    private User owner = new User();
    private List<User> users = new ArrayList<>();
    private List<String> groups = new ArrayList<>();

    /** A destination of the configuration's own kind. */
    protected abstract D createDestination();

    /** The first destination; a new empty one when there is none yet. */
    @Override
    @JsonIgnore
    public D getDestination() {
        // Reading the destination can add one to the list, so this getter changes state; callers
        // may set fields on the result directly.
        if (destinations.isEmpty()) {
            destinations.add(createDestination());
        }
        return destinations.get(0);
    }

    @Override
    @JsonIgnore
    public String getReportTime() {
        return DayTimeUtil.getReportTime(delivery);
    }

    public enum DeliveryFrequency {
        DAILY,
        WEEKLY
    }
}
