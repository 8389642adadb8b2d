/*
 * Supplies the two values that the shared cross-sell base controller needs for the cross-sell
 * endpoint: a localized text value and the current user's key as a string.
 */
package com.velnezo.confluence.microsoftteams.notifier.rest;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.velnezo.confluence.microsoftteams.notifier.services.AtlassianPluginService;
import com.velnezo.rest.AbstractCrossSellController;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Path( "/cross-sell" )
@Consumes( { MediaType.APPLICATION_JSON } )
@Produces( { MediaType.APPLICATION_JSON } )
@Slf4j
@Component
@SuppressWarnings( "unused" )
public class CrossSellController extends AbstractCrossSellController {

    private final I18nResolver i18nResolver;

    @Inject
    public CrossSellController( AtlassianPluginService atlassianPluginService, @ComponentImport I18nResolver i18nResolver ) {
        super(atlassianPluginService);
        this.i18nResolver = i18nResolver;
    }

    @Override
    protected String getCrossSellValue()
    {
        // The value is the resolved text for the cross-sell-plugins message key, so changing it
        // means editing the message bundle, not this code.
        return i18nResolver.getText( "cross-sell-plugins" );
    }

    @Override
    protected String getUserKey()
    {
        // An anonymous request has no user, so the Optional chain yields null instead of throwing;
        // otherwise the string form of the user key is returned.
        return Optional.ofNullable( AuthenticatedUserThreadLocal.get() )
                .map( u -> u.getKey().getStringValue() ).orElse( null );
    }
}
