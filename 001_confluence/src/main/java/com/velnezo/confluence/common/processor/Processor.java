/*
 * Contract for macro renderers: canProcess tests the parameters, process returns HTML for the url
 * parameter.
 */
package com.velnezo.confluence.common.processor;

import java.util.Map;

public interface Processor {
    boolean canProcess(Map<String, String> parameters);

    String process(Map<String, String> parameters);

    default String getUrl(Map<String, String> parameters) {
        return parameters.get("url");
    }
}
