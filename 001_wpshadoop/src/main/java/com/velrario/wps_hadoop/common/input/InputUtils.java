package com.velrario.wps_hadoop.common.input;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.n52.wps.io.data.IData;

/**
 * Reads the literal inputs of a WPS request.
 */
public class InputUtils {

    /**
     * The payloads of all the occurrences of id, in order, or null when the input is absent. A
     * missing mandatory input is refused.
     */
    public static List<String> getListStringInputParameter(Map<String, List<IData>> inputData, String id, boolean mandatory) {
        List<IData> occurrences = inputData.get(id);
        if (occurrences == null || occurrences.isEmpty()) {
            if (mandatory) {
                throw new RuntimeException("Missing mandatory input parameter '" + id + "'");
            }
            return null;
        }
        List<String> values = new ArrayList<>();
        for (IData occurrence : occurrences) {
            values.add(occurrence.getPayload().toString());
        }
        return values;
    }

    public static List<String> getListStringInputParameter(Map<String, List<IData>> inputData, String id) {
        return getListStringInputParameter(inputData, id, false);
    }

    /**
     * The first occurrence's payload, or defaultValue when the input is absent.
     */
    public static String getStringInputParameter(Map<String, List<IData>> inputData, String id, String defaultValue) {
        List<String> values = getListStringInputParameter(inputData, id, false);
        return values == null ? defaultValue : values.get(0);
    }

    public static String getStringInputParameter(Map<String, List<IData>> inputData, String id) {
        return getStringInputParameter(inputData, id, null);
    }

    public static Integer getIntegerInputParameter(Map<String, List<IData>> inputData, String id, int defaultValue) {
        String value = getStringInputParameter(inputData, id);
        return value == null ? defaultValue : Integer.parseInt(value);
    }
}
