/*
 * Confluence macro that hands its work to QueryLinkProcessor through the shared AbstractMacro
 * base. It passes along the licence manager and i18n resolver it receives by injection, and the
 * only behaviour it defines itself is its output type.
 */
package com.velnezo.confluence.azure.macro;

import com.atlassian.confluence.macro.Macro;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.velnezo.confluence.azure.processor.QueryLinkProcessor;
import com.velnezo.confluence.common.LicenseManager;
import com.velnezo.confluence.common.macro.AbstractMacro;

import jakarta.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class AzureDevOpsQueryMacro extends AbstractMacro<QueryLinkProcessor> implements Macro {

    @Inject
    public AzureDevOpsQueryMacro(QueryLinkProcessor processor,
                                 LicenseManager licenseManager,
                                 @ComponentImport I18nResolver i18nResolver) {
        super(processor,licenseManager, i18nResolver);
    }

    @Override
    public OutputType getOutputType() {
        // INLINE lets the macro render inside a line of text rather than as a block of its own.
        return OutputType.INLINE;
    }
}
