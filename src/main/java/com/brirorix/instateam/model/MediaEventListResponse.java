/*
 * Common response extended with media event values as strings.
 */
package com.brirorix.instateam.model;

import java.util.List;

public class MediaEventListResponse extends CommonResponse {

    public List<String> values;
}
