package com.velnezo.license;

import org.springframework.stereotype.Component;

/**
 * The licence information the settings resource is given.
 */
@Component
public class LicenseInfoProvider {
}
