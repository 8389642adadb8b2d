/*
 * Confluence macro, registered as the gitHubIssueMacro bean, that renders a GitHub issue inline;
 * the actual rendering is left to AbstractMacro, which receives the issue processor, the license
 * manager and the I18nResolver.
 */
package com.velnezo.confluence.github.macro;

import com.atlassian.confluence.macro.Macro;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.velnezo.confluence.common.LicenseManager;
import com.velnezo.confluence.common.macro.AbstractMacro;
import com.velnezo.confluence.github.processor.IssueProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("gitHubIssueMacro")
public class IssueMacro extends AbstractMacro<IssueProcessor>{

	private static final Logger log = LoggerFactory.getLogger(IssueMacro.class);

	@Autowired
	public IssueMacro(IssueProcessor processor, LicenseManager licenseManager, @ComponentImport I18nResolver i18nResolver) {
		super(processor, licenseManager, i18nResolver);
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
	
}
