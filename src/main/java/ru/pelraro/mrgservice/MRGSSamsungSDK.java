/*
 * Passes the SamsungBilling settings on to MRGSSamsungBilling: groupId sets the default group and
 * mode sets the billing mode.
 */
package ru.pelraro.mrgservice;

class MRGSSamsungSDK extends MRGSExtSDK {
    /**
     * Other names are ignored, and a mode that is not an integer, such as "test", falls back to 0.
     */
    @Override
    protected void setParam(String name, String val) {
        if (name.equals("groupId")) {
            MRGSSamsungBilling.setDefaultGroupId(val);
        } else if (name.equals("mode")) {
            try {
                MRGSSamsungBilling.setMode(Integer.parseInt(val));
            } catch (NumberFormatException e) {
                MRGSSamsungBilling.setMode(0);
            }
        }
    }

    @Override
    String getSdkName() {
        return "SamsungBilling";
    }
}
