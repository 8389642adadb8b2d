/*
 * Wraps the tasklist search-parameters object, which is created reflectively through the class
 * loader of the given InlineTaskService. Each setter writes one named bean property through
 * commons-beanutils, and getSearchParamsObj returns the finished object. @SneakyThrows rethrows
 * checked reflection exceptions unchecked, so a missing class, an unknown property or a type
 * mismatch fails at the call that causes it.
 */
package com.velnezo.confluence.microsoftteams.notifier.report.taskremind;

import com.atlassian.confluence.plugins.tasklist.TaskStatus;
import com.atlassian.confluence.plugins.tasklist.service.InlineTaskService;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.SneakyThrows;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.PropertyUtilsBean;

public class SearchTaskParameters {

    @Getter
    private final Object searchParamsObj;

    private final PropertyUtilsBean propertyUtils;

    // The task list class is loaded through the service's class loader, so it is accessed reflectively
    @SneakyThrows
    public SearchTaskParameters(InlineTaskService inlineTaskService) {
        Class<?> clazz = inlineTaskService.getClass().getClassLoader().loadClass("com.atlassian.confluence.plugins.tasklist.search.SearchTaskParameters");
        // Class.newInstance needs an accessible no-argument constructor. Any exception that
        // constructor throws passes through unchanged.
        searchParamsObj = clazz.newInstance();
        // Uses the PropertyUtilsBean of the shared default BeanUtilsBean instance. It sets
        // properties through their public setters without type conversion.
        propertyUtils = BeanUtilsBean.getInstance().getPropertyUtils();
    }

    @SneakyThrows
    public void setPageSize(int pageSize) {
        // The int is boxed to Integer before reflection looks up the matching setter.
        propertyUtils.setProperty(searchParamsObj, "pageSize", pageSize);
    }

    @SneakyThrows
    public void setPageIndex(int pageIndex) {
        propertyUtils.setProperty(searchParamsObj, "pageIndex", pageIndex);
    }

    @SneakyThrows
    public void setAssigneeUserKeys(List<String> assigneesUsers) {
        propertyUtils.setProperty(searchParamsObj, "assigneeUserKeys", assigneesUsers);
    }

    @SneakyThrows
    public void setCreatorUserKeys(List<String> creatorsUsers) {
        propertyUtils.setProperty(searchParamsObj, "creatorUserKeys", creatorsUsers);
    }

    @SneakyThrows
    public void setStatus(TaskStatus taskStatus) {
        propertyUtils.setProperty(searchParamsObj, "status", taskStatus);
    }

    @SneakyThrows
    public void setSpaceIds(List<Long> spaceIds) {
        propertyUtils.setProperty(searchParamsObj, "spaceIds", spaceIds);
    }

    @SneakyThrows
    public void setSortParameters(SearchTaskSortParameter searchTaskSortParameter) {
        // Stores the inner reflective sort object, not the wrapper. A null argument throws
        // NullPointerException here.
        propertyUtils.setProperty(searchParamsObj, "sortParameters", searchTaskSortParameter.getSearchSortParamsObj());
    }

    @SneakyThrows
    public void setStartDueDate(Date date) {
        propertyUtils.setProperty(searchParamsObj, "startDueDate", date);
    }

    @SneakyThrows
    public void setEndDueDate(Date date) {
        propertyUtils.setProperty(searchParamsObj, "endDueDate", date);
    }

    @SneakyThrows
    public void setStartCreatedDate(Date date) {
        propertyUtils.setProperty(searchParamsObj, "startCreatedDate", date);
    }

    @SneakyThrows
    public void setDisplayedPages(int displayedPages) {
        propertyUtils.setProperty(searchParamsObj, "displayedPages", displayedPages);
    }
}
