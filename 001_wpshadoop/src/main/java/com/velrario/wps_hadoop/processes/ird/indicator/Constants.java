/*
 * Holds the WFS endpoint the indicator processes use when wfsUrl is absent.
 */
package com.velrario.wps_hadoop.processes.ird.indicator;

public class Constants {

    protected static final String defaultWfsUrl = "http://wfs-host.example:8084/constellation/WS/wfs/tuna_atlas?";

}
