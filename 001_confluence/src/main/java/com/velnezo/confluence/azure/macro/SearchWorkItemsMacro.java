/*
 * Block-level macro over SearchWorkItemsProcessor. AbstractMacro handles execution with the
 * processor, licence manager and i18n resolver passed in here, so this class sets only the output
 * type.
 */
package com.velnezo.confluence.azure.macro;

import com.atlassian.confluence.macro.Macro;
import com.atlassian.sal.api.message.I18nResolver;
import com.velnezo.confluence.azure.processor.SearchWorkItemsProcessor;
import com.velnezo.confluence.common.LicenseManager;
import com.velnezo.confluence.common.macro.AbstractMacro;

import jakarta.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class SearchWorkItemsMacro extends AbstractMacro<SearchWorkItemsProcessor> {

    @Inject
    public SearchWorkItemsMacro(SearchWorkItemsProcessor processor, LicenseManager licenseManager, I18nResolver i18nResolver) {
        super(processor, licenseManager, i18nResolver);
    }

    @Override
    public Macro.OutputType getOutputType() {
        // BLOCK output gives the result its own block on the page.
        return Macro.OutputType.BLOCK;
    }
}
