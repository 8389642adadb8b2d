/*
 * Inline Confluence macro for PipelineBuildStatusProcessor that injects the processor, licence
 * manager and i18n resolver into AbstractMacro, which does the work, and declares only that its
 * output sits inline.
 */
package com.velnezo.confluence.azure.macro;

import com.atlassian.confluence.macro.Macro;
import com.atlassian.sal.api.message.I18nResolver;
import com.velnezo.confluence.azure.processor.PipelineBuildStatusProcessor;
import com.velnezo.confluence.common.LicenseManager;
import com.velnezo.confluence.common.macro.AbstractMacro;

import jakarta.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class PipelineBuildStatusMacro extends AbstractMacro<PipelineBuildStatusProcessor> {

    @Inject
    public PipelineBuildStatusMacro(PipelineBuildStatusProcessor processor, LicenseManager licenseManager,
                                    I18nResolver i18nResolver) {
        super(processor,licenseManager, i18nResolver);
    }

    @Override
    public Macro.OutputType getOutputType() {
        // Inline output places the rendered result within the surrounding paragraph.
        return Macro.OutputType.INLINE;
    }
}
