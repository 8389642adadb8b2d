package com.velnezo.license;

import org.springframework.stereotype.Component;

/**
 * The licence information the settings resource is given; its callers read nothing of it yet.
 */
@Component
public class LicenseInfoProvider {
}
