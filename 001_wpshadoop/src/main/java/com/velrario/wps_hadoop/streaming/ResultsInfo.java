/*
 * Collects the outcome of one streaming job: its algorithm name, job id, an optional error
 * message, and one ExecutionResultsInfo per execution folder, kept in insertion order.
 * StreamingOutputUtils.copyAndGetResultFiles fills the list after the job's files are copied. The
 * class can render the collected URLs as plain text or as a small XML document. The XML form can
 * also be wrapped in a GenericFileDataBinding so a WPS process can return it as a file output.
 */
package com.velrario.wps_hadoop.streaming;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.n52.wps.io.data.GenericFileData;
import org.n52.wps.io.data.binding.complex.GenericFileDataBinding;

public class ResultsInfo {

    private static Logger LOGGER = Logger.getLogger(ResultsInfo.class);

    private WpsHadoopConfiguration configuration;

    private String jobId;
    private String algorithmName;
    private String errorMessage;
    
    
    /**
     * Holds one entry per execution folder, in the order the copy step visited them.
     */
    private List<ExecutionResultsInfo> executionsResultsList = new ArrayList<>();


    public ResultsInfo(WpsHadoopConfiguration configuration, String jobId, String algorithmName) {
        this.configuration = configuration;
        this.jobId = jobId;
        this.algorithmName = algorithmName;
    }

    public void setErrorMessage(String msg) {
    	errorMessage = msg;
    }
    
    public String getErrorMessage() {
    	return errorMessage;
    }
    
    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public static void main(String[] args) {
        WpsHadoopConfiguration conf = new WpsHadoopConfiguration();
        new ResultsInfo(conf, "c9e2c5d7-faaa-44bc-9a6a-06447b110b81", "my algorithm");
    }

    public void addExecutionResults(ExecutionResultsInfo executionResults) {
        executionsResultsList.add(executionResults);
    }


    /**
     * With titles, the text starts with algorithm and job header lines, and each URL gets an
     * "InputData: " or "OutputData: " label. Without titles, only bare URLs are written, with a
     * blank line before each execution. For example, one execution with input "a" and output "b"
     * and withTitles false yields "\na\nb\n".
     */
    public String getText(boolean withTitles) {
        StringBuilder sb = new StringBuilder();

        if (withTitles) {
            sb.append("AlgorithmName: ").append(algorithmName).append("\n");
            sb.append("JobId: ").append(jobId).append("\n");
        }

        for (ExecutionResultsInfo executionResults : executionsResultsList) {
            sb.append("\n");

            // An execution whose input file was not exported has no input URL, so its input line
            // is omitted.
            if (executionResults.getInputDataUrl() != null) {
                if (withTitles) sb.append("InputData: ");
                sb.append(executionResults.getInputDataUrl()).append("\n");
            }

            for (String url : executionResults.getOutputUrls()) {
                if (withTitles) sb.append("OutputData: "); 
                sb.append(url).append("\n");
            }
        }

        return sb.toString();
    }

    public GenericFileDataBinding getXmlFileDataBinding() {
        String xml = getXml();
        // The string is encoded with the platform default charset.
        InputStream is = new ByteArrayInputStream( xml.getBytes() );

        return new GenericFileDataBinding(new GenericFileData(is, "text/plain"));
    }

    /**
     * Every executionResult element contains an outputData element, which may be empty. An
     * inputData element appears only when an input URL was recorded. Values are appended exactly
     * as stored.
     */
    public String getXml() {
        StringBuilder sb = new StringBuilder();

        sb.append("<streamingOutput>\n");
        sb.append("\t<algorithmName>").append(algorithmName).append("</algorithmName>\n");
        sb.append("\t<jobId>").append(jobId).append("</jobId>\n");
        
        for (ExecutionResultsInfo executionResults : executionsResultsList) {
            sb.append("\t<executionResult>\n");

            if (executionResults.getInputDataUrl() != null) {
                sb.append("\t\t<inputData>\n");
                sb.append("\t\t\t<url>").append(executionResults.getInputDataUrl()).append("</url>\n");
                sb.append("\t\t</inputData>\n");
            }

            sb.append("\t\t<outputData>\n");            
            for (String url : executionResults.getOutputUrls()) {
                sb.append("\t\t\t<url>").append(url).append("</url>\n");
            }            
            sb.append("\t\t</outputData>\n");
            
            sb.append("\t</executionResult>\n");
        }

        sb.append("</streamingOutput>\n");
        return sb.toString();
    }



}
