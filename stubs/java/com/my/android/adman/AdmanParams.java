// Stand-in for com.my.android.adman.AdmanParams (an ads SDK, not served by any registry here).
// Written for this project from its caller, the service SDK's MRGSAdman: the slot, formats and
// custom parameters of a request.
package com.my.android.adman;

import com.my.android.adman.providers.CustomParamsDataProvider;

import java.util.ArrayList;
import java.util.List;

public class AdmanParams {

    private final int slotId;
    private final List<String> formats = new ArrayList<String>();
    private CustomParamsDataProvider customParams;

    public AdmanParams(int slotId) {
        this.slotId = slotId;
    }

    public void addFormat(String format) {
        formats.add(format);
    }

    public void setCustomParams(CustomParamsDataProvider customParams) {
        this.customParams = customParams;
    }
}
