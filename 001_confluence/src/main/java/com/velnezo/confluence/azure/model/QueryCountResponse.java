package com.velnezo.confluence.azure.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A query's id and name with a count, which is 0 until set.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class QueryCountResponse {
    private String id;
    private String name;
    private int count;
}
