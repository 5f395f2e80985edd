/*
 * Response carrying a list of name and value application properties.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class AppPropertyResponse extends CommonResponse {

    public ArrayList<AppProperty> properties;
}
