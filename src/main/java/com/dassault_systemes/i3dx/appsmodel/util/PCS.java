package com.dassault_systemes.i3dx.appsmodel.util;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performance chronometer: notes the time of each step.
 */
public class PCS {

    private static final Logger logger = LoggerFactory.getLogger(PCS.class);

    private final String name;
    private final List<String> laps = new ArrayList<>();
    private long last = System.currentTimeMillis();

    public PCS(String name) {
        this.name = name;
    }

    /** Notes the time since the last lap. */
    public PCS lap(String label) {
        long now = System.currentTimeMillis();
        laps.add(label + "=" + (now - last) + "ms");
        last = now;
        return this;
    }

    /** Logs the laps. */
    public void log() {
        logger.info("{} {}", name, String.join(" ", laps));
    }
}
