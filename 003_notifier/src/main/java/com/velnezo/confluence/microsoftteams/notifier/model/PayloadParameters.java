/*
 * Bundles the inputs for building a notification payload: configuration, triggering event, base
 * URL, source and whether view actions are shown. Setters return this, so calls can be chained.
 */
package com.velnezo.confluence.microsoftteams.notifier.model;

import com.velnezo.confluence.microsoftteams.notifier.actions.Source;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
public class PayloadParameters {
    private Configuration configuration;
    private Object event;
    private String baseUrl;
    private Source source;
    /**
     * Defaults to true unless a caller turns it off.
     */
    private boolean viewActions = true;
}
