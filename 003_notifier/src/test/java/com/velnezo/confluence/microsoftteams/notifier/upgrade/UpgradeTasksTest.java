package com.velnezo.confluence.microsoftteams.notifier.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.velnezo.ao.entity.PluginSettingEntity;
import com.velnezo.ao.entity.ReportEntity;
import com.velnezo.confluence.microsoftteams.notifier.actions.Source;
import com.velnezo.confluence.microsoftteams.notifier.configuration.ConfigurationManager;
import com.velnezo.confluence.microsoftteams.notifier.model.Configuration;
import com.velnezo.confluence.microsoftteams.notifier.model.TaskReminderReportConfiguration;
import com.velnezo.model.User;
import com.velnezo.util.ConnectorUtil;

import java.util.List;
import java.util.Map;

import net.java.ao.Query;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

@SuppressWarnings("unchecked")
class UpgradeTasksTest {

    private final ActiveObjects activeObjects = mock(ActiveObjects.class);

    @Test
    void task1WritesEachLegacyChannelAsARule() throws Exception {
        List<Map<String, Object>> rows = runTask1();

        assertEquals(2, rows.size());
        assertEquals("CONFIGURATION", rows.get(0).get("TYPE"));
        assertEquals("r1", rows.get(0).get("KEY"));
        assertEquals("DS", rows.get(0).get("TAG"));
        assertEquals(Configuration.ALL_SPACES, rows.get(1).get("TAG"));
        Configuration first = read((String) rows.get(0).get("CONTENT"));
        assertEquals(List.of(Source.PAGE_CREATED, Source.COMMENT_CREATED), first.getEvents());
        assertEquals("http://127.0.0.1:8084/a", first.getDestination().getUrl());
        assertEquals("A", first.getName());
        assertFalse(read((String) rows.get(1).get("CONTENT")).isEnabled());
    }

    @Test
    void task2RenamesTheOldRuleType() {
        PluginSettingEntity row = mock(PluginSettingEntity.class);
        ArgumentCaptor<Query> query = ArgumentCaptor.forClass(Query.class);
        when(activeObjects.find(eq(PluginSettingEntity.class), query.capture())).thenReturn(new PluginSettingEntity[] {row});

        new UpgradeTask2().upgrade(ModelVersion.valueOf("1"), activeObjects);

        assertEquals("CONFIGURATIONDTO", query.getValue().getWhereParams()[0]);
        verify(row).setType("CONFIGURATION");
        verify(row).save();
    }

    @Test
    void task3RenamesTheOldTaskReminderType() {
        ReportEntity row = mock(ReportEntity.class);
        ArgumentCaptor<Query> query = ArgumentCaptor.forClass(Query.class);
        when(activeObjects.find(eq(ReportEntity.class), query.capture())).thenReturn(new ReportEntity[] {row});

        new UpgradeTask3().upgrade(ModelVersion.valueOf("2"), activeObjects);

        assertEquals("task_reminder_configuration", query.getValue().getWhereParams()[0]);
        verify(row).setType("task-reminder-report");
        verify(row).save();
    }

    @Test
    void task4MovesOldRuleFieldsIntoTheCurrentShape() throws Exception {
        Configuration byId = runTask4("{\"tag\":\"DS\",\"webhookUrlId\":7,\"name\":\"old\","
                + "\"configuration\":{\"filters\":{\"includeUserKeys\":[\"u1\"],\"excludeUserKeys\":[\"u2\"]}}}");
        Configuration byUrl = runTask4("{\"webhookUrl\":\"http://127.0.0.1:8084/c\"}");

        assertEquals("DS", byId.getSpaceKey());
        assertEquals(7, byId.getDestination().getUrlId());
        assertFalse(byId.getDestination().isUseUrl());
        assertEquals(List.of(new User("u1")), byId.getConfiguration().getFilters().getIncludeUsers());
        assertEquals(List.of(new User("u2")), byId.getConfiguration().getFilters().getExcludeUsers());
        assertEquals("http://127.0.0.1:8084/c", byUrl.getDestination().getUrl());
        assertTrue(byUrl.getDestination().isUseUrl());
    }

    @Test
    void task4KeepsTheWebhookUrlOfARuleTask1Wrote() throws Exception {
        Configuration rule = runTask4((String) runTask1().get(0).get("CONTENT"));

        assertEquals("http://127.0.0.1:8084/a", rule.getDestination().getUrl());
        assertEquals("DS", rule.getSpaceKey());
    }

    @Test
    void task4MakesTheOldReportUserItsOwner() throws Exception {
        ReportEntity row = mock(ReportEntity.class);
        when(row.getContent()).thenReturn("{\"userKey\":\"u1\",\"name\":\"tasks\"}");
        when(activeObjects.find(eq(ReportEntity.class), any(Query.class))).thenReturn(new ReportEntity[] {row});

        new UpgradeTask4().upgrade(ModelVersion.valueOf("3"), activeObjects);

        ArgumentCaptor<String> content = ArgumentCaptor.forClass(String.class);
        verify(row).setContent(content.capture());
        TaskReminderReportConfiguration report = ConnectorUtil.createObjectMapper().readValue(content.getValue(), TaskReminderReportConfiguration.class);
        assertEquals("u1", report.getOwner().getUserKey());
        assertEquals("tasks", report.getName());
    }

    private Configuration runTask4(String content) throws Exception {
        PluginSettingEntity row = mock(PluginSettingEntity.class);
        when(row.getContent()).thenReturn(content);
        when(activeObjects.find(eq(PluginSettingEntity.class), any(Query.class))).thenReturn(new PluginSettingEntity[] {row});
        new UpgradeTask4().upgrade(ModelVersion.valueOf("3"), activeObjects);
        ArgumentCaptor<String> written = ArgumentCaptor.forClass(String.class);
        verify(row).setContent(written.capture());
        return read(written.getValue());
    }

    private List<Map<String, Object>> runTask1() {
        BandanaManager bandanaManager = mock(BandanaManager.class);
        when(bandanaManager.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, "com.velnezo.confluence.microsoftteams.notifier.configuration", false))
                .thenReturn("{\"configurations\":[{\"id\":\"r1\",\"events\":\"PAGE_CREATED,COMMENT_CREATED\",\"webhookUrl\":\"http://127.0.0.1:8084/a\","
                        + "\"spaceKey\":\"DS\",\"name\":\"A\"},{\"id\":\"r2\",\"events\":\"PAGE_UPDATED\",\"webhookUrl\":\"http://127.0.0.1:8084/b\","
                        + "\"name\":\"B\",\"enabled\":false}]}");
        new UpgradeTask1(new ConfigurationManager(bandanaManager)).upgrade(ModelVersion.valueOf("0"), activeObjects);
        ArgumentCaptor<Map<String, Object>> rows = ArgumentCaptor.forClass(Map.class);
        verify(activeObjects, times(2)).create(eq(PluginSettingEntity.class), rows.capture());
        return rows.getAllValues();
    }

    private static Configuration read(String content) throws Exception {
        return ConnectorUtil.createObjectMapper().readValue(content, Configuration.class);
    }
}
