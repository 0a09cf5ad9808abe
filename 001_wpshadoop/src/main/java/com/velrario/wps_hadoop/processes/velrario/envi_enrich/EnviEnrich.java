/*
 * Checks the WPS inputs for an environment enrichment request and submits them as a Hadoop
 * streaming job of the packaged algorithm "envi_enrich". The species list becomes the job input.
 * The chosen environmental variables, the window size and any date bounds are passed to the job as
 * fixed parameters. The job runs with this object as its update handler. The resulting ResultsInfo
 * is returned as an XML file binding under the output id "result".
 */
package com.velrario.wps_hadoop.processes.velrario.envi_enrich;

import com.velrario.wps_hadoop.common.input.InputUtils;
import com.velrario.wps_hadoop.common.input.ListInputResource;
import com.velrario.wps_hadoop.streaming.ResultsInfo;
import com.velrario.wps_hadoop.streaming.StreamingAbstractAlgorithm;
import com.velrario.wps_hadoop.streaming.StreamingPackagedAlgorithm;
import com.velrario.wps_hadoop.streaming.WpsHadoopConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.n52.wps.io.data.IData;
import org.n52.wps.io.data.binding.complex.GenericFileDataBinding;
import org.n52.wps.io.data.binding.literal.LiteralStringBinding;

public class EnviEnrich extends StreamingAbstractAlgorithm  {

    protected final Logger logger = Logger.getLogger(getClass());

    private List<String> errors = new ArrayList<>();

    /**
     * Names are stored in lower case because input names are lower-cased before they are looked up
     * here, so "SST" is accepted as "sst".
     */
    private static String[] acceptedEnvVars = {"calcite", "chlo", "cloud", "da", "dissox", "nitrate", "par", "ph", "phosphate", "salinity", "silicate", "sst"};

    /**
     * This set is used only when the caller supplies no envVars at all.
     */
    private static String[] defaultEnvVarsSet = {"salinity", "sst"};


    public Map<String, IData> run(Map<String, List<IData>> inputData) {

        List<String> species = InputUtils.getListStringInputParameter(inputData,"species", true);
        List<String> envVars = InputUtils.getListStringInputParameter(inputData,"envVars");
        Integer windowSize = InputUtils.getIntegerInputParameter(inputData,"windowSize", 1);

        // The list that comes back is never empty: empty input gets the default set, and a
        // non-empty list either throws or keeps at least its first name. Because of that,
        // envVarsParam below is never null.
        envVars = validateAndProcessEnvVars(envVars);
        String envVarsParam = getEnvVarsListParameter(envVars);
        String fromDate = InputUtils.getStringInputParameter(inputData,"fromDate");
        String toDate = InputUtils.getStringInputParameter(inputData,"toDate");

        // The check runs after the env var validation, so an invalid variable is reported before a
        // bad window size.
        if (! (windowSize == 1 || windowSize == 3 || windowSize == 5) ) {
            throw new RuntimeException("Parameter windowSize must be 1, 3 or 5");
        }

        logger.info("Running Job ENVIRONMENT ENRICHMENT...");

        WpsHadoopConfiguration conf = new WpsHadoopConfiguration();
        StreamingPackagedAlgorithm streaming = new StreamingPackagedAlgorithm(conf);

        streaming.setAlgorithmName("envi_enrich");
        streaming.setInputResource(new ListInputResource(species));
        // A date bound that is absent adds no parameter at all, rather than passing an empty
        // value.
        if (fromDate != null) {
            streaming.addFixedParameter("fromDate", fromDate);
        }
        if (toDate != null) {
            streaming.addFixedParameter("toDate", toDate);
        }
        streaming.addFixedParameter("windowSize", windowSize);
        streaming.addFixedParameter("envVars", envVarsParam);
        // Debug mode makes StreamingPackagedAlgorithm prefix the mapper command with "bash -x".
        streaming.setDebugMode(true);

        try {
            // Passing this as the UpdateHandler lets the streaming run report progress back to
            // this algorithm.
            ResultsInfo result = streaming.runAsync(this);
            Map<String, IData> wpsResultMap = new HashMap<>();
            wpsResultMap.put("result", result.getXmlFileDataBinding());
            return wpsResultMap;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Execution job failed! " + e.getMessage());
        }

    }


    /**
     * Lower-cases each name, rejects any name outside acceptedEnvVars, and drops repeats while
     * keeping first-seen order. For example, ["SST","sst","Chlo"] becomes ["sst","chlo"], and
     * ["foo"] throws.
     */
    private List<String> validateAndProcessEnvVars(List<String> envVars) {
        // A new ArrayList is returned, so callers never get a view backed by the static array.
        if (envVars == null || envVars.size() == 0) return new ArrayList<String>(Arrays.asList(defaultEnvVarsSet));

        List<String> acceptedEnvVarsList = new ArrayList<String>(Arrays.asList(acceptedEnvVars));
        List<String> processedEnvVars = new ArrayList<>();

        for (String envVar : envVars) {
            String lcEnvVar = envVar.toLowerCase();
            if (! acceptedEnvVarsList.contains(lcEnvVar)) throw new RuntimeException("Invalid Environment Variable: "+envVar);
            if (! processedEnvVars.contains(lcEnvVar)) processedEnvVars.add(lcEnvVar);
        }
        return processedEnvVars;
    }


    public List<String> getErrors() {
        return errors;
    }

    @Override
    public Class<?> getInputDataType(String id) {
        // Every input id is declared as a literal string, whatever its content.
        return LiteralStringBinding.class;
    }

    @Override
    public Class<?> getOutputDataType(String id) {
        // "result" is the only output id this algorithm declares; any other id gets null.
        if (id.contentEquals("result"))
            return GenericFileDataBinding.class;

        return null;
    }


    /**
     * Joins the names with ";" and no trailing separator, so ["salinity","sst"] becomes
     * "salinity;sst". Null or empty input returns null.
     */
    private String getEnvVarsListParameter(List<String> envVars) {
        if (envVars == null || envVars.size() == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String envVar : envVars) {
            // The first element gets an empty prefix because i is 0 only on the first pass.
            sb.append( (i++ == 0) ? "" : ";" ).append( envVar );
        }
        return sb.toString();
    }


    public static void main(String[] args) {
    }
}
