/*
 * Groups the base URL, organization and space key for a configuration search; the setters return
 * this, so calls can be chained.
 */
package com.velnezo.confluence.azure.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@AllArgsConstructor
@NoArgsConstructor
public class SearchConfigurationParameters {
    private String baseUrl;
    private String organization;
    private String spaceKey;
}
