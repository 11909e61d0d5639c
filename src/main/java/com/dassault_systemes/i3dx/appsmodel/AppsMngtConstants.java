package com.dassault_systemes.i3dx.appsmodel;

/**
 * Constants of the MyApps model.
 */
public final class AppsMngtConstants {

    /** Names of the platform services, as stored in attribute "Service Name". */
    public enum ServiceName {
        SPACE, SWYM, RTC, PASSPORT, TAGGER, DRIVE, EBOM, GLOBE, MARKETPLACE,
        GEOSERVICE, SPACONTENTOPTIMIZER, COMMENT, NETVIBES, MYSOLIDWORKS, MYSOLIDWORKSAPI
    }

    private AppsMngtConstants() {
    }
}
