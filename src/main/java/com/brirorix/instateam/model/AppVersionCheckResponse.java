/*
 * Version check result: latest version string, whether an update exists, whether it is forced.
 */
package com.brirorix.instateam.model;

public class AppVersionCheckResponse extends CommonResponse {

    public String version;
    public boolean newAppAvailable;
    public boolean forceUpdate;
}
