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

public class IndicatorI3 extends StreamingAbstractAlgorithm {

    // Separator between start and end of a year range
    private static final String YEAR_RANGE_SPLIT_CHAR = "-";

    protected final Logger logger = Logger.getLogger(getClass());

    private List<String> errors = new ArrayList<String>();

    /**
     * The indicatorI3 run is based on three arguments: 1. the wfs url (optional) 2. the list of species names (e.g.
     * YFT,SKJ) 3. the list of years (e.g 2005,2006,2007)
     */

    @Override
    public Map<String, IData> run(Map<String, List<IData>> inputData) {

        // 1. Get inputs
        List<String> speciesNames = InputUtils.getListStringInputParameter(inputData, "species", true);
        List<String> years = InputUtils.getListStringInputParameter(inputData, "years", true);
        // Get wfs url (optional -> default tuna atlas url will be given)
        String wfsUrl = InputUtils.getStringInputParameter(inputData, "wfsUrl");

        // Generate the "input" list
        List<String> inputs = generateInputs(speciesNames, years);

        logger.info("Running Job TUNA ATLAS INDICATOR I3...");

        // 2. Create STREAMING MAP REDUCE JOB
        WpsHadoopConfiguration conf = new WpsHadoopConfiguration();
        StreamingPackagedAlgorithm streaming = new StreamingPackagedAlgorithm(conf);
        // Set algorithm parameters
        streaming.setAlgorithmName("indicator_i3");
        streaming.setInputResource(new ListInputResource(inputs));
        streaming.addFixedParameter("wfsUrl", (wfsUrl == null ? Constants.defaultWfsUrl : wfsUrl));
        streaming.setDebugMode(true);

        // 3. Run job asynchronously
        try {
            ResultsInfo result = streaming.runAsync(this);
            Map<String, IData> wpsResultMap = new HashMap<String, IData>();
            wpsResultMap.put("result", result.getXmlFileDataBinding());
            return wpsResultMap;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Execution job failed! " + e.getMessage());
        }
    }

    /**
     * Here we must generate one "input" for each year-species pair, of the form "<speciesCode>,<year>".
     * 
     * @param speciesNames
     * @param years
     * @return the generated inputs
     */
    private List<String> generateInputs(List<String> speciesNames, List<String> years) {
        List<String> inputs = new ArrayList<String>();
        List<String> speciesCodes = new ArrayList<String>();
        for (String speciesName : speciesNames) {
            speciesCodes.add(SpeciesCodes.getSpeciesCode(speciesName));
        }
        for (String year : years) {
            for (String speciesCode : speciesCodes) {
                inputs.add(speciesCode + "," + year);
            }
        }
        return inputs;
    }

    public List<String> getErrors() {
        return errors;
    }

    @Override
    public Class<?> getInputDataType(String id) {
        return LiteralStringBinding.class;
    }

    @Override
    public Class<?> getOutputDataType(String id) {
        if (id.contentEquals("result")) {
            return GenericFileDataBinding.class;
        }
        return null;
    }

    public static void main(String[] args) {

    }
}
