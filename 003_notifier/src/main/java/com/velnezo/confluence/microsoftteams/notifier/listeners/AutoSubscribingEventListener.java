package com.velnezo.confluence.microsoftteams.notifier.listeners;

import com.atlassian.event.api.EventPublisher;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * A listener that registers itself with the event publisher once it is built and unregisters when
 * the plug-in stops, so its @EventListener methods get the host's events.
 */
public abstract class AutoSubscribingEventListener implements InitializingBean, DisposableBean {

    private final EventPublisher eventPublisher;

    protected AutoSubscribingEventListener(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void afterPropertiesSet() {
        // Runs after Spring has built the bean, so events reach the listener only once it is fully
        // set up.
        eventPublisher.register(this);
    }

    @Override
    public void destroy() {
        // Unregisters the instance registered above, so events stop reaching a destroyed bean.
        eventPublisher.unregister(this);
    }
}
