/*
 * Plain mutable holder for one parsed stream title; StreamProxy leaves artist null when the title
 * has no " - ".
 */
package com.calteto.proxy.server;

public class StreamMetadata {
    public String artist;
    public String title;
}
