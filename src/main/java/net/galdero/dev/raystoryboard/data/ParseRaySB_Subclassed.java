/*
 * Declares an empty class with no fields or methods, so it carries no state or behavior.
 */
package net.galdero.dev.raystoryboard.data;

public class ParseRaySB_Subclassed {}
