/*
 * Holds activity statistics for one page or blog post: a count and latest timestamp for each of
 * views, edits, comments and likes, plus per-user tallies and free-form extra info, all serialized
 * by Jackson. Identity is the pair contentType and contentId. That pair drives equals/hashCode and
 * also the string key "TYPE_id". getTag prefers the space key and falls back to that string key.
 * The nested ContentType maps Confluence's content types onto this plugin's two supported kinds.
 */
package com.velnezo.confluence.microsoftteams.notifier.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.velnezo.ao.entity.EntityType;
import com.velnezo.model.AbstractPluginEntity;
import com.velnezo.model.User;

import java.util.HashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = false, of = {"contentType", "contentId"})
@NoArgsConstructor
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@EntityType("CONFIGURATION")
public class StatisticsData extends AbstractPluginEntity {
    public final static String TYPE = "CONFLUENCE_STATISTICS";
    public final static String SPACE_NAME = "spaceName";

    private String spaceKey;
    private String title;
    private String urlPath;

    private ContentType contentType;
    private long contentId;
    private long createTimestamp;

    private int viewCount;
    private long viewTimestamp;
    private int editCount;
    private long editTimestamp;
    private int commentCount;
    private long commentTimestamp;
    private int likeCount;
    private long likeTimestamp;

    private User author;

    private Map<String, Object> additionalInfo = new HashMap<>();
    private UserStatistics userStatistics = new UserStatistics();

    public StatisticsData(String spaceKey, ContentType contentType, long contentId) {
        this.spaceKey = spaceKey;
        this.contentType = contentType;
        this.contentId = contentId;
    }

    // Leaves spaceKey null, so getTag returns the content key for objects built this way.
    public StatisticsData(ContentType contentType, long contentId) {
        this.contentType = contentType;
        this.contentId = contentId;
    }

    public static String getKey(ContentType contentType, long contentId) {
        // Uses the enum constant's name; for example PAGE with 42 gives "PAGE_42", and a null type
        // gives "null_42".
        return contentType + "_" + contentId;
    }

    public String getTag() {
        // Null, empty and whitespace-only space keys all count as blank here and fall back to the
        // content key.
        return StringUtils.isBlank(spaceKey) ? getKey() : spaceKey;
    }

    public String getKey() {
        return getKey(contentType, contentId);
    }

    @Getter
    @Setter
    @ToString
    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    @NoArgsConstructor
    public static class UserStatistics {
        @JsonSerialize(keyUsing = User.UserAsAKeySerializer.class)
        @JsonDeserialize(keyUsing = User.UserAsAKeyDeserializer.class)
        private Map<User, Integer> viewers = new HashMap<>();
        @JsonSerialize(keyUsing = User.UserAsAKeySerializer.class)
        @JsonDeserialize(keyUsing = User.UserAsAKeyDeserializer.class)
        private Map<User, Integer> commentators = new HashMap<>();
        @JsonSerialize(keyUsing = User.UserAsAKeySerializer.class)
        @JsonDeserialize(keyUsing = User.UserAsAKeyDeserializer.class)
        private Map<User, Integer> likers = new HashMap<>();
        @JsonSerialize(keyUsing = User.UserAsAKeySerializer.class)
        @JsonDeserialize(keyUsing = User.UserAsAKeyDeserializer.class)
        private Map<User, Integer> editors = new HashMap<>();
    }

    public enum ContentType {
        PAGE(com.atlassian.confluence.api.model.content.ContentType.PAGE),
        BLOG_POST(com.atlassian.confluence.api.model.content.ContentType.BLOG_POST),
        ;

        @Getter
        private final com.atlassian.confluence.api.model.content.ContentType type;

        ContentType(com.atlassian.confluence.api.model.content.ContentType type) {
            this.type = type;
        }

        /**
         * Compares each constant's underlying type string with the given type's. It returns null
         * rather than throwing when nothing matches, for example for a comment type, so callers
         * must check for null.
         */
        public static ContentType fromConfluenceType(com.atlassian.confluence.api.model.content.ContentType type) {
            for (ContentType contentType : values()) {
                if (contentType.getType().getType().equals(type.getType())) {
                    return contentType;
                }
            }
            return null;
        }
    }

}
