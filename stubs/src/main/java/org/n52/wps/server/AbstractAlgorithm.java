// Stand-in for the 52North WPS server's AbstractAlgorithm: only the members that this project calls.
package org.n52.wps.server;

import java.util.List;
import java.util.Map;

import org.n52.wps.io.data.IData;

/**
 * A WPS process: the server binds each input by getInputDataType, then calls run.
 */
public abstract class AbstractAlgorithm {

    public abstract Map<String, IData> run(Map<String, List<IData>> inputData);

    public abstract List<String> getErrors();

    public abstract Class<?> getInputDataType(String id);

    public abstract Class<?> getOutputDataType(String id);
}
