/*
 * Feature flags for one team, mapping names to boxed Boolean values.
 */
package com.brirorix.instateam.model;

import java.util.HashMap;

public class TeamFeatures {
    public String teamId;
    public HashMap<String, Boolean> features;
}
