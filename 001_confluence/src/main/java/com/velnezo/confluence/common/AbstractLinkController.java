/*
 * Serves one plugin configuration entity over REST GET, POST and DELETE by delegating to the
 * configuration service, and returns a converted copy whose token the subclass hides.
 */
package com.velnezo.confluence.common;

import com.velnezo.ao.entity.PluginEntity;
import com.velnezo.confluence.common.service.AbstractConfigurationService;
import com.velnezo.util.ConnectorUtil;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractLinkController<T extends PluginEntity> extends TypeReference<T> {
    protected final AbstractConfigurationService<T> configurationService;

    protected ObjectMapper objectMapper = ConnectorUtil.createObjectMapper();

    @Autowired
    public AbstractLinkController(AbstractConfigurationService<T> configurationService) {
        this.configurationService = configurationService;
    }

    @GET
    public T get() {
        // GET requires administrator rights; when nothing is stored the service returns its
        // default entity.
        return hideToken(copy(configurationService.get(AbstractConfigurationService.CHECK_PERMISSIONS)));
    }

    @POST
    public T save(T configuration) {
        // Save requires administrator rights, and the result is what the repository stored after
        // the service's mask handling.
        return hideToken(copy(configurationService.save(configuration)));
    }

    @DELETE
    public T delete() {
        // When nothing is stored the service's delete returns null, which still passes through
        // copy and hideToken.
        return hideToken(copy(configurationService.delete()));
    }

    // Detached copy; this controller serves as the type reference for T
    private T copy(T configuration) {
        return (T) objectMapper.convertValue(configuration, this);
    }

    /**
     * Applied only to the converted copy, so masking the token here does not alter the entity the
     * service returned.
     */
    protected abstract T hideToken(T configuration);
}
