package com.velnezo.confluence.azure.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.entity.PluginSettingEntity;
import com.velnezo.confluence.azure.model.AzureConfiguration;
import com.velnezo.confluence.common.model.ConfigurationLevel;
import com.velnezo.util.ConnectorUtil;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class UpgradeTask2Test {

    @Test
    void copiesAnOldConnectionAndAddsACopyWithoutUrlAndOrganization() throws Exception {
        ActiveObjects activeObjects = mock(ActiveObjects.class);
        TransactionTemplate transactionTemplate = mock(TransactionTemplate.class);
        when(transactionTemplate.execute(any())).thenAnswer(i -> i.<TransactionCallback<?>>getArgument(0).doInTransaction());
        PluginSettingEntity old = mock(PluginSettingEntity.class);
        when(old.getContent()).thenReturn("{\"level\":\"PERSONAL\",\"userKey\":\"u1\",\"configuration\":"
                + "{\"personalAccessToken\":\"pat\",\"baseUrl\":\"http://127.0.0.1:8081\",\"organization\":\"org\"}}");
        when(activeObjects.find(eq(PluginSettingEntity.class), any(Query.class))).thenReturn(new PluginSettingEntity[] {old});
        List<PluginSettingEntity> rows = new ArrayList<>();
        List<Object> types = new ArrayList<>();
        when(activeObjects.create(eq(PluginSettingEntity.class), any(DBParam[].class))).thenAnswer(i -> {
            types.add(i.<DBParam>getArgument(1).getValue());
            rows.add(mock(PluginSettingEntity.class));
            return rows.get(rows.size() - 1);
        });

        new UpgradeTask2(transactionTemplate).upgrade(ModelVersion.valueOf("1"), activeObjects);

        verify(activeObjects).migrate(PluginSettingEntity.class);
        assertEquals(List.of("AZURE_CONFIGURATION_2", "AZURE_CONFIGURATION_2"), types);
        AzureConfiguration first = read(rows.get(0));
        AzureConfiguration second = read(rows.get(1));
        assertEquals(ConfigurationLevel.PERSONAL, first.getLevel());
        assertEquals("u1", first.getUserKey());
        assertEquals("pat", first.getAuthorization().getPersonalAccessToken());
        assertEquals("http://127.0.0.1:8081", first.getBaseUrl());
        assertEquals("org", first.getOrganization());
        assertEquals("pat", second.getAuthorization().getPersonalAccessToken());
        assertNull(second.getBaseUrl());
        assertNull(second.getOrganization());
        verify(rows.get(1)).setTag("u1");
    }

    private static AzureConfiguration read(PluginSettingEntity row) throws Exception {
        ArgumentCaptor<String> content = ArgumentCaptor.forClass(String.class);
        verify(row).setContent(content.capture());
        return ConnectorUtil.createObjectMapper().readValue(content.getValue(), AzureConfiguration.class);
    }
}
