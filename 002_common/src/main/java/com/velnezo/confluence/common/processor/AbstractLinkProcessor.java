/*
 * Base for processors that turn a link URL found in macro parameters into HTML, using the shared
 * link helper to decide which URLs are accepted. process looks up the configuration with search
 * parameters built by the subclass. When no token is configured it renders a setup link; otherwise
 * it hands off to doProcess, and any exception from that step becomes an inline error next to the
 * raw link. Subclasses can fill templates through render.
 */
package com.velnezo.confluence.common.processor;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.velnezo.confluence.common.link.LinkHelper;
import com.velnezo.confluence.common.service.MacroConfigurationService;

import java.io.StringWriter;
import java.util.Map;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringEscapeUtils;

@Slf4j
public abstract class AbstractLinkProcessor<K extends LinkHelper, T, P> implements Processor {

    protected final TemplateRenderer renderer;
    protected final I18nResolver i18nResolver;
    protected final WebResourceUrlProvider webResourceUrlProvider;
    protected final K linkHelper;
    protected final MacroConfigurationService<T, P> configurationService;

    public AbstractLinkProcessor(MacroConfigurationService<T, P> configurationService,
                                 TemplateRenderer renderer,
                                 I18nResolver i18nResolver,
                                 WebResourceUrlProvider webResourceUrlProvider,
                                 K linkHelper) {
        this.configurationService = configurationService;
        this.renderer = renderer;
        this.i18nResolver = i18nResolver;
        this.webResourceUrlProvider = webResourceUrlProvider;
        this.linkHelper = linkHelper;
    }

    @Override
    public boolean canProcess(Map<String, String> parameters) {
        String url = getUrl(parameters);
        return linkHelper.isAccepted(url);
    }

    @Override
    public String process(Map<String, String> parameters, ConversionContext conversionContext) {
        String url = getUrl(parameters);

        // Get configuration
        T configuration = configurationService.get(getSearchConfigurationParameters(parameters, conversionContext));
        // Check the token
        if(isTokenNotDefined(configuration)) {
            return renderNoToken(url);
        }
        try {
            // spaceKey is taken from the rendering context only when the caller did not supply
            // one, and it is written into the caller's map; an unmodifiable map would throw here
            // and the call would end in renderError.
            parameters.computeIfAbsent("spaceKey", (s ->  conversionContext.getSpaceKey()));
            return doProcess(parameters, configuration);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return renderError(url, e.getMessage());
        }
    }

    protected abstract P getSearchConfigurationParameters(Map<String, String> parameters, ConversionContext conversionContext);

    protected abstract boolean isTokenNotDefined(T configuration);

    protected abstract String doProcess(Map<String, String> parameters, T configuration);

    /**
     * The admin link is the absolute base URL and getAdminUrl joined directly with no separator
     * added, shown in a highlighted span after the raw link.
     */
    protected String renderNoToken(String url) {
        String result = DefaultProcessor.getRawLink(url) +
                String.format(" <span style=\"background: #feebe6\">(<a href=\"%1$s%2$s\" target=\"_blank\" >%3$s</a>)</span>",
                        getBaseUrl(),
                        getAdminUrl(),
                        i18nResolver.getText("com.velnezo.confluence.azure-devops-confluence.invalid.token"));
        log.debug("Setup page link: {}", result);
        return result;
    }

    /**
     * The message is HTML-escaped so exception text cannot add markup to the page; a null message
     * makes escapeHtml4 return null, which String.format prints as "null".
     */
    protected String renderError(String url, String message) {
        return DefaultProcessor.getRawLink(url) +
                String.format(" <span style=\"background: #feebe6\">(%s)</span>",
                        StringEscapeUtils.escapeHtml4(message));
    }

    protected abstract String getAdminUrl();

    /**
     * Rendering failures are logged and replaced by a fixed fallback string, so callers get no
     * exception from here and can tell failure from output only by that text.
     */
    @SneakyThrows
    protected String render(Map<String, Object> model, String template) {
        try {
            log.debug("Model for rendering: {}", model);
            StringWriter stringWriter = new StringWriter();
            renderer.render(template, model, stringWriter);
            stringWriter.flush();
            stringWriter.close();
            return stringWriter.getBuffer().toString();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return "Can't render";
        }
    }

    protected String getBaseUrl() {
        return webResourceUrlProvider.getBaseUrl(UrlMode.ABSOLUTE);
    }
}
