/*
 * Holds the outcome of one billing status query, one flag per plan plus an error flag.
 */
package inapppurchases;

//result info receiver for IAB status
public class IabStatusData {
    public boolean isSTANDARDPlanActive = false;
    public boolean isADVANCEDPlanActive = false;
    public boolean isULTIMATEPlanActive = false;
    public boolean requestError = false;
}
