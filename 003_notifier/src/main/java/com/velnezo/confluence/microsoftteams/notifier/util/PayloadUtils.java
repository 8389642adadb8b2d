/*
 * Builds Teams card payloads and trims outgoing message JSON. createToggleableItemsMessage lays
 * out a title, a description and an optional section header, then calls addMessageItems once per
 * item. Each item gets a row whose toggle column shows or hides a content container by element id.
 * toMinimalMessage reparses an already serialized message and keeps only the facts that
 * getFactsToKeep allows for the given source.
 */
package com.velnezo.confluence.microsoftteams.notifier.util;

import com.velnezo.confluence.microsoftteams.notifier.actions.Source;
import com.velnezo.confluence.microsoftteams.notifier.model.payload.AbstractBodyItem;
import com.velnezo.confluence.microsoftteams.notifier.model.payload.Attachment;
import com.velnezo.confluence.microsoftteams.notifier.model.payload.ColumnItem;
import com.velnezo.confluence.microsoftteams.notifier.model.payload.ColumnSet;
import com.velnezo.confluence.microsoftteams.notifier.model.payload.Container;
import com.velnezo.confluence.microsoftteams.notifier.model.payload.Message;
import com.velnezo.confluence.microsoftteams.notifier.model.payload.MicrosoftTeamsActiveCardMessage;
import com.velnezo.confluence.microsoftteams.notifier.model.payload.TextBlock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PayloadUtils {
    private static final Logger log = LoggerFactory.getLogger(PayloadUtils.class);

    private PayloadUtils() {
    }

    /**
     * Returns Markdown link syntax with no escaping, so text "Page" and url "u" give "[Page](u)".
     */
    public static String makeMicrosoftTeamsLink(final String text, final String url) {
        return "[" + text + "]" + "(" + url + ")";
    }

    /**
     * The body holds a bold title, a subtle description, an optional header container and then one
     * container per item, in that order. The finished card is wrapped in an Attachment inside the
     * returned Message.
     */
    public static Message createToggleableItemsMessage(final MessageData messageData) {
        final MicrosoftTeamsActiveCardMessage microsoftTeamsActiveCardMessage = new MicrosoftTeamsActiveCardMessage(messageData.getTitle());
        microsoftTeamsActiveCardMessage.getBody().add(TextBlock.builder()
                .text(messageData.getTitle())
                .wrap(true)
                .weight("Bolder")
                .build());
        microsoftTeamsActiveCardMessage.getBody().add(TextBlock.builder()
                .text(messageData.getDescription())
                .wrap(true)
                .size("Medium")
                .subtle(true)
                .build());

        // A null, empty or whitespace-only sections title adds no header container.
        if (StringUtils.isNotBlank(messageData.getSectionsTitle())) {
            final Container sectionsContainer = Container.builder()
                    .visible(true)
                    .items(new ArrayList<>())
                    .spacing("Large")
                    .style("emphasis")
                    .bleed(true)
                    .build();
            // The container goes into the body before the header is added to it, which works
            // because the same items list is filled afterwards.
            microsoftTeamsActiveCardMessage.getBody().add(sectionsContainer);
            sectionsContainer.getItems().add(
                    new ColumnSet(
                            new ColumnSet.Column(
                                    ColumnItem.builder()
                                            .text(messageData.getSectionsTitle())
                                            .visible(true)
                                            .weight("Bolder")
                                            .build())));
        }
        messageData.getItems().forEach(messageItem ->
                addMessageItems(microsoftTeamsActiveCardMessage.getBody(), messageItem));
        return new Message(new Attachment(microsoftTeamsActiveCardMessage));
    }

    /**
     * Appends one container to body holding a title row, plus a toggle and hidden content when the
     * item has content. Element ids come from the item id, so every item passed in must have a
     * non-null id.
     */
    public static void addMessageItems(final List<AbstractBodyItem> body,
                                       final MessageData.Item messageItem) {
        final List<String> content = messageItem.getContent();
        final Container container = new Container();
        body.add(container);
        final ColumnSet columnSet = new ColumnSet();
        container.getItems().add(columnSet);
        columnSet.getColumns().add(
                new ColumnSet.Column(
                        ColumnItem.builder()
                                .text(messageItem.getTitle())
                                .visible(true)
                                .wrap(true)
                                .build()));
        // Null or empty content gives a title-only row with no toggle and no content container.
        if (CollectionUtils.isEmpty(content)) {
            log.debug("No content for: {}", messageItem.getId());
        } else {
            final ColumnSet.Column toggleColumn = ColumnSet.Column.builder()
                    .width("auto")
                    .spacing("Small")
                    .items(new ArrayList<>())
                    .build();
            // Spaces become underscores, so id "Page Created" yields "cardContent-Page_Created",
            // "chevronDown-Page_Created" and "chevronUp-Page_Created".
            final String typeId = messageItem.getId().replace(" ", "_");
            // These three ids must match the ids given to the two chevron items and the content
            // container below, or the action refers to nothing.
            toggleColumn.setSelectAction(
                    new ColumnSet.SelectAction(
                            "cardContent-" + typeId,
                            "chevronDown-" + typeId,
                            "chevronUp-" + typeId));
            // The show-text item starts visible, and the hide-text item below starts hidden.
            toggleColumn.getItems().add(
                    ColumnItem.builder()
                            .wrap(true)
                            .color("Accent")
                            .visible(true)
                            .id("chevronDown-" + typeId)
                            .text(messageItem.getShowText())
                            .build()
            );
            toggleColumn.getItems().add(
                    ColumnItem.builder()
                            .wrap(true)
                            .color("Accent")
                            .visible(false)
                            .id("chevronUp-" + typeId)
                            .text(messageItem.getHideText())
                            .build()
            );
            columnSet.getColumns().add(toggleColumn);

            // Each content string becomes its own wrapped, non-subtle TextBlock, kept in the
            // list's order.
            final List<AbstractBodyItem> items = content.stream().map(
                    item -> TextBlock.builder()
                            .text(item)
                            .subtle(false)
                            .wrap(true)
                            .build()).collect(Collectors.toList());
            // Content starts hidden under the id that the select action targets.
            container.getItems().add(
                    Container.builder()
                            .id("cardContent-" + typeId)
                            .visible(false)
                            .items(items)
                            .build());
        }
    }

    /**
     * Returns the message reserialized with its sections trimmed for the source, or the input
     * unchanged if anything throws. For COMMENT_CREATED, sections
     * [{facts:[{name:"Comment"},{name:"Page"}]}] become [{facts:[{name:"Comment"}]}]. For a source
     * with no kept facts, the sections key is removed.
     */
    public static String toMinimalMessage(final String message, final Source source) {
        try {
            final JSONObject jsonObject = new JSONObject(message);
            final Set<String> factsToKeep = getFactsToKeep(source);
            if (factsToKeep.isEmpty()) {
                jsonObject.remove("sections");
            } else {
                // A missing or non-array sections value leaves the JSON as parsed.
                final JSONArray array = jsonObject.optJSONArray("sections");
                if (array != null) {
                    // Replace all sections with one holding the kept facts of the first section that has facts
                    for (int i = 0; i < array.length(); i++) {
                        // A section entry that is not an object makes this chain throw, so the
                        // catch returns the original message.
                        final JSONArray facts = array.optJSONObject(i).optJSONArray("facts");
                        if (facts == null) {
                            continue;
                        }
                        final JSONArray newFacts = new JSONArray();
                        for (int j = 0; j < facts.length(); j++) {
                            final JSONObject fact = facts.getJSONObject(j);
                            // A fact without a string name throws here, which also falls back to
                            // the original message.
                            if (factsToKeep.contains(fact.getString("name"))) {
                                newFacts.put(fact);
                            }
                        }
                        // The replacement section carries only facts, so other keys of the
                        // original section are dropped.
                        final JSONObject detailsSection = new JSONObject();
                        detailsSection.put("facts", newFacts);
                        final JSONArray sections = new JSONArray();
                        sections.put(detailsSection);
                        jsonObject.put("sections", sections);
                        // If no section has a facts array, the loop ends without replacing
                        // anything and the sections stay as they were.
                        break;
                    }
                }
            }
            return jsonObject.toString();
        } catch (final Exception e) {
            // Any exception, including invalid input JSON, is logged at warn and falls through to
            // return the original.
            log.warn(e.getMessage(), e);
        }
        return message;
    }

    /**
     * Builds a new set on each call. Only the two comment sources keep the "Comment" fact, and
     * every other source gets an empty set.
     */
    private static Set<String> getFactsToKeep(final Source source) {
        final Set<String> result = new HashSet<>();
        switch (source) {
            case COMMENT_CREATED:
            case COMMENT_UPDATED:
                result.add("Comment");
                break;
            default:
                break;
        }
        return result;
    }

}
