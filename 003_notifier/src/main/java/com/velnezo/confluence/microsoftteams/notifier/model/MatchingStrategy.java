/*
 * Two-value option stored by label and topic filters: ALL or ANY.
 */
package com.velnezo.confluence.microsoftteams.notifier.model;

public enum MatchingStrategy {
    ALL,
    ANY
}
