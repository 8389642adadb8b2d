// Confluence stand-in: the event publisher and the plug-in event manager; an event reaches each registered
// listener's public methods that carry the marker annotation and whose one parameter takes the event.
package host.service;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.PluginEventManager;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventBus {
    private static final Logger log = LoggerFactory.getLogger(EventBus.class);

    private final Class<? extends Annotation> marker;
    private final Set<Object> listeners = new CopyOnWriteArraySet<>();

    protected EventBus(Class<? extends Annotation> marker) {
        this.marker = marker;
    }

    public void register(Object listener) {
        listeners.add(listener);
    }

    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    /** Calls the listeners on this thread; a listener's failure is logged and the others still get the event. */
    protected void dispatch(Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(marker) && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        log.error("Listener {} failed on {}", method, event.getClass().getSimpleName(), e.getCause());
                    } catch (IllegalAccessException e) {
                        log.error("Listener {} not callable", method, e);
                    }
                }
            }
        }
    }

    public static class Publisher extends EventBus implements EventPublisher {
        public Publisher() {
            super(EventListener.class);
        }

        @Override
        public void publish(Object event) {
            // Every event is delivered synchronously here, even to listeners the Atlassian
            // publisher may run asynchronously.
            dispatch(event);
        }
    }

    public static class PluginEvents extends EventBus implements PluginEventManager {
        public PluginEvents() {
            super(PluginEventListener.class);
        }

        @Override
        public void broadcast(Object event) {
            dispatch(event);
        }
    }
}
