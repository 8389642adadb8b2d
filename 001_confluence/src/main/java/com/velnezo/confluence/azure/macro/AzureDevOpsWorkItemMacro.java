/*
 * Confluence macro backed by WorkItemLinkProcessor. Rendering, licensing and message lookup come
 * from AbstractMacro, so this class only supplies its dependencies and an inline output type.
 */
package com.velnezo.confluence.azure.macro;

import com.atlassian.confluence.macro.Macro;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.velnezo.confluence.azure.processor.WorkItemLinkProcessor;
import com.velnezo.confluence.common.LicenseManager;
import com.velnezo.confluence.common.macro.AbstractMacro;

import jakarta.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class AzureDevOpsWorkItemMacro extends AbstractMacro<WorkItemLinkProcessor> implements Macro {

    @Inject
    public AzureDevOpsWorkItemMacro(WorkItemLinkProcessor processor, LicenseManager licenseManager, @ComponentImport I18nResolver i18nResolver) {
        super(processor, licenseManager, i18nResolver);
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.INLINE;
    }


}
