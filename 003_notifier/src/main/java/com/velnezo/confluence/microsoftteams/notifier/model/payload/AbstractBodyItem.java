/*
 * Common base for card body elements serialized with Jackson: each subclass reports its kind
 * through getType, and unknown properties are ignored when read.
 */
package com.velnezo.confluence.microsoftteams.notifier.model.payload;

import lombok.Data;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public abstract class AbstractBodyItem {
    public abstract String getType();
}
