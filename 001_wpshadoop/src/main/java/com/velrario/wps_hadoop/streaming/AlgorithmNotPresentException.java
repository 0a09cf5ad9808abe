/*
 * Checked exception that carries an algorithm name, with a message saying that "<name>.jar" is
 * absent from HDFS.
 */
package com.velrario.wps_hadoop.streaming;

public class AlgorithmNotPresentException extends Exception{
	private static final long serialVersionUID = 1L;

	private String algorithmName;
	
	public AlgorithmNotPresentException(String algorithmName) {
		this.algorithmName = algorithmName;
	}
	
	@Override
	public String getMessage() {
		return "The package "+algorithmName + ".jar doesn't exist on the hdfs";
	}
}
