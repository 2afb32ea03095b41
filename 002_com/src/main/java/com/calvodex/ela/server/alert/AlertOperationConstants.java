package com.calvodex.ela.server.alert;

/**
 * Operator and type constants used by alert criteria
 */
public class AlertOperationConstants {

	 /**
	  * AND and OR lie outside the 1 to 18 operator codes, so a combiner never equals a comparison
	  * operator.
	  */
	 public static final int AND = 111;
	 public static final int OR = 100;
	 public static final int EQUALS = 1;
	 public static final int NOT_EQUALS = 2;
	 public static final int STARTS = 3;
	 public static final int CONTAINS = 4;
	 public static final int BETWEEN = 5;
	 public static final int PARTIAL_EQUALS = 6;
	 public static final int PARTIAL_CONTAINS = 7;
	 public static final int NOT_STARTS = 8;
	 public static final int NOT_CONTAINS = 9;
	 public static final int NOT_BETWEEN = 10;
	 public static final int LESS_THAN = 11;
	 public static final int GREATER_THAN = 12;
	 public static final int MATCHES = 13;
	 public static final int NOT_MATCHES = 14;
         public static final int ENDS = 15; //ends with as operator
         public static final int NOT_ENDS = 16; //doesnot end with as operator
         public static final int IS_EXISTS = 17; //is exists  as operator
         public static final int IS_NOT_EXISTS = 18; //is not exists as operator


	 /**
	  * Value types use 101 and 102, also clear of the operator codes and of AND and OR.
	  */
	 public static final int NUMBER_TYPE =101; 
	 public static final int STRING_TYPE =102; 


}
