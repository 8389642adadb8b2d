/*
 * Spring component that stores and caches GitlabConfiguration records through
 * AbstractCachedPluginSettingRepository and adds no behaviour of its own. Its constructor takes
 * the Active Objects store, cache manager and transaction template that the host imports, and
 * passes them on to that base class.
 */
package com.velnezo.confluence.gitlab.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.impl.AbstractCachedPluginSettingRepository;
import com.velnezo.confluence.gitlab.model.GitlabConfiguration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GitlabConfigurationRepository extends AbstractCachedPluginSettingRepository<GitlabConfiguration> {

	@Autowired
	public GitlabConfigurationRepository(@ComponentImport ActiveObjects activeObjects,
			@ComponentImport CacheManager cacheManager, @ComponentImport TransactionTemplate transactionTemplate) {
		super(activeObjects, cacheManager, transactionTemplate);
	}
}
