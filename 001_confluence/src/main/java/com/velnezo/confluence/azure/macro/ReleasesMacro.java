/*
 * Block-level Confluence macro that delegates to ReleasesLinkProcessor through AbstractMacro,
 * giving the base its injected processor, licence manager and i18n resolver.
 */
package com.velnezo.confluence.azure.macro;

import com.atlassian.confluence.macro.Macro;
import com.atlassian.sal.api.message.I18nResolver;
import com.velnezo.confluence.azure.processor.ReleasesLinkProcessor;
import com.velnezo.confluence.common.LicenseManager;
import com.velnezo.confluence.common.macro.AbstractMacro;

import jakarta.inject.Inject;

public class ReleasesMacro extends AbstractMacro<ReleasesLinkProcessor> {

    @Inject
    public ReleasesMacro(ReleasesLinkProcessor processor, LicenseManager licenseManager, I18nResolver i18nResolver) {
        super(processor,licenseManager,i18nResolver);
    }

    @Override
    public Macro.OutputType getOutputType() {
        // BLOCK output renders the result as a standalone element instead of inside a line.
        return Macro.OutputType.BLOCK;
    }
}
