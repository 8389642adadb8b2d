package com.velnezo.util;

import com.velnezo.model.teams.MessageData;
import com.velnezo.model.teams.payload.Message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the Teams messages: Adaptive Cards whose sections are shown and hidden by a toggle, and
 * whose actions open URLs.
 */
public final class TeamsPayloadUtils {

    private TeamsPayloadUtils() {
    }

    /** Markdown link, e.g. "[Page](url)". */
    public static String makeMicrosoftTeamsLink(String text, String url) {
        return "[" + text + "](" + url + ")";
    }

    /**
     * Title (bold), description (subtle), the sections heading when there is one, one toggleable
     * container per item, and an Action.OpenUrl per action.
     */
    public static Message createToggleableItemsMessage(MessageData messageData) {
        // The order of the body entries is the order in which they are shown on the card.
        List<Object> body = new ArrayList<>();
        body.add(element("TextBlock", "text", messageData.getTitle(), "weight", "Bolder", "wrap", true));
        body.add(element("TextBlock", "text", messageData.getDescription(), "size", "Medium", "isSubtle", true, "wrap", true));
        if (StringUtils.isNotBlank(messageData.getSectionsTitle())) {
            Map<String, Object> heading = element("TextBlock", "text", messageData.getSectionsTitle(), "weight", "Bolder", "isVisible", true);
            body.add(element("Container", "isVisible", true, "spacing", "Large", "style", "emphasis", "bleed", true,
                    "items", List.of(columnSet(List.of(column("stretch", null, List.of(heading)))))));
        }
        // getItems() and getActions() must not be null. Empty lists give a card with no items or
        // buttons.
        messageData.getItems().forEach(item -> body.add(itemContainer(item)));

        List<Object> actions = new ArrayList<>();
        messageData.getActions().forEach(action -> actions.add(element("Action.OpenUrl", "title", action.getText(), "url", action.getUrl())));

        // LinkedHashMap keeps $schema, type and version first in the JSON written.
        Map<String, Object> card = new LinkedHashMap<>();
        card.put("$schema", "http://adaptivecards.io/schemas/adaptive-card.json");
        card.put("type", "AdaptiveCard");
        card.put("version", "1.2");
        card.put("body", body);
        card.put("actions", actions);
        return new Message(card);
    }

    /**
     * The item's title with a Show/Hide toggle, and its content in a container the toggle shows
     * and hides (visible at first when the item is expanded).
     */
    private static Map<String, Object> itemContainer(MessageData.Item item) {
        List<Object> columns = new ArrayList<>();
        columns.add(column("stretch", null, List.of(element("TextBlock", "text", item.getTitle(), "wrap", true, "isVisible", true))));
        List<Object> items = new ArrayList<>();
        items.add(columnSet(columns));
        // An item without content gets only its title row, with no toggle and no content
        // container.
        if (item.getContent() != null && !item.getContent().isEmpty()) {
            // All three element ids share this suffix, so item ids must stay distinct once spaces
            // become underscores. Otherwise one item's toggle also switches another item's
            // elements.
            String id = item.getId().replace(" ", "_");
            // Exactly one of Show and Hide is visible at first, matching the content's starting
            // state.
            Map<String, Object> toggle = column("auto", "Small", List.of(
                    element("TextBlock", "id", "chevronDown-" + id, "text", item.getShowText(), "color", "Accent", "wrap", true, "isVisible", !item.isExpanded()),
                    element("TextBlock", "id", "chevronUp-" + id, "text", item.getHideText(), "color", "Accent", "wrap", true, "isVisible", item.isExpanded())));
            // Toggling these three ids together flips the content and swaps Show for Hide.
            toggle.put("selectAction", element("Action.ToggleVisibility", "title", "expand",
                    "targetElements", List.of("cardContent-" + id, "chevronDown-" + id, "chevronUp-" + id)));
            columns.add(toggle);
            List<Object> lines = new ArrayList<>();
            // A line that is a List becomes a row of WidthContent cells, and any other element
            // type fails the cast. Anything else is shown as text, with null shown as "null".
            item.getContent().forEach(line -> lines.add(line instanceof List ? row((List<?>) line)
                    : element("TextBlock", "text", String.valueOf(line), "isSubtle", false, "wrap", true)));
            items.add(element("Container", "id", "cardContent-" + id, "isVisible", item.isExpanded(), "items", lines));
        }
        return element("Container", "isVisible", true, "items", items);
    }

    /** A content row: one column per {@link MessageData.WidthContent} cell. */
    private static Map<String, Object> row(List<?> cells) {
        List<Object> columns = new ArrayList<>();
        cells.forEach(cell -> {
            MessageData.WidthContent content = (MessageData.WidthContent) cell;
            // A blank width falls back to "stretch".
            columns.add(column(StringUtils.defaultIfBlank(content.getWidth(), "stretch"), null,
                    List.of(element("TextBlock", "text", content.getText(), "wrap", true))));
        });
        return columnSet(columns);
    }

    private static Map<String, Object> columnSet(List<?> columns) {
        return element("ColumnSet", "columns", columns);
    }

    private static Map<String, Object> column(String width, String spacing, List<?> items) {
        Map<String, Object> column = element("Column", "width", width);
        // A null spacing leaves the property out rather than writing null.
        if (spacing != null) {
            column.put("spacing", spacing);
        }
        column.put("items", items);
        return column;
    }

    /** An element of the given type with the given name, value pairs, in order. */
    private static Map<String, Object> element(String type, Object... properties) {
        Map<String, Object> element = new LinkedHashMap<>();
        element.put("type", type);
        // Properties must come in name, value pairs with String names, and an odd count fails on
        // the missing value. A repeated name replaces the earlier value but keeps its position.
        for (int i = 0; i < properties.length; i += 2) {
            element.put((String) properties[i], properties[i + 1]);
        }
        return element;
    }
}
