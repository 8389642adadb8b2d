/*
 * Confluence macro that renders GitHub pull requests inline, handing the pull-request processor,
 * license manager and I18nResolver to AbstractMacro. With no name given on @Component, Spring
 * registers it under its default bean name.
 */
package com.velnezo.confluence.github.macro;

import com.atlassian.confluence.macro.Macro;
import com.atlassian.sal.api.message.I18nResolver;
import com.velnezo.confluence.common.LicenseManager;
import com.velnezo.confluence.common.macro.AbstractMacro;
import com.velnezo.confluence.github.processor.PullRequestProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PullRequestMacro extends AbstractMacro<PullRequestProcessor> {
	
	private static final Logger log = LoggerFactory.getLogger(PullRequestMacro.class);

	@Autowired
	protected PullRequestMacro(PullRequestProcessor processor, LicenseManager licenseManager, I18nResolver i18nResolver) {
		super(processor, licenseManager, i18nResolver);
	}
	
	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
	
}
