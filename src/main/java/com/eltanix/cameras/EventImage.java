/*
 * Holds an image path and its date, both fixed at construction.
 */
package com.eltanix.cameras;

import java.util.Date;

public class EventImage {

    public final String path;

    public final Date date;


    public EventImage(String path, Date date) {
        this.path = path;
        this.date = date;
    }

}
