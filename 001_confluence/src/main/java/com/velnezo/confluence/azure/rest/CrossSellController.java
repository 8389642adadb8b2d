/*
 * Publishes the shared cross-sell endpoints under /cross-sell. It fills in the two values the base
 * class asks for: the cross-sell text from the i18n resources and the key of the user making the
 * request.
 */
package com.velnezo.confluence.azure.rest;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.velnezo.rest.AbstractCrossSellController;
import com.velnezo.service.impl.AbstractAtlassianPluginService;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Path("/cross-sell")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Slf4j
@Component
public class CrossSellController extends AbstractCrossSellController {

    private final I18nResolver i18nResolver;

    @Inject
    public CrossSellController(final AbstractAtlassianPluginService atlassianPluginService,
                               final @ComponentImport I18nResolver i18nResolver) {
        super(atlassianPluginService);
        this.i18nResolver = i18nResolver;
    }

    @Override
    protected String getCrossSellValue() {
        // Returns the localized text stored under the key cross-sell-plugins.
        return i18nResolver.getText("cross-sell-plugins");
    }

    @Override
    protected String getUserKey() {
        // AuthenticatedUserThreadLocal holds the user for the current request thread. For an
        // anonymous request it is empty, so the chain yields null instead of throwing.
        return Optional.ofNullable(AuthenticatedUserThreadLocal.get())
                .map(ConfluenceUser::getKey)
                .map(UserKey::getStringValue)
                .orElse(null);
    }
}
