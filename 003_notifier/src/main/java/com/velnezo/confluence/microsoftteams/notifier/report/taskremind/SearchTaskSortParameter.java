/*
 * Builds a tasklist SearchTaskSortParameter instance through the InlineTaskService's class loader
 * and exposes it through getSearchSortParamsObj. SearchTaskParameters.setSortParameters then
 * passes that object into the search parameters. Checked reflection errors are rethrown unchecked
 * by @SneakyThrows.
 */
package com.velnezo.confluence.microsoftteams.notifier.report.taskremind;

import com.atlassian.confluence.plugins.tasklist.service.InlineTaskService;

import java.lang.reflect.Constructor;

import lombok.Getter;
import lombok.SneakyThrows;

public class SearchTaskSortParameter {
    @Getter
    private final Object searchSortParamsObj;

    // Builds a descending due date sort parameter reflectively via the service's class loader
    @SneakyThrows
    public SearchTaskSortParameter(InlineTaskService inlineTaskService) {
        Class<?> clazzSortColumn = inlineTaskService.getClass().getClassLoader().loadClass("com.atlassian.confluence.plugins.tasklist.search.SortColumn");
        // Stays null if the loaded class is not an enum or has no DUE_DATE constant. In that case
        // null is passed to the constructor below.
        Enum sortColumnEnum= null;

        if (clazzSortColumn.isEnum()) {
            for(Object columnConstant: clazzSortColumn.getEnumConstants()){
                Enum<?> columnEnumConstant = (Enum<?>) columnConstant;
                // Constants are matched by name() because the enum type is only known at run time.
                if(columnEnumConstant.name().equals("DUE_DATE")){
                    sortColumnEnum = columnEnumConstant;
                    break;
                }
            }
        }

        Class<?> clazzSortOrder = inlineTaskService.getClass().getClassLoader().loadClass("com.atlassian.confluence.plugins.tasklist.search.SortOrder");
        // Stays null unless a constant named DESCENDING is found.
        Enum sortOrderEnum = null;

        if (clazzSortOrder.isEnum()) {
            for(Object orderConstant: clazzSortOrder.getEnumConstants()){
                Enum<?> orderEnumConstant = (Enum<?>) orderConstant;
                if(orderEnumConstant.name().equals("DESCENDING")){
                    sortOrderEnum = orderEnumConstant;
                    break;
                }
            }
        }

        Class<?> clazzSort = inlineTaskService.getClass().getClassLoader().loadClass("com.atlassian.confluence.plugins.tasklist.search.SearchTaskSortParameter");
        // Needs a public constructor taking exactly the column and order types. Otherwise
        // NoSuchMethodException is thrown.
        Constructor<?> cons = clazzSort.getConstructor(clazzSortColumn, clazzSortOrder);

        this.searchSortParamsObj = cons.newInstance(sortColumnEnum, sortOrderEnum);
    }
}
