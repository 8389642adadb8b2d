package com.velnezo.model.teams;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * What a Teams card says: a title, a description, an optional heading over the sections, the
 * sections (items that can be shown and hidden) and the buttons (actions).
 */
@Getter
public class MessageData {
    private final String title;
    private final String description;
    private final String sectionsTitle;
    /**
     * The lists are final but mutable: items and actions are added after construction.
     */
    private final List<Item> items = new ArrayList<>();
    private final List<Action> actions = new ArrayList<>();

    public MessageData(String title, String description, String sectionsTitle) {
        this.title = title;
        this.description = description;
        this.sectionsTitle = sectionsTitle;
    }

    /**
     * A section: its title, and content lines hidden behind the show text unless expanded. A line
     * is a String or a row of {@link WidthContent} cells.
     */
    @Getter
    @Setter
    public static class Item {
        private final String id;
        private final String title;
        private final String showText;
        private final String hideText;
        /**
         * Each element is a String or a row of WidthContent cells; the wildcard lets both fit.
         */
        private final List<?> content;
        /**
         * False by default, so a section starts collapsed.
         */
        private boolean expanded;

        public Item(String id, String title, String showText, String hideText, List<?> content) {
            this.id = id;
            this.title = title;
            this.showText = showText;
            this.hideText = hideText;
            this.content = content;
        }
    }

    /**
     * A button that opens a URL.
     */
    @Getter
    @AllArgsConstructor
    public static class Action {
        private final String text;
        private final String url;
    }

    /**
     * A cell of a content row; a blank width stretches.
     */
    @Getter
    @Builder
    public static class WidthContent {
        private final String text;
        private final String width;
    }
}
