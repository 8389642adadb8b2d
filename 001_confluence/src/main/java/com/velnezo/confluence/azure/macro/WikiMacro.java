/*
 * Block-level macro over WikiMacroProcessor that copies its "link" parameter into "url" and then
 * hands execution to AbstractMacro with the injected processor, licence manager and i18n resolver.
 */
package com.velnezo.confluence.azure.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.sal.api.message.I18nResolver;
import com.velnezo.confluence.azure.processor.WikiMacroProcessor;
import com.velnezo.confluence.common.LicenseManager;
import com.velnezo.confluence.common.macro.AbstractMacro;

import jakarta.inject.Inject;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class WikiMacro extends AbstractMacro<WikiMacroProcessor> {

    @Inject
    public WikiMacro(WikiMacroProcessor processor, LicenseManager licenseManager, I18nResolver i18nResolver) {
        super(processor, licenseManager, i18nResolver);
    }

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) {
        // The link is "link" here; the licence and fallback processors read it as "url".
        parameters.putIfAbsent("url", parameters.get("link"));
        return super.execute(parameters, body, conversionContext);
    }

    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.BLOCK;
    }
}
