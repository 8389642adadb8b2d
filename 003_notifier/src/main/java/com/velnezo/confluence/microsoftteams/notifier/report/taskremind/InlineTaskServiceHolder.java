/*
 * Makes the InlineTaskService available as a Spring component. Because the import is optional, the
 * field stays null when no such service exists, so callers must check the getter's result.
 */
package com.velnezo.confluence.microsoftteams.notifier.report.taskremind;

import com.atlassian.confluence.plugins.tasklist.service.InlineTaskService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class InlineTaskServiceHolder {
    @Getter
    @Autowired(required = false)
    @ComponentImport
    private InlineTaskService inlineTaskService;
}
