package app.prompt

/**
 * The platform's licence check (see ServiceFactory.createSystemInfo).
 */
interface LicenseChecker
