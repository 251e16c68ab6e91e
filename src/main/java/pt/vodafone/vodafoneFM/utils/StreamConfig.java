/*
 * Holds the app's fixed list of stream sources, here one entry.
 */
package pt.vodafone.vodafoneFM.utils;

import com.calteto.proxy.image.StreamSource;

public class StreamConfig {
    /**
     * Lista de Streams
     */
    public static final StreamSource[] streams = {
            new StreamSource("http://203.0.113.10/radio", false, true)
    };
}
