package com.velnezo.confluence.common;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnezo.ao.entity.PluginEntity;
import com.velnezo.confluence.common.service.AbstractConfigurationService;
import com.velnezo.util.ConnectorUtil;

import javax.inject.Inject;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;

/**
 * Extending TypeReference lets this controller pass itself to Jackson as the target type, so
 * copies keep the concrete entity type T.
 */
public abstract class AbstractLinkController<T extends PluginEntity> extends TypeReference<T> {
    protected final AbstractConfigurationService<T, ?> configurationService;
    protected ObjectMapper objectMapper = ConnectorUtil.createObjectMapper();
    @Inject
    public AbstractLinkController(final AbstractConfigurationService<T, ?> configurationService) {
        this.configurationService = configurationService;
    }

    @GET
    public T get() {
        return hideToken(copy(configurationService.get(AbstractConfigurationService.CHECK_PERMISSIONS)));
    }

    @POST
    public T save(T configuration) {
        return hideToken(copy(configurationService.save(configuration)));
    }

    @DELETE
    public T delete() {
        return hideToken(copy(configurationService.delete()));
    }

    /**
     * Round-trips through Jackson so hideToken can alter a detached copy instead of the entity the
     * service returned.
     */
    private T copy(T configuration) {
        return objectMapper.convertValue(configuration, this);
    }

    protected abstract T hideToken(T configuration);

}
