package com.velnezo.confluence.microsoftteams.notifier.model;

import com.velnezo.model.AbstractPluginEntity;

/**
 * An analytics record of the notifier, as the analytics repository keeps it.
 */
public class AnalyticsModel extends AbstractPluginEntity {
}
