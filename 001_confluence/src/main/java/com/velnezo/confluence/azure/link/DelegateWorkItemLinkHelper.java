/*
 * Resolves work item links by trying the plain work item, sprint and board helpers in that order.
 */
package com.velnezo.confluence.azure.link;

import java.util.Arrays;

public class DelegateWorkItemLinkHelper extends DelegateLinkHelper {

    public DelegateWorkItemLinkHelper() {
        super(Arrays.asList(
                new WorkItemLinkHelper(),
                new SprintWorkItemLinkHelper(),
                new BoardWorkItemLinkHelper()));
    }
}
