package com.velnezo.confluence.common.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.sal.api.message.I18nResolver;
import com.velnezo.confluence.common.LicenseManager;
import com.velnezo.confluence.common.processor.DefaultProcessor;
import com.velnezo.confluence.common.processor.NoLicenseProcessor;
import com.velnezo.confluence.common.processor.Processor;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Renders a macro by delegating to a processor chosen from license state and parameters.
 */
@Slf4j
public abstract class AbstractMacro<T extends Processor> implements Macro {
    protected final T mainProcessor;
    protected final LicenseManager licenseManager;
    protected final Processor noLicenseProcessor;
    protected Processor defaultProcessor;

    protected AbstractMacro(T processor,
                            LicenseManager licenseManager,
                            I18nResolver i18nResolver) {
        this.mainProcessor = processor;
        this.licenseManager = licenseManager;
        this.noLicenseProcessor = new NoLicenseProcessor(i18nResolver);
        // Called from the constructor, so a subclass override runs before the subclass's own
        // fields are set.
        this.defaultProcessor = getDefaultProcessor();
    }

    protected Processor getDefaultProcessor() {
        return new DefaultProcessor();
    }

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) {
        String result;
        // Read before processing so the fallback link is available if anything below throws.
        final String url = getUrl(parameters);
        try {
            Processor processor = getProcessor(parameters);
            result = processor.process(parameters, conversionContext);
            log.debug(this.getClass().getSimpleName() + " execute result: {}", result);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return DefaultProcessor.getRawLink(url);
        }
        return result;
    }

    protected Processor getProcessor(Map<String, String> parameters) {
        final Processor processor;
        // License is checked first, so an unlicensed plugin never reaches the main processor.
        if (!this.licenseManager.isLicensed()) {
            log.warn("Plugin is not licensed, calling corresponding processor");
            processor = noLicenseProcessor;
        } else if (mainProcessor.canProcess(parameters)) {
            processor = mainProcessor;
        } else {
            log.warn("Main processor {} can not handle macro {}", mainProcessor.getClass().getSimpleName(), this.getClass().getSimpleName());
            // Falls back when the main processor declines these parameters.
            processor = defaultProcessor;
        }
        return processor;
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    protected String getUrl(Map<String, String> parameters) {
        // Null when the macro has no url parameter; the fallback then receives null.
        return parameters.get("url");
    }
}
