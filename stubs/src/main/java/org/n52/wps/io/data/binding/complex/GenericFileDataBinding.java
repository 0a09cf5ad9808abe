// Stand-in for the 52North WPS server's GenericFileDataBinding: only the members that this project calls.
package org.n52.wps.io.data.binding.complex;

import org.n52.wps.io.data.GenericFileData;
import org.n52.wps.io.data.IData;

public class GenericFileDataBinding implements IData {

    private final GenericFileData payload;

    public GenericFileDataBinding(GenericFileData payload) {
        this.payload = payload;
    }

    @Override
    public GenericFileData getPayload() {
        return payload;
    }
}
