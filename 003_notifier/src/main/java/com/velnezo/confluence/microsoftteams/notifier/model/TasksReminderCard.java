/*
 * Builds the JSON body of an Adaptive Card that reminds about a set of Confluence tasks: an
 * emphasised title row, then one collapsible section for CHECKED tasks and one for UNCHECKED
 * tasks. The constructor splits the tasks by status and passes the title and each section to the
 * inherited addToBody. Each section header holds a clickable column whose Action.ToggleVisibility
 * targets element ids built from a section id ("complete" or "incomplete"), and those ids must
 * match the ones set on the arrow images and the hidden task list. Tasks whose status is neither
 * CHECKED nor UNCHECKED appear in neither section.
 */
package com.velnezo.confluence.microsoftteams.notifier.model;

import com.atlassian.confluence.plugins.tasklist.Task;
import com.atlassian.confluence.plugins.tasklist.TaskStatus;
import com.atlassian.sal.api.message.I18nResolver;
import com.velnezo.confluence.microsoftteams.notifier.components.ConfluenceTaskBodyFormatter;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TasksReminderCard extends AdaptiveCard {
  private final ConfluenceTaskBodyFormatter confluenceTaskBodyFormatter;
  private final I18nResolver i18nResolver;

  public TasksReminderCard(
      Set<Task> tasks,
      String configurationName,
      ConfluenceTaskBodyFormatter confluenceTaskBodyFormatter,
      I18nResolver i18nResolver)
      throws JSONException {
    this.confluenceTaskBodyFormatter = confluenceTaskBodyFormatter;
    this.i18nResolver = i18nResolver;
    // For a null or empty set, only the two fields are stored, so no title or section is added to
    // the body.
    if (tasks == null || tasks.size() == 0) {
      return;
    }
    addToBody(createTitleContainer(configurationName));
    List<Task> completeTasks =
        tasks.stream()
            .filter(t -> t.getStatus() == TaskStatus.CHECKED)
            .collect(Collectors.toList());
    // When no task is CHECKED, the helper returns null and that null is passed straight to
    // addToBody.
    addToBody(createCompleteTasksContainer(completeTasks));
    List<Task> incompleteTasks =
        tasks.stream()
            .filter(t -> t.getStatus() == TaskStatus.UNCHECKED)
            .collect(Collectors.toList());
    addToBody(createIncompleteTasksContainer(incompleteTasks));
  }

  /**
   * Returns null for an empty list. Otherwise it builds a section whose id "complete" keys its
   * toggle targets.
   */
  private JSONObject createCompleteTasksContainer(List<Task> tasks) throws JSONException {
    if (tasks == null || tasks.size() == 0) {
      return null;
    }
    String completeTasksString =
        i18nResolver.getText("com.velnezo.confluence.microsoft.teams.tasks.complete");
    return createTasksContainer(tasks, "complete", completeTasksString);
  }

  /**
   * Same as the complete-tasks helper, but with id "incomplete" so the two sections' element ids
   * never collide.
   */
  private JSONObject createIncompleteTasksContainer(List<Task> tasks) throws JSONException {
    if (tasks == null || tasks.size() == 0) {
      return null;
    }
    String incompleteTasksString =
        i18nResolver.getText("com.velnezo.confluence.microsoft.teams.tasks.incomplete");
    return createTasksContainer(tasks, "incomplete", incompleteTasksString);
  }

  /**
   * Creates container that contains title and list of tasks
   *
   * @param tasks list of tasks
   * @param title header text shown above the list
   * @return Container
   */
  private JSONObject createTasksContainer(List<Task> tasks, String id, String title)
      throws JSONException {
    if (tasks == null || tasks.size() == 0) {
      return null;
    }
    // The id must differ between sections in one card, because it forms the element ids that this
    // section's toggle targets.
    JSONObject container = new JSONObject();
    JSONArray items = new JSONArray();

    container.put("type", "Container");
    container.put("items", items);

    // header
    JSONObject headerItem = new JSONObject();
    headerItem.put("type", "ColumnSet");
    JSONArray columns = new JSONArray();
    // The header shows the localized title plus the count. For example, a title "Complete" with 3
    // tasks gives "Complete (3)".
    columns.put(createTextColumn(title + " (" + tasks.size() + ")", "Medium"));
    columns.put(createToggleVisibilityColumn(id));
    headerItem.put("columns", columns);
    items.put(headerItem);

    // This list starts hidden and becomes visible only through the toggle column added above.
    JSONObject listContainerItem = createTasksListContainer(id, tasks);
    items.put(listContainerItem);

    return container;
  }

  private JSONObject createTitleContainer(String configurationName) throws JSONException {
    JSONObject container = new JSONObject();
    JSONArray items = new JSONArray();

    container.put("type", "Container");
    container.put("spacing", "Large");
    container.put("style", "emphasis");
    container.put("items", items);
    container.put("bleed", true);

    JSONObject item = new JSONObject();
    JSONArray columns = new JSONArray();

    item.put("type", "ColumnSet");
    item.put("columns", columns);

    String title =
        i18nResolver.getText("com.velnezo.confluence.microsoft.teams.reports.task.reminder.title");
    // A null name leaves the bare localized title. A name "Weekly" yields "<title> - Weekly".
    if (configurationName != null) {
      title += " - " + configurationName;
    }
    columns.put(createTextColumn(title, "Large"));

    items.put(item);
    return container;
  }

  private JSONObject createTextColumn(String text, String size) throws JSONException {
    JSONObject column = new JSONObject();
    JSONArray items = new JSONArray();
    JSONObject item = new JSONObject();

    item.put("type", "TextBlock");
    item.put("text", text);
    item.put("wrap", true);
    // A null size omits the key, leaving the renderer's default size.
    if (size != null) {
      item.put("size", size);
    }
    item.put("weight", "Bolder");
    items.put(item);

    column.put("items", items);
    column.put("type", "Column");
    return column;
  }

  /**
   * Clicking the column flips three elements at once. The down arrow has no isVisible key and so
   * starts shown, while the up arrow and the list start hidden. Each click therefore shows exactly
   * one arrow matching the list's state.
   */
  private JSONObject createToggleVisibilityColumn(String id) throws JSONException {
    JSONObject column = new JSONObject();
    column.put("type", "Column");
    column.put("spacing", "Small");

    JSONObject selectAction = new JSONObject();

    selectAction.put("type", "Action.ToggleVisibility");
    selectAction.put("title", "expand");

    JSONArray targetElements = new JSONArray();
    // For id "complete" the targets are "contentcomplete", "downcomplete" and "upcomplete",
    // matching the ids set below and in createTasksListContainer.
    targetElements.put("content" + id);
    targetElements.put("down" + id);
    targetElements.put("up" + id);
    selectAction.put("targetElements", targetElements);
    column.put("selectAction", selectAction);
    column.put("verticalContentAlignment", "Center");
    JSONArray items = new JSONArray();
    JSONObject item = new JSONObject();

    item.put("type", "Image");
    item.put("id", "down" + id);
    item.put("url", "https://adaptivecards.io/content/down.png");
    item.put("width", "20px");
    item.put("altText", "Details collapsed");

    items.put(item);

    item = new JSONObject();
    item.put("type", "Image");
    item.put("id", "up" + id);
    item.put("url", "https://adaptivecards.io/content/up.png");
    item.put("width", "20px");
    item.put("altText", "Details expanded");
    // Hidden at first to match the collapsed list; the toggle swaps it with the down arrow.
    item.put("isVisible", false);

    items.put(item);
    column.put("items", items);
    column.put("width", "auto");
    return column;
  }

  private JSONObject createTasksListContainer(String id, List<Task> tasks) throws JSONException {
    JSONObject container = new JSONObject();

    container.put("type", "Container");
    // This id is the "content" target of the toggle, so it must use the same prefix as
    // createToggleVisibilityColumn.
    container.put("id", "content" + id);
    container.put("isVisible", false);

    JSONArray items = new JSONArray();
    JSONObject item = new JSONObject();

    item.put("type", "Container");
    JSONArray subItems = new JSONArray();

    // Each task becomes one subtle, wrapping TextBlock whose text comes from the formatter, in the
    // order of the filtered list.
    for (Task task : tasks) {
      String taskBody = confluenceTaskBodyFormatter.parseTaskBody(task);
      JSONObject subItem = new JSONObject();
      subItem.put("type", "TextBlock");
      subItem.put("text", taskBody);
      subItem.put("isSubtle", true);
      subItem.put("wrap", true);
      subItems.put(subItem);
    }
    item.put("items", subItems);
    items.put(item);

    container.put("items", items);
    return container;
  }
}
