/*
 * Declares an empty class with no fields or methods.
 */
package com.zoho.za.ela.correlation;

public class CorrelationManager {
	
	
}
