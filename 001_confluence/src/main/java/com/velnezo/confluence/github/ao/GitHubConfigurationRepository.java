/*
 * Spring component that keeps the GitHub connection settings as a cached plugin setting, leaving
 * storage and caching to AbstractCachedPluginSettingRepository.
 */
package com.velnezo.confluence.github.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.impl.AbstractCachedPluginSettingRepository;
import com.velnezo.confluence.github.model.GitHubConfiguration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GitHubConfigurationRepository extends AbstractCachedPluginSettingRepository<GitHubConfiguration> {

	@Autowired
	public GitHubConfigurationRepository(@ComponentImport ActiveObjects activeObjects, @ComponentImport CacheManager cacheManager, 
			@ComponentImport TransactionTemplate transactionTemplate) {
		super(activeObjects, cacheManager, transactionTemplate);
	}

}
