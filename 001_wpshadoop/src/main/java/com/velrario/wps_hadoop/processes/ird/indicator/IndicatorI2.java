/*
 * Computes indicator I2 in the same way as I1 but launches the packaged job indicator_i2. run
 * turns the species names into codes through SpeciesCodes and feeds them to the job as its input
 * list. It passes the WFS URL, or Constants.defaultWfsUrl when absent, as the single fixed
 * parameter. The job runs asynchronously with this instance, and its XML result file is returned
 * under the key result; failures become a RuntimeException with the original message.
 */
package com.velrario.wps_hadoop.processes.ird.indicator;

import com.velrario.wps_hadoop.common.input.InputUtils;
import com.velrario.wps_hadoop.common.input.ListInputResource;
import com.velrario.wps_hadoop.streaming.ResultsInfo;
import com.velrario.wps_hadoop.streaming.StreamingAbstractAlgorithm;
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

public class IndicatorI2 extends StreamingAbstractAlgorithm {

    protected final Logger logger = Logger.getLogger(getClass());

    private List<String> errors = new ArrayList<String>();

    /**
     * The indicator run is based on two arguments: 1. the wfs url (optional) 2. the list of species names (e.g. YFT)
     */
    @Override
    public Map<String, IData> run(Map<String, List<IData>> inputData) {

        // 1. Get inputs
        List<String> names = InputUtils.getListStringInputParameter(inputData, "species", true);
        // Retrieve the corresponding list of species codes
        List<String> speciesCodes = getSpeciesCodesFromSpeciesNames(names);
        // Get wfs url (optional -> default tuna atlas url will be given)
        String wfsUrl = InputUtils.getStringInputParameter(inputData, "wfsUrl");

        logger.info("Running Job TUNA ATLAS INDICATOR I2...");

        // 2. Create STREAMING MAP REDUCE JOB
        WpsHadoopConfiguration conf = new WpsHadoopConfiguration();
        StreamingPackagedAlgorithm streaming = new StreamingPackagedAlgorithm(conf);
        // Set algorithm parameters
        streaming.setAlgorithmName("indicator_i2");
        // Each species code becomes one job input, ordered as the names arrived.
        streaming.setInputResource(new ListInputResource(speciesCodes));
        // A null wfsUrl means the input was not given, so the shared default endpoint from
        // Constants is used.
        streaming.addFixedParameter("wfsUrl", (wfsUrl == null ? Constants.defaultWfsUrl : wfsUrl));
        streaming.setDebugMode(true);

        // 3. Run job asynchronously
        try {
            // This instance is handed to the asynchronous run, which is why the class is a
            // StreamingAbstractAlgorithm.
            ResultsInfo result = streaming.runAsync(this);

            Map<String, IData> wpsResultMap = new HashMap<String, IData>();
            wpsResultMap.put("result", result.getXmlFileDataBinding());
            return wpsResultMap;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Execution job failed! " + e.getMessage());
        }
    }

    public List<String> getErrors() {
        return errors;
    }

    @Override
    public Class<?> getInputDataType(String id) {
        // Every input id, including the species list, is reported as a literal string.
        return LiteralStringBinding.class;
    }

    @Override
    public Class<?> getOutputDataType(String id) {
        // The only known output id is result; any other id yields null.
        if (id.contentEquals("result")) {
            return GenericFileDataBinding.class;
        }
        return null;
    }

    /**
     * Each name maps to one code in order, so three names give three inputs and no names give
     * none.
     */
    private List<String> getSpeciesCodesFromSpeciesNames(List<String> names) {
        List<String> speciesCodes = new ArrayList<String>();
        for (String name : names) {
            speciesCodes.add(SpeciesCodes.getSpeciesCode(name));
        }
        return speciesCodes;
    }

    public static void main(String[] args) {

    }
}
