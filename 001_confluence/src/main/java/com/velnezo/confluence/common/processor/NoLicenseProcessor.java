/*
 * Renders a link macro for an unlicensed plugin as the raw link followed by a localised no-license
 * note in parentheses.
 */
package com.velnezo.confluence.common.processor;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class NoLicenseProcessor implements Processor {
    private final I18nResolver i18nResolver;

    @Autowired
    public NoLicenseProcessor(@ComponentImport I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    @Override
    public boolean canProcess(Map<String, String> parameters) {
        // It never accepts parameters, so it runs only when chosen directly, as AbstractMacro does
        // when the license check fails.
        return false;
    }

    @Override
    public String process(Map<String, String> parameters) {
        String result = DefaultProcessor.getRawLink(getUrl(parameters)) + String.format(" (%1$s)", i18nResolver.getText("com.velnezo.confluence.azure-devops-confluence.no.license.link.message"));

        return result;
    }
}
