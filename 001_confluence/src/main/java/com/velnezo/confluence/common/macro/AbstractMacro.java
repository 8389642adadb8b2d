/*
 * Renders a body-less Confluence macro by choosing a processor for the macro parameters and
 * returning its HTML. Without a valid license the no-license processor is used; with one, the main
 * processor runs only if it accepts the parameters, otherwise the default processor does. Any
 * exception from choosing or running a processor falls back to the raw link built from the url
 * parameter.
 */
package com.velnezo.confluence.common.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.sal.api.message.I18nResolver;
import com.velnezo.confluence.azure.configuration.LicenseManager;
import com.velnezo.confluence.common.processor.DefaultProcessor;
import com.velnezo.confluence.common.processor.NoLicenseProcessor;
import com.velnezo.confluence.common.processor.Processor;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMacro<T extends Processor> implements Macro {
    private static final Logger log = LoggerFactory.getLogger(AbstractMacro.class);

    protected final T mainProcessor;
    protected final LicenseManager licenseManager;
    protected final NoLicenseProcessor noLicenseProcessor;
    protected final DefaultProcessor defaultProcessor;


    protected AbstractMacro(T processor,
                            LicenseManager licenseManager,
                            I18nResolver i18nResolver) {
        this.mainProcessor = processor;
        this.licenseManager = licenseManager;
        // Built here rather than injected, so each macro holds its own instance.
        this.noLicenseProcessor = new NoLicenseProcessor(i18nResolver);
        this.defaultProcessor = new DefaultProcessor();
    }

    @Override
    public String execute(Map<String, String> parameters, String bodyContent, ConversionContext conversionContext) {
        // Read before the try so the catch block can still build the fallback link.
        String url = parameters.get("url");
        try {
            Processor processor = getProcessor(parameters);
            String result = processor.process(parameters);
            log.debug(getClass().getSimpleName() + " execute result: {}", result);

            return result;
        } catch (Exception e) {

            log.error(e.getMessage(), e);

            return DefaultProcessor.getRawLink(url);
        }
    }

    protected Processor getProcessor(Map<String, String> parameters) {
        // Stays selected when the license is valid but the main processor rejects the parameters.
        Processor processor = defaultProcessor;

        // Runs on every execution, so each render checks the license and logs its result.
        if (licenseManager.isLicensed()) {
            if (mainProcessor.canProcess(parameters)) {
                processor = mainProcessor;
            }
        } else {
            processor = noLicenseProcessor;
        }
        return processor;
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

}
