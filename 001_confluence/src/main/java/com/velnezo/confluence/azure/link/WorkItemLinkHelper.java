/*
 * Handles work item links with a whole "_workitems" segment through the inherited parsing; for
 * either example the ID is the segment after edit.
 */
package com.velnezo.confluence.azure.link;

/**
 * URL Example https://{org-name}.visualstudio.com/{project-name}/_workitems/edit/1741
 * https://dev.azure.com/{org-name}/{project-name}/_workitems/edit/4390
 */
public class WorkItemLinkHelper extends AbstractLinkHelper {

    private static final String WORK_ITEMS = "_workitems";

    @Override
    public String getKeyPath() {
        return WORK_ITEMS;
    }
}
