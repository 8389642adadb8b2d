/*
 * Base for processors that turn a link macro's url into HTML using a stored configuration.
 * canProcess defers to the link helper; process loads the configuration, shows a setup prompt when
 * the subclass reports no token, and otherwise hands off to doProcess. Exceptions from doProcess
 * are logged and answered with the same setup prompt, so only a failure in loading the
 * configuration or in the token check reaches the caller. render fills a template and returns
 * fallback text instead of throwing.
 */
package com.velnezo.confluence.common.processor;

import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.velnezo.confluence.common.link.LinkHelper;
import com.velnezo.confluence.common.service.MacroConfigurationService;

import java.io.StringWriter;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLinkProcessor<K extends LinkHelper, T> implements Processor {
    private static final Logger log = LoggerFactory.getLogger(AbstractLinkProcessor.class);

    protected final TemplateRenderer renderer;

    protected final I18nResolver i18nResolver;

    protected final WebResourceUrlProvider webResourceUrlProvider;

    protected final K linkHelper;

    protected final MacroConfigurationService<T> configurationService;

    public AbstractLinkProcessor(MacroConfigurationService<T> configurationService,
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
    public String process(Map<String, String> parameters) {
        String url = getUrl(parameters);
        T configuration = configurationService.get();
        if (isTokenNotDefined(configuration)) {
            return renderNoToken(url);
        }

        try {
            return doProcess(parameters, configuration);
        } catch (Exception e) {
            log.error(e.getMessage(), e);

            // Any error inside doProcess is shown to the reader the same way as a missing token.
            return renderNoToken(url);
        }
    }

    protected abstract boolean isTokenNotDefined(T configuration);

    protected abstract String doProcess(Map<String, String> parameters, T configuration);

    protected String renderNoToken(String url) {
        // Appends to the raw link a highlighted link to the admin setup page under the absolute
        // base URL, labelled with the localised invalid-token text.
        String result = DefaultProcessor.getRawLink(url) + String.format(" <span style=\"background: #feebe6\">(<a href=\"%1$s/admin/azure-devops-for-confluence.action\" target=\"_blank\" >%2$s</a>)</span>", getBaseUrl(), i18nResolver.getText("com.velnezo.confluence.azure-devops-confluence.invalid.token"));

        log.debug("Setup page link: {}", result);

        return result;
    }

    protected String render(Map<String, Object> model, String template) {
        try {
            log.debug("Model for rendering: {}", model);
            StringWriter stringWriter = new StringWriter();

            renderer.render(template, model, stringWriter);

            // Flush and close do nothing for a StringWriter, and its buffer stays readable after
            // close.
            stringWriter.flush();
            stringWriter.close();

            return stringWriter.getBuffer().toString();

        } catch (Exception e) {
            log.error(e.getMessage(), e);

            // Callers receive this literal text in place of HTML when rendering fails.
            return "Can't render";
        }
    }

    protected String getBaseUrl() {
        // ABSOLUTE yields a full URL with scheme and host, so the setup link in renderNoToken
        // resolves wherever the HTML is shown.
        return webResourceUrlProvider.getBaseUrl(UrlMode.ABSOLUTE);
    }
}
