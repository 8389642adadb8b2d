package com.velnezo.confluence.microsoftteams.notifier.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnezo.confluence.microsoftteams.notifier.actions.Source;
import com.velnezo.confluence.microsoftteams.notifier.model.Configuration;
import com.velnezo.confluence.microsoftteams.notifier.model.PayloadParameters;
import com.velnezo.confluence.microsoftteams.notifier.util.DateTimeUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The card JSON the creator builds for a page creation, with and without the view button.
 */
class MicrosoftTeamsEventCreatorTest {

    @Test
    void pageCardIsAnAdaptiveCardWithToggleableFactsAndAViewButton() throws Exception {
        DateTimeUtil dateTimeUtil = mock(DateTimeUtil.class);
        // Fixed date text, so the card does not depend on the clock or locale.
        when(dateTimeUtil.formatDate(any())).thenReturn("1/2/25");
        Configuration withButton = rule(1, true);
        Configuration withoutButton = rule(2, false);
        // Its parameters carry no event.
        Configuration withoutEvent = rule(3, false);
        PageCreateEvent event = new PageCreateEvent(this, page(), false);

        Map<Configuration, String> cards = new MicrosoftTeamsEventCreator(dateTimeUtil).create(List.of(
                parameters(withButton, event), parameters(withoutButton, event), parameters(withoutEvent, null)));
        // A rule without an event still gets a key in the result, mapped to null rather than left
        // out.
        assertTrue(cards.containsKey(withoutEvent) && cards.get(withoutEvent) == null);

        JsonNode message = new ObjectMapper().readTree(cards.get(withButton));
        assertEquals("message", message.get("type").asText());
        JsonNode attachment = message.get("attachments").get(0);
        assertEquals("application/vnd.microsoft.card.adaptive", attachment.get("contentType").asText());
        JsonNode card = attachment.get("content");
        assertEquals("AdaptiveCard", card.get("type").asText());
        JsonNode body = card.get("body");
        // Body 0 is the summary with a Markdown link to the page and the full name. Body 1 is the
        // linked title alone.
        assertEquals("Page '[Home](http://c/display/DS/Home)' was created by Ann.", body.get(0).get("text").asText());
        assertEquals("[Home](http://c/display/DS/Home)", body.get(1).get("text").asText());
        // Body 2 holds a header row, whose second column toggles the facts, and then the facts
        // container.
        JsonNode facts = body.get(2).get("items");
        JsonNode toggle = facts.get(0).get("columns").get(1);
        assertEquals("Action.ToggleVisibility", toggle.get("selectAction").get("type").asText());
        assertEquals("Show", toggle.get("items").get(0).get("text").asText());
        JsonNode content = facts.get(1);
        // The toggle targets this id, and the facts start hidden.
        assertEquals("cardContent-facts", content.get("id").asText());
        assertEquals(false, content.get("isVisible").asBoolean());
        JsonNode firstRow = content.get("items").get(0).get("columns");
        // Fact labels sit in a fixed 100px column.
        assertEquals("100px", firstRow.get(0).get("width").asText());
        assertEquals("**Updated at**", firstRow.get(0).get("items").get(0).get("text").asText());
        // With the button on, the only action opens the page at base URL plus URL path.
        JsonNode action = card.get("actions").get(0);
        assertEquals("Action.OpenUrl", action.get("type").asText());
        assertEquals("View Page", action.get("title").asText());
        assertEquals("http://c/display/DS/Home", action.get("url").asText());

        // With the button off, the actions are empty or absent. A missing node also counts as
        // empty.
        assertTrue(new ObjectMapper().readTree(cards.get(withoutButton)).at("/attachments/0/content/actions").isEmpty());
    }

    private static Configuration rule(int id, boolean viewButton) {
        Configuration rule = new Configuration();
        rule.setId(id);
        rule.setViewActionsButton(viewButton);
        return rule;
    }

    private static PayloadParameters parameters(Configuration rule, Object event) {
        // The view flag is copied from the rule, so each card follows its own rule.
        return new PayloadParameters().setConfiguration(rule).setEvent(event).setSource(Source.PAGE_CREATED)
                .setViewActions(rule.isViewActionsButton()).setBaseUrl("http://c");
    }

    private static Page page() {
        // The card text must use the full name, not the user name.
        ConfluenceUser ann = mock(ConfluenceUser.class);
        when(ann.getFullName()).thenReturn("Ann");
        when(ann.getName()).thenReturn("ann");
        Space space = new Space("DS");
        space.setName("Docs");
        Page page = new Page();
        page.setId(7);
        page.setTitle("Home");
        page.setSpace(space);
        page.setCreator(ann);
        page.setLastModifier(ann);
        page.setLastModificationDate(new Date());
        page.setUrlPath("/display/DS/Home");
        return page;
    }
}
