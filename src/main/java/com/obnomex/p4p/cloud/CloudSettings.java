/*
 * Placeholder type passed to CloudManager.setSettings.
 */
package com.obnomex.p4p.cloud;

public class CloudSettings {
}
