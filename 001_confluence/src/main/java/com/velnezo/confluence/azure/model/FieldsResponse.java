package com.velnezo.confluence.azure.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Field definitions; unknown JSON keys are dropped, so only reference name, name, type and usage
 * are kept.
 */
@Data
@NoArgsConstructor
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class FieldsResponse {

    private List<Field> value = new ArrayList<>();

    @Data
    @NoArgsConstructor
    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Field {
        private String referenceName;
        private String name;
        private String type;
        private String usage;

        /**
         * Type and usage stay null on a field built this way.
         */
        public Field(String referenceName, String name) {
            this.referenceName = referenceName;
            this.name = name;
        }
    }
}
