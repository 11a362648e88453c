/*
 * No-op base for ad helpers; subclasses override lifecycle hooks and device id.
 */
package net.galdero.dev.raystoryboard.utils;

abstract public class Advertising {

    public void onResume() {}
    public void onPause() {}
    public void onDestroy() {}
    public String getDevelopersDeviceID(){
        return "";
    }
}
