/*
 * Derives usage limits from Which.isPro(): 12 projects and a minimum break value of 2 when it
 * returns true, otherwise 6 projects and 24.
 */
package net.galdero.dev.raystoryboard;

import net.galdero.dev.raystoryboard.utils.Which;

public class UserManager {

    public static boolean wasIabErrorInit = false;
    public static boolean wasIabErrorQuery = false;


    private static boolean isPro(){
        if(Which.isPro()) return true;
        return false;
    }

    public static final int MAX_PROJECTS_FREE = 6;
    public static final int MAX_PROJECTS_PRO = 12;
    public static int getMaxProjectsNumber(){
        return(isPro() ? MAX_PROJECTS_PRO : MAX_PROJECTS_FREE);
    }

    public static int getMinHoursBreak() {
        return(isPro() ? 2 : 24);
    }

    /**
     * Premium features follow the same check as the limits.
     */
    public static boolean hasPremiumFeatures(){
        return isPro();
    }

}
