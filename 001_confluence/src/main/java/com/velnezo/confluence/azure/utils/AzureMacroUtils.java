/*
 * Static helpers for the Azure work item macro: they read macro parameters (the field list and
 * integer options), turn a work item response into a template model with state colour, icon and
 * assignee, fetch a project's field definitions with a fallback, and render a template into a
 * string. The methods share no state. A caller would typically read parameters, build the model
 * with workItemToModel, and then pass that model to render.
 */
package com.velnezo.confluence.azure.utils;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.velnezo.confluence.azure.component.AzureRestClient;
import com.velnezo.confluence.azure.model.FieldsResponse;
import com.velnezo.confluence.azure.model.GeneralRequest;
import com.velnezo.confluence.azure.model.IconProperty;
import com.velnezo.confluence.azure.model.User;
import com.velnezo.confluence.azure.model.WorkItemResponse;
import com.velnezo.confluence.azure.rest.WorkItemFieldsController;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class AzureMacroUtils {

    /**
     * Reads the comma-separated "fields" parameter, splitting on commas with any surrounding
     * whitespace. The LinkedHashSet keeps the given order and drops duplicates. For example, "
     * System.Title , System.State,System.Id " becomes [System.Title, System.State].
     */
    public static Set<String> getFieldsToDisplay(Map<String, String> parameters) {
        String val = parameters.get("fields");
        Set<String> fields = new LinkedHashSet();
        if (StringUtils.isNotBlank(val)) {
            fields.addAll(Arrays.asList(val.trim().split("\\s*,\\s*")));
        }
        // System.Id is always removed from the list. If that leaves the set empty (for example
        // when only "System.Id" was given), the default field keys are used instead.
        fields.remove("System.Id");

        if (fields.isEmpty()) {
            fields.addAll(WorkItemFieldsController.DEFAULT_PARAMETERS.keySet());
        }
        return fields;
    }

    /**
     * Any exception from the renderer is logged, and the fixed text "Can't render" is returned in
     * place of the output.
     */
    public static String render(TemplateRenderer renderer, Map<String, Object> model, String template) {
        try {
            log.debug("Model for rendering: {}", model);
            StringWriter stringWriter = new StringWriter();

            renderer.render(template, model, stringWriter);

            stringWriter.flush();
            stringWriter.close();
            return stringWriter.getBuffer().toString();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return "Can't render";
    }

    public static Map<String, Object> workItemToModel(WorkItemResponse workItemResponse) {
        String workItemId = String.valueOf(workItemResponse.getId());
        String url = workItemResponse.getLinks().getHtml().getHref();
        Map<String, Object> workItemFields = workItemResponse.getFields();
        // Makes sure the fields map holds an assignee, so the template sees one both in "assignee"
        // and inside "workItemFields" when the work item has none.
        workItemFields.computeIfAbsent("System.AssignedTo", p -> User.unassignedUser());
        IconProperty iconProperty = IconProperty.fromWorkItemType((String) workItemFields.get("System.WorkItemType"));
        Map<String, Object> model = new HashMap();
        model.put("workItemId", workItemId);
        model.put("iconProperty", iconProperty);
        model.put("stateColour", getStateColour((String) workItemFields.get("System.State")));
        model.put("assignee", workItemFields.getOrDefault("System.AssignedTo", User.unassignedUser()));
        model.put("title", workItemFields.get("System.Title"));
        model.put("state", workItemFields.get("System.State"));

        model.put("url", url);
        model.put("workItemFields", workItemFields);
        return model;
    }

    /**
     * Returns an "R, G, B" string. For example, "Active" gives "0, 122, 204"; any other state,
     * including null, keeps the grey "178, 178, 178".
     */
    public static String getStateColour(String workItemState) {
        String stateColour = "178, 178, 178";
        if (Arrays.asList("Doing", "Ready", "Active").contains(workItemState)) {
            stateColour = "0, 122, 204";
        }
        return stateColour;
    }

    public static Map<String, FieldsResponse.Field> getAllFields(AzureRestClient azureRestClient,
                                                                 String baseUrl,
                                                                 String token,
                                                                 String organizationID,
                                                                 String projectName,
                                                                 Map<String, FieldsResponse.Field> defaultFields) {
        try {
            GeneralRequest request = new GeneralRequest(organizationID, projectName, null);
            FieldsResponse response = azureRestClient.getFields(
                    baseUrl,
                    token,
                    request
            );

            // Keys each field by its reference name. If two fields share a name, toMap throws
            // IllegalStateException, which lands in the catch below like a failed request does.
            return response
                    .getValue()
                    .stream()
                    .collect(
                            Collectors.toMap(FieldsResponse.Field::getReferenceName, field -> field)
                    );
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // On any failure, the caller's defaultFields map is returned as given.
            return defaultFields;
        }
    }

    /**
     * For example, "12" gives 12, while a blank, missing or non-numeric value such as "abc" gives
     * defaultValue.
     */
    public static Integer getIntegerValue(Map<String, String> parameters, String name, Integer defaultValue) {
        Integer value = defaultValue;
        try {
            String parameterValue = parameters.get(name);
            if (StringUtils.isNotBlank(parameterValue)) {
                value = Integer.valueOf(parameterValue);
            }
        } catch (Exception e) {
            // not a number: keep the default value
        }
        return value;
    }

}
