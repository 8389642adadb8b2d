/*
 * Renders the same link as the default processor, followed by the localized no-license message in
 * parentheses.
 */
package com.velnezo.confluence.common.processor;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Map;

public class NoLicenseProcessor implements Processor {

    private final I18nResolver i18nResolver;

    public NoLicenseProcessor(@ComponentImport I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    @Override
    public boolean canProcess(Map<String, String> parameters) {
        return false;
    }

    @Override
    public String process(Map<String, String> parameters, ConversionContext conversionContext) {
        // A blank or bad url still gets the notice, appended after the red error span, so the
        // output reads as link or error plus " (message)".
        String result = DefaultProcessor.getRawLink(getUrl(parameters)) +
                String.format(" (%1$s)", i18nResolver.getText("com.velnezo.confluence.azure-devops-confluence.no.license.link.message"));
        return result;
    }

}
