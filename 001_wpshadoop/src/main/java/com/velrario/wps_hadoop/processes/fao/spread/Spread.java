/*
 * Launches the packaged streaming job spread over a list of data URLs and returns its XML result
 * file as the WPS output. run reads the URL list and four column and layer names, with fixed
 * defaults for the names. It passes the names to a StreamingPackagedAlgorithm as fixed parameters,
 * runs the job synchronously and stores the result under the key result. getInputDataType and
 * getOutputDataType tell the WPS server the contract: string literals in, a generic file out.
 */
package com.velrario.wps_hadoop.processes.fao.spread;

import com.velrario.wps_hadoop.common.input.InputUtils;
import com.velrario.wps_hadoop.common.input.ListInputResource;
import com.velrario.wps_hadoop.streaming.ResultsInfo;
import com.velrario.wps_hadoop.streaming.StreamingPackagedAlgorithm;
import com.velrario.wps_hadoop.streaming.WpsHadoopConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.n52.wps.io.data.IData;
import org.n52.wps.io.data.binding.complex.GenericFileDataBinding;
import org.n52.wps.io.data.binding.literal.LiteralStringBinding;
import org.n52.wps.server.AbstractAlgorithm;

public class Spread extends AbstractAlgorithm {

    protected final Logger logger = Logger.getLogger(getClass());

    private List<String> errors = new ArrayList<String>();

    public Map<String, IData> run(final Map<String, List<IData>> inputData) {

        // Get inputs
        List<String> dataUrls = InputUtils.getListStringInputParameter(inputData, "dataUrls", true);
        // When geoColumn is not supplied the job reads field0; quantityColumn likewise falls back
        // to field4, and the two layer names to their own defaults.
        String geoColumn = InputUtils.getStringInputParameter(inputData, "geoColumn", "field0");
        String quantityColumn = InputUtils.getStringInputParameter(inputData, "quantityColumn", "field4");
        String sourceAreaLayerName = InputUtils.getStringInputParameter(inputData, "sourceAreaLayerName", "FAO_AREAS");
        String targetAreaLayerName = InputUtils.getStringInputParameter(inputData, "targetAreaLayerName", "EEZ_HIGHSEAS");

        logger.info("Running Job SPREAD...");

        WpsHadoopConfiguration conf = new WpsHadoopConfiguration();
        StreamingPackagedAlgorithm streaming = new StreamingPackagedAlgorithm(conf);
        // Set algorithm parameters
        streaming.setAlgorithmName("spread");
        // The URL list is the job's input resource, while the four names below travel as fixed
        // parameters.
        streaming.setInputResource(new ListInputResource(dataUrls));
        streaming.addFixedParameter("geoColumn", geoColumn);
        streaming.addFixedParameter("quantityColumn", quantityColumn);
        streaming.addFixedParameter("sourceAreaLayerName", sourceAreaLayerName);
        streaming.addFixedParameter("targetAreaLayerName", targetAreaLayerName);
        streaming.setDebugMode(true);
        // Run job
        try {
            // The synchronous run is used here, whereas the indicator processes pass themselves to
            // runAsync.
            ResultsInfo result = streaming.runSync();
            Map<String, IData> wpsResultMap = new HashMap<String, IData>();
            // The key result must match the id that getOutputDataType maps to
            // GenericFileDataBinding.
            wpsResultMap.put("result", result.getXmlFileDataBinding());
            return wpsResultMap;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure surfaces as a RuntimeException carrying only the message; the cause is
            // printed but not attached.
            throw new RuntimeException("Execution job failed! " + e.getMessage());
        }
    }

    public List<String> getErrors() {
        return errors;
    }

    public Class<?> getInputDataType(String id) {
        return LiteralStringBinding.class;
    }

    public Class<?> getOutputDataType(String id) {
        if (id.contentEquals("result")) {
            return GenericFileDataBinding.class;
        }
        return null;
    }

    public static void main(String[] args) {}
}
