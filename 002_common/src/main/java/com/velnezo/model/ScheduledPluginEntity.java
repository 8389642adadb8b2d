package com.velnezo.model;

import com.velnezo.ao.entity.PluginEntity;

/**
 * A named configuration delivered on a schedule; disabled ones are not delivered.
 */
public interface ScheduledPluginEntity extends PluginEntity {

    String getName();

    Delivery getDelivery();

    void setDelivery(Delivery delivery);

    /**
     * AbstractPluginEntity's Lombok accessors satisfy this and setEnabled.
     */
    boolean isEnabled();

    void setEnabled(boolean enabled);
}
