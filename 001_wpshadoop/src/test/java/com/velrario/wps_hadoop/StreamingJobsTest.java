/*
 * Runs the module's streaming processes end to end and checks each job's result XML against the
 * files it points to. run binds "name=value" pairs as the process's inputs, runs it and takes the
 * "result" payload as the result XML. executions matches each executionResult in that XML, reads
 * its input and output files under the WPS webapp folder and returns the outputs in execution
 * order. The tests then check which input lines a process produced and which parameters reached
 * the mapper, shown in each output as "name=value" lines after "input: ...". Every path rests on
 * the catalina.base system property naming the WPS installation.
 */
package com.velrario.wps_hadoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velrario.wps_hadoop.common.input.ListInputResource;
import com.velrario.wps_hadoop.processes.fao.spread.Spread;
import com.velrario.wps_hadoop.processes.ird.indicator.IndicatorI1;
import com.velrario.wps_hadoop.processes.ird.indicator.IndicatorI2;
import com.velrario.wps_hadoop.processes.ird.indicator.IndicatorI3;
import com.velrario.wps_hadoop.processes.ird.indicator.IndicatorI6;
import com.velrario.wps_hadoop.processes.velrario.envi_enrich.EnviEnrich;
import com.velrario.wps_hadoop.streaming.ResultsInfo;
import com.velrario.wps_hadoop.streaming.StreamingOutputUtils;
import com.velrario.wps_hadoop.streaming.StreamingPackagedAlgorithm;
import com.velrario.wps_hadoop.streaming.WpsHadoopConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.Test;
import org.n52.wps.io.data.GenericFileData;
import org.n52.wps.server.AbstractAlgorithm;

import stubs.WpsHost;

/**
 * The jobs of module 001, each run end to end on the stand-in cluster (set up by stubs/cluster/setup).
 */
public class StreamingJobsTest {

    /**
     * The URL paths in the result XML, taken after the "/wps" prefix, are resolved against this
     * folder, so a file served at ".../wps/store/x" is read from WPS + "/store/x".
     */
    static final String WPS = System.getProperty("catalina.base") + "/webapps/wps";

    /** Runs the process and returns the output lines of each executionResult of its result XML. */
    static List<String> run(AbstractAlgorithm process, String... pairs) throws IOException {
        // The cast requires the result payload to be a GenericFileData; any other payload type
        // fails here with a ClassCastException.
        GenericFileData xml = (GenericFileData) process.run(WpsHost.bindInputs(process, pairs)).get("result").getPayload();
        return executions(new String(xml.getDataStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** For each executionResult, its inputData file's line and its output file's content, read under WPS. */
    static List<String> executions(String xml) throws IOException {
        List<String> executions = new ArrayList<>();
        // Each executionResult must hold one inputData url and then one outputData url, both under
        // the same host prefix; groups 1 and 2 are the paths that follow "/wps". An
        // executionResult of another shape is not matched, and the count check below then fails.
        Matcher m = Pattern.compile("<executionResult>\\s*<inputData>\\s*<url>http://localhost:8080/wps(\\S+)</url>"
                + "\\s*</inputData>\\s*<outputData>\\s*<url>http://localhost:8080/wps(\\S+)</url>").matcher(xml);
        while (m.find()) {
            // trim drops the newline that ends the input file's single line, so the line can be
            // looked for in the output as "input: " + input + "\n".
            String input = read(WPS + m.group(1)).trim();
            String output = read(WPS + m.group(2));
            // The n-th match must lie in folder exec<n>, which pins the results to the order of
            // the input lines: the third match, for example, must be under exec2.
            assertTrue(m.group(1).matches("/store/[-0-9a-f]+/output/files/exec" + executions.size() + "/inputData.txt"));
            // Every run script output echoes its input line, which ties each output file to the
            // input beside it.
            assertTrue(output, output.contains("input: " + input + "\n"));
            executions.add(output);
        }
        // Splitting on the tag gives one more piece than there are tags, so two executionResult
        // tags give 3 pieces and 2 expected matches; a tag that the regex skipped makes the counts
        // differ.
        assertEquals(xml, executions.size(), xml.split("<executionResult>").length - 1);
        return executions;
    }

    static String read(String file) throws IOException {
        return new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Three input lines give three executions of the helloWorld package, and the two fixed
     * parameters reach every execution in the "name=value" form of Parameter.
     */
    @Test
    public void packagedAlgorithmRunsEachInputLine() throws Exception {
        StreamingPackagedAlgorithm streaming = new StreamingPackagedAlgorithm(new WpsHadoopConfiguration(), "helloWorld");
        streaming.setInputResource(new ListInputResource("one", "two", "three"));
        streaming.addFixedParameter("a", 2.5);
        streaming.addFixedParameter("b", true);
        List<String> progress = new ArrayList<>();
        // progress::add serves as the UpdateHandler and collects the progress messages handed to
        // it while the job runs.
        ResultsInfo results = streaming.runAsync(progress::add);

        // The message must match exactly, including its leading space.
        assertTrue(progress.toString(), progress.contains(" map 100% reduce 100%"));

        List<String> outputs = executions(results.getXml());
        assertEquals(3, outputs.size());
        assertTrue(outputs.get(2), outputs.get(2).contains("input: three\na=2.5\nb=true\n"));
        // the job's output folder is cleaned from the cluster once the files are copied
        assertTrue(!FileSystem.get(new WpsHadoopConfiguration()).exists(new Path("/store/" + results.getJobId()
                + "/output")));
    }

    @Test
    public void spreadForwardsItsColumnsAndLayers() throws Exception {
        // Two dataUrls give two executions, one URL per input line. Only geoColumn is given, so
        // the other four values expected below are the ones Spread uses when they are absent.
        List<String> outputs = run(new Spread(), "dataUrls=http://data.example/a.csv", "dataUrls=http://data.example/b.csv",
                "geoColumn=field2");
        assertEquals(2, outputs.size());
        assertTrue(outputs.get(1).contains("input: http://data.example/b.csv\ngeoColumn=field2\nquantityColumn=field4\n"
                + "sourceAreaLayerName=FAO_AREAS\ntargetAreaLayerName=EEZ_HIGHSEAS\n"));
    }

    @Test
    public void indicatorI1RunsOneLinePerSpeciesCode() throws Exception {
        // SpeciesCodes turns the English name "Bigeye tuna" into BET. No wfsUrl is given, so the
        // default URL is expected in the output.
        List<String> outputs = run(new IndicatorI1(), "species=YFT", "species=Bigeye tuna");
        assertTrue(outputs.get(0).contains("input: YFT\nwfsUrl=http://wfs-host.example:8084/"));
        assertTrue(outputs.get(1).contains("input: BET\n"));
    }

    @Test
    public void indicatorI2TakesTheGivenWfsUrl() throws Exception {
        // SpeciesCodes lowercases the name before the lookup, so "albacore" becomes ALB, and the
        // given wfsUrl replaces the default.
        List<String> outputs = run(new IndicatorI2(), "species=albacore", "wfsUrl=http://wfs.example/wfs?");
        assertEquals(1, outputs.size());
        assertTrue(outputs.get(0).contains("input: ALB\nwfsUrl=http://wfs.example/wfs?\n"));
    }

    @Test
    public void indicatorI3RunsEachSpeciesInEachYear() throws Exception {
        // Two species over two years give four lines. Years form the outer loop and species the
        // inner, in the order given: SKJ,2005 then YFT,2005 then SKJ,2006 then YFT,2006.
        List<String> outputs = run(new IndicatorI3(), "species=SKJ", "species=yft", "years=2005", "years=2006");
        assertEquals(4, outputs.size());
        assertTrue(outputs.get(1).contains("input: YFT,2005\n"));
        assertTrue(outputs.get(2).contains("input: SKJ,2006\n"));
    }

    @Test
    public void indicatorI6RunsEachSpeciesInEachYearRange() throws Exception {
        // One species over two ranges gives two lines, each range "from-to" being written as
        // "from,to".
        List<String> outputs = run(new IndicatorI6(), "species=BET", "yearRanges=2008-2010", "yearRanges=2011-2011");
        assertEquals(2, outputs.size());
        assertTrue(outputs.get(0).contains("input: BET,2008,2010\n"));
    }

    @Test
    public void enviEnrichForwardsDatesWindowAndEnvVars() throws Exception {
        // The three envVars reach the mapper lowercased, with one entry per case-insensitive
        // duplicate, joined by ';' as "sst;chlo". fromDate appears only when it is given, as the
        // second run shows.
        List<String> outputs = run(new EnviEnrich(), "species=YFT", "species=SKJ", "envVars=SST", "envVars=chlo",
                "envVars=sst", "windowSize=3", "fromDate=2010-01-01");
        assertEquals(2, outputs.size());
        assertTrue(outputs.get(0).contains("input: YFT\nfromDate=2010-01-01\nwindowSize=3\nenvVars=sst;chlo\n"));
        // without envVars nor windowSize: the default set and 1
        assertTrue(run(new EnviEnrich(), "species=YFT").get(0).contains("input: YFT\nwindowSize=1\nenvVars=salinity;sst\n"));
    }

    @Test
    public void copyFilesToLocalFolderCopiesAFinishedJobsFiles() throws Exception {
        WpsHadoopConfiguration conf = new WpsHadoopConfiguration();
        // The job name is random, so the job's output path is new on the cluster. An existing
        // output path makes the launch fail, as StreamingRulesTest shows.
        StreamingPackagedAlgorithm streaming = new StreamingPackagedAlgorithm(conf, "indicator_i2");
        String jobName = "j8-" + UUID.randomUUID();
        streaming.setJobName(jobName);
        streaming.setInputResource(new ListInputResource("ALB", "SKJ", "BET"));
        // Turning off the copy keeps the job's files on the cluster, so copyFilesToLocalFolder can
        // copy them afterwards.
        streaming.setCopyFilesAfterExecution(false);
        streaming.runSync();
        String dest = System.getProperty("catalina.base") + "/copies";

        List<Path> paths = StreamingOutputUtils.copyFilesToLocalFolder(jobName, dest, false, conf);

        String files = "/store/" + jobName + "/output/files/";
        // The returned paths are the cluster paths, one output.txt per execution, in execution
        // order.
        assertEquals("[" + files + "exec0/output.txt, " + files + "exec1/output.txt, " + files + "exec2/output.txt]",
                paths.toString());
        // The local copy keeps the cluster path under dest, so dest +
        // "/store/<job>/output/files/exec2/output.txt" holds the third execution's output.
        assertTrue(read(dest + files + "exec2/output.txt").contains("input: BET\n"));
    }
}
