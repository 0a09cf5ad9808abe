package com.velrario.wps_hadoop.processes.ird.indicator;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the tuna atlas species to their FAO 3-alpha codes. A name is either the code itself (e.g.
 * "YFT") or the English name, in any case.
 */
public class SpeciesCodes {

    private static final String[][] SPECIES = {
            {"YFT", "Yellowfin tuna"},
            {"SKJ", "Skipjack tuna"},
            {"BET", "Bigeye tuna"},
            {"ALB", "Albacore"},
            {"SBF", "Southern bluefin tuna"},
            {"BFT", "Atlantic bluefin tuna"},
            {"PBF", "Pacific bluefin tuna"}
    };

    private static final Map<String, String> CODES = new HashMap<String, String>();

    static {
        for (String[] species : SPECIES) {
            CODES.put(species[0].toLowerCase(), species[0]);
            CODES.put(species[1].toLowerCase(), species[0]);
        }
    }

    public static String getSpeciesCode(String name) {
        String code = CODES.get(name.trim().toLowerCase());
        if (code == null) {
            throw new RuntimeException("Unknown species: " + name);
        }
        return code;
    }
}
