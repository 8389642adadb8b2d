package com.velnezo.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A user by key, with the display name, and the host's own user object when it is at hand (never
 * stored). Users are equal when their keys are.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "userKey")
@ToString(exclude = "user")
@JsonIgnoreProperties(ignoreUnknown = true)
public class User {
    /**
     * Shared by both key (de)serializers; an ObjectMapper is thread-safe once configured.
     */
    private static final ObjectMapper KEY_MAPPER = new ObjectMapper();

    /**
     * Never written to or read from JSON, and left out of toString and equality.
     */
    @JsonIgnore
    private Object user;
    private String userKey;
    private String displayName;

    public User(String userKey) {
        this.userKey = userKey;
    }

    public User(String userKey, String displayName) {
        this.userKey = userKey;
        this.displayName = displayName;
    }

    public User(Object user, String userKey, String displayName) {
        this.user = user;
        this.userKey = userKey;
        this.displayName = displayName;
    }

    /**
     * Writes a user map key as the JSON of its user key and display name, so that the name is kept
     * ("" for a user without a key).
     */
    public static class UserAsAKeySerializer extends JsonSerializer<User> {
        @Override
        public void serialize(User user, JsonGenerator generator, SerializerProvider provider) throws IOException {
            // A keyless user becomes the empty key, read back as a user with a null key. Key "u1"
            // with name "Ann" is written as the JSON object of userKey "u1" and displayName "Ann".
            generator.writeFieldName(user.getUserKey() == null ? ""
                    : KEY_MAPPER.writeValueAsString(new User(user.getUserKey(), user.getDisplayName())));
        }
    }

    /** Reads a user map key written by {@link UserAsAKeySerializer}, or a plain user key. */
    public static class UserAsAKeyDeserializer extends KeyDeserializer {
        @Override
        public Object deserializeKey(String key, DeserializationContext context) throws IOException {
            // A key starting with { is read as written above; any other is a plain user key, the
            // empty one becoming null.
            return key.startsWith("{") ? KEY_MAPPER.readValue(key, User.class) : new User(key.isEmpty() ? null : key);
        }
    }
}
