/*
 * Holds the single app version string used by the user agent and the script bridge.
 */
package com.calremex.app;

final class BuildInfo {
    static final String VERSION = "1.0.4";
}
