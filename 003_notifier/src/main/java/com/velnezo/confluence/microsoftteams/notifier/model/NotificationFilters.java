/*
 * Holds notification filters: groups and users to include or exclude, labels and topics each with
 * its own matching strategy, and a parent page id. Users are stored as User objects, and the key
 * lists are derived from them on demand. Those derived key properties are in the ignore list, so
 * Jackson neither writes them nor reads them back.
 */
package com.velnezo.confluence.microsoftteams.notifier.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true, value = {
        "includeUserKeys",
        "excludeUserKeys"
})
public class NotificationFilters {

    private List<String> includeGroupNames = new ArrayList<>();
    private List<User> includeUsers = new ArrayList<>();

    private List<String> excludeGroupNames = new ArrayList<>();
    private List<User> excludeUsers = new ArrayList<>();

    private MatchingStrategy labelMatchingStrategy = MatchingStrategy.ALL;
    private List<String> labels = new ArrayList<>();

    private List<String> topics = new ArrayList<>();
    private MatchingStrategy topicMatchingStrategy = MatchingStrategy.ALL;

    private String parentPageId = null;

    // Builds a new list on every call; a null includeUsers gives an empty list, and users with
    // keys a and b give [a, b].
    public List<String> getIncludeUserKeys() {
        return Optional.ofNullable(includeUsers)
                .map(users -> users.stream()
                        .map(User::getUserKey)
                        .collect(Collectors.toList()))
                .orElse(new ArrayList<>());
    }

    // Same derivation as the include keys, from excludeUsers.
    public List<String> getExcludeUserKeys() {
        return Optional.ofNullable(excludeUsers)
                .map(users -> users.stream()
                        .map(User::getUserKey)
                        .collect(Collectors.toList()))
                .orElse(new ArrayList<>());
    }
}
