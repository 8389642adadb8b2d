/*
 * Contract for rendering macro parameters as HTML, with a shared lookup of the url entry.
 */
package com.velnezo.confluence.common.processor;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.Map;

public interface Processor {

    boolean canProcess(Map<String, String> parameters);

    String process(Map<String, String> parameters, ConversionContext conversionContext);

    default String getUrl(Map<String, String> parameters) {
        // Null when the key is absent.
        return parameters.get("url");
    }
}
