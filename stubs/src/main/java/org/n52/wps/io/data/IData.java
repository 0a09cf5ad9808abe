// Stand-in for the 52North WPS server's IData: only the members that this project calls.
package org.n52.wps.io.data;

/**
 * One input or output value of a process.
 */
public interface IData {

    Object getPayload();
}
