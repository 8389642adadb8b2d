/*
 * Wraps the list of configurations; isEmpty reports true when the list is null or empty, or when
 * no entry is both enabled and holds a non-blank token.
 */
package com.velnezo.confluence.azure.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

@Data
public class AzureConfigurationsHolder {

    private List<AzureConfiguration> configurations = new ArrayList<>();

    public boolean isEmpty() {
        return CollectionUtils.isEmpty(configurations)
                || configurations.stream().noneMatch(configuration -> configuration.isEnabledAndConfigured());
    }

}
