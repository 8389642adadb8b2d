package com.velnezo.confluence.microsoftteams.notifier.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ModelVersion;
import com.velnezo.ao.entity.PluginSettingEntity;
import com.velnezo.confluence.microsoftteams.notifier.model.Configuration;
import com.velnezo.model.User;
import com.velnezo.util.ConnectorUtil;

import java.util.List;

import net.java.ao.Query;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class UpgradeTasksTest {

    @Test
    void task4MovesOldRuleFieldsIntoTheCurrentShape() throws Exception {
        ActiveObjects activeObjects = mock(ActiveObjects.class);
        PluginSettingEntity row = mock(PluginSettingEntity.class);
        // Old shape: tag and webhookUrlId at the top level, and the user filters as plain lists of
        // keys.
        when(row.getContent()).thenReturn("{\"tag\":\"DS\",\"webhookUrlId\":7,\"name\":\"old\","
                + "\"configuration\":{\"filters\":{\"includeUserKeys\":[\"u1\"],\"excludeUserKeys\":[\"u2\"]}}}");
        when(activeObjects.find(eq(PluginSettingEntity.class), any(Query.class))).thenReturn(new PluginSettingEntity[] {row});

        // Called as if the stored model were at version 3.
        new UpgradeTask4().upgrade(ModelVersion.valueOf("3"), activeObjects);

        ArgumentCaptor<String> written = ArgumentCaptor.forClass(String.class);
        // A verify with no count fails when setContent is called more than once, so the row must
        // be written exactly once.
        verify(row).setContent(written.capture());
        Configuration byId = ConnectorUtil.createObjectMapper().readValue(written.getValue(), Configuration.class);
        // tag becomes spaceKey, webhookUrlId 7 becomes destination urlId 7 with useUrl false, and
        // the key lists become User lists.
        assertEquals("DS", byId.getSpaceKey());
        assertEquals(7, byId.getDestination().getUrlId());
        assertFalse(byId.getDestination().isUseUrl());
        assertEquals(List.of(new User("u1")), byId.getConfiguration().getFilters().getIncludeUsers());
        assertEquals(List.of(new User("u2")), byId.getConfiguration().getFilters().getExcludeUsers());
    }
}
