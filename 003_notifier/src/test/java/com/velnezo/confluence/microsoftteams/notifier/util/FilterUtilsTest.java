package com.velnezo.confluence.microsoftteams.notifier.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnezo.confluence.microsoftteams.notifier.model.MatchingStrategy;
import com.velnezo.confluence.microsoftteams.notifier.util.FilterUtils.CheckStrategy;
import com.velnezo.model.User;

import java.util.List;

import org.junit.jupiter.api.Test;

class FilterUtilsTest {

    @Test
    void filtersByAuthorGroupAndLabel() {
        List<User> authors = List.of(new User("alice"), new User("bob"));
        // Users match by key: bob with a display name still matches the listed bob.
        assertTrue(FilterUtils.isUserAccepted(authors, new User("bob", "Bob B"), "Author"));
        assertFalse(FilterUtils.isUserAccepted(authors, new User("carol"), "Author"));
        // A user without a key fails a non-empty list, while an empty list accepts anyone.
        assertFalse(FilterUtils.isUserAccepted(authors, new User(), "Author"));
        assertTrue(FilterUtils.isUserAccepted(List.of(), new User(), "Author"));
        // NOT_CONTAINS turns the check round: a listed user is rejected, and one without a key
        // passes.
        assertFalse(FilterUtils.isUserAccepted(authors, new User("alice"), "Ignored", CheckStrategy.NOT_CONTAINS));
        assertTrue(FilterUtils.isUserAccepted(authors, new User(), "Ignored", CheckStrategy.NOT_CONTAINS));
        // One matching user among several is enough.
        assertTrue(FilterUtils.isUsersAccepted(authors, List.of(new User("carol"), new User("alice")), "Commentators"));

        assertTrue(FilterUtils.isGroupAccepted(List.of("devs"), List.of("users", "devs")));
        assertFalse(FilterUtils.isGroupAccepted(List.of("devs"), List.of("users")));
        // Null groups count as no groups, and an empty required list accepts even these.
        assertFalse(FilterUtils.isGroupAccepted(List.of("devs"), null));
        assertTrue(FilterUtils.isGroupAccepted(List.of(), null));

        // Labels are compared ignoring case; ALL needs every configured label, and extra labels on
        // the content don't matter.
        assertTrue(FilterUtils.isLabelAccepted(List.of("Api", "docs"), MatchingStrategy.ALL, List.of("docs", "api", "x")));
        assertFalse(FilterUtils.isLabelAccepted(List.of("api", "docs"), MatchingStrategy.ALL, List.of("api")));
        assertTrue(FilterUtils.isLabelAccepted(List.of("api", "docs"), MatchingStrategy.ANY, List.of("API")));
        // ANY fails on content with no labels, while an empty configured list passes even under
        // ALL.
        assertFalse(FilterUtils.isLabelAccepted(List.of("api"), MatchingStrategy.ANY, List.of()));
        assertTrue(FilterUtils.isLabelAccepted(List.of(), MatchingStrategy.ALL, List.of()));
    }
}
