/*
 * Checks the failure and boundary rules of the streaming jobs. Refused inputs, a failed launch and
 * a missing package must each surface as a RuntimeException with an exact message. The package
 * test builds a new jar from the helloWorld package and checks that running with it uploads the
 * jar to the repository. The last test pins the exact text and XML forms of ResultsInfo, including
 * an execution that has neither input nor output.
 */
package com.velrario.wps_hadoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velrario.wps_hadoop.common.input.ListInputResource;
import com.velrario.wps_hadoop.processes.fao.spread.Spread;
import com.velrario.wps_hadoop.processes.ird.indicator.IndicatorI1;
import com.velrario.wps_hadoop.processes.ird.indicator.IndicatorI6;
import com.velrario.wps_hadoop.processes.velrario.envi_enrich.EnviEnrich;
import com.velrario.wps_hadoop.streaming.ExecutionResultsInfo;
import com.velrario.wps_hadoop.streaming.ResultsInfo;
import com.velrario.wps_hadoop.streaming.StreamingPackagedAlgorithm;
import com.velrario.wps_hadoop.streaming.WpsHadoopConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.Test;
import org.n52.wps.server.AbstractAlgorithm;

import stubs.WpsHost;

/**
 * The rules that the streaming jobs rest on: refused inputs, failed jobs, package uploads and the
 * result forms.
 */
public class StreamingRulesTest {

    /**
     * fail throws an AssertionError, which the RuntimeException catch does not take, so an
     * accepted input still fails the test. Any other exception type also escapes and fails it.
     */
    static void assertRefused(String message, AbstractAlgorithm process, String... inputs) {
        try {
            process.run(WpsHost.bindInputs(process, inputs));
            fail("accepted " + String.join(" ", inputs));
        } catch (RuntimeException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void badInputsAreRefusedBeforeAnyJob() {
        // dataUrls is read as a mandatory input, so its absence gives the InputUtils message
        // before any job starts.
        assertRefused("Missing mandatory input parameter 'dataUrls'", new Spread(), "geoColumn=field0");
        // A year range without a "from-to" form is refused, with the message ending in the value
        // as given.
        assertRefused("Year Range not correctly set: 2008.", new IndicatorI6(), "species=YFT", "yearRanges=2008");
        // One unknown variable refuses the whole request, even next to a valid one.
        assertRefused("Invalid Environment Variable: wind", new EnviEnrich(), "species=YFT", "envVars=sst", "envVars=wind");
        // Only window sizes 1, 3 and 5 are accepted.
        assertRefused("Parameter windowSize must be 1, 3 or 5", new EnviEnrich(), "species=YFT", "windowSize=4");
        // The species message keeps the name exactly as it was given.
        assertRefused("Unknown species: Shark", new IndicatorI1(), "species=Shark");
    }

    @Test
    public void aFailedStreamingJobBringsBackItsMessage() throws Exception {
        WpsHadoopConfiguration conf = new WpsHadoopConfiguration();
        // Creating the job's output folder beforehand makes the launch fail. HadoopStreaming turns
        // the non-zero code 5 into the message checked below. The folder is never removed, so
        // later runs also find it.
        FileSystem.get(conf).mkdirs(new Path("/store/failing-job/output"));
        StreamingPackagedAlgorithm streaming = new StreamingPackagedAlgorithm(conf, "helloWorld");
        streaming.setJobName("failing-job");
        streaming.setInputResource(new ListInputResource("x"));
        try {
            streaming.runSync();
            fail("the job ran over an existing output path");
        } catch (RuntimeException e) {
            assertEquals("Hadoop streaming failed with code 5: Error launching the job", e.getMessage());
        }
    }

    @Test
    public void aMissingPackageIsUploadedAndAnAbsentOneRefused() throws Exception {
        WpsHadoopConfiguration conf = new WpsHadoopConfiguration();
        // nanoTime gives a name that no package in the repository has, so the first run must be
        // refused before any job starts.
        String name = "uploaded" + System.nanoTime();
        StreamingPackagedAlgorithm streaming = new StreamingPackagedAlgorithm(conf, name);
        streaming.setInputResource(new ListInputResource("x"));
        try {
            streaming.runSync();
            fail("ran without a package");
        } catch (RuntimeException e) {
            assertEquals("Algorithm Package File not defined", e.getMessage());
        }

        // a package of the stand-in run script under the new name
        File jar = new File(System.getProperty("catalina.base"), name + ".jar");
        // Copies each entry of the repository's helloWorld jar into a new jar, replacing
        // "helloWorld" in entry names with the new name. transferTo copies the current entry's
        // data unchanged.
        try (InputStream in = FileSystem.get(conf).open(new Path("/algorithmRepository/helloWorld.jar"));
                JarInputStream helloWorld = new JarInputStream(in);
                JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (JarEntry entry; (entry = helloWorld.getNextJarEntry()) != null; ) {
                out.putNextEntry(new JarEntry(entry.getName().replace("helloWorld", name)));
                helloWorld.transferTo(out);
            }
        }
        // Once the local package is set, the run uploads it as /algorithmRepository/<name>.jar.
        // The output opens with the package name that the script reports.
        streaming.setAlgorithmPackage(jar);
        List<String> outputs = StreamingJobsTest.executions(streaming.runSync().getXml());
        assertTrue(outputs.get(0).startsWith("algorithm: " + name + "\ninput: x\n"));
        assertTrue(FileSystem.get(conf).exists(new Path("/algorithmRepository/" + name + ".jar")));
    }

    @Test
    public void resultsInfoGivesTextAndXml() {
        ResultsInfo results = new ResultsInfo(new WpsHadoopConfiguration(), "job", "alg");
        ExecutionResultsInfo withInput = new ExecutionResultsInfo();
        withInput.setInputDataUrl("http://h/in");
        withInput.addOutputUrl("http://h/o1");
        withInput.addOutputUrl("http://h/o2");
        results.addExecutionResults(withInput);
        results.addExecutionResults(new ExecutionResultsInfo());

        // The labelled form opens with the algorithm and job lines, and each execution begins with
        // an empty line. The empty second execution therefore adds only the last newline.
        assertEquals("AlgorithmName: alg\nJobId: job\n\nInputData: http://h/in\nOutputData: http://h/o1\n"
                + "OutputData: http://h/o2\n\n", results.getText(true));
        // The unlabelled form drops the header and the labels, but keeps each execution's opening
        // empty line.
        assertEquals("\nhttp://h/in\nhttp://h/o1\nhttp://h/o2\n\n", results.getText(false));
        // An execution without input data has no inputData element, but it keeps an empty
        // outputData element.
        assertEquals("<streamingOutput>\n\t<algorithmName>alg</algorithmName>\n\t<jobId>job</jobId>\n"
                + "\t<executionResult>\n\t\t<inputData>\n\t\t\t<url>http://h/in</url>\n\t\t</inputData>\n"
                + "\t\t<outputData>\n\t\t\t<url>http://h/o1</url>\n\t\t\t<url>http://h/o2</url>\n\t\t</outputData>\n"
                + "\t</executionResult>\n\t<executionResult>\n\t\t<outputData>\n\t\t</outputData>\n"
                + "\t</executionResult>\n</streamingOutput>\n", results.getXml());
    }
}
