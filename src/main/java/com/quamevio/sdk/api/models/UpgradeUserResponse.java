package com.quamevio.sdk.api.models;

/**
 * Answer of the upgrade call.
 */
public class UpgradeUserResponse {
}
