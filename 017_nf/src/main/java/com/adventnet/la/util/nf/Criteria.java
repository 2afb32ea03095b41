/*
 * Turns a column name, a comma-separated value and a comparator string into an integer comparator
 * code and a display string. For the PRI column, each value is looked up through LaCacheManager,
 * and getValue returns the looked-up priorities instead of the raw values.
 */
package com.adventnet.la.util.nf;

import com.adventnet.la.LaCacheManager;

public class Criteria {
	
	protected String columnName = null;

	protected String value = null;
	
	protected int comparator;
	
	private String strComparator;
	
	private String displayStr;
	
	private boolean isPriority = false;
	
	private String priorityStr;
	
	public Criteria(String columName,String value,String comparator){	
		this.columnName = columName;
		this.value = value;
		this.strComparator = comparator;
		// The match ignores case and surrounding spaces, so " pri" also marks the criterion as a
		// priority.
		this.isPriority = "PRI".equalsIgnoreCase(columName.trim()) ?true:false;
		if(this.isPriority){
			String[] valTemp = this.value.split(",");
			for(String temp:valTemp){
			   String pri =	LaCacheManager.getInstance().getPriority(temp);
			   // Joins the looked-up priorities with commas in input order, so "a,b" becomes
			   // "priA,priB", ready for getValue to split again.
			   this.priorityStr =(this.priorityStr == null)?pri:this.priorityStr+","+pri;
			}
		}
		if("=".equals(comparator)){
			this.comparator = 1;
		} else if("!=".equals(comparator)){
			this.comparator = 2;
		} else if(">".equals(comparator)){
			this.comparator = 3;
		} else if("<".equals(comparator)){
			this.comparator = 4;
		} else if("<=".equals(comparator)){
			this.comparator = 5;
		} else if(">=".equals(comparator)){
			this.comparator = 6;
		} else if("starts with".equals(comparator) || ">*".equals(comparator)){
			this.comparator = 7;
			this.strComparator = "starts with";
		} else if("ends with".equals(comparator) || "*<".equals(comparator)){
			this.comparator = 8;
			this.strComparator = "ends with";
		} else if("contains".equals(comparator) || "*".equals(comparator)){
			this.comparator = 9;
			this.strComparator = "contains";
		} else if("not contains".equals(comparator) || "!*".equals(comparator)){
			this.comparator = 10;
			this.strComparator = "not contains";
		} else if("is".equals(comparator)){
			this.comparator = 11;
		} else if("isn't".equals(comparator)){
			this.comparator = 12;
		} else{
			// Any unrecognised comparator is treated as equality (1), but strComparator keeps the
			// original text for display.
			this.comparator = 1;
		}
		this.displayStr = this.columnName +" "+this.strComparator +" " +this.value;		
	}
	
	public String[] getValue(){
		// Splits on commas on every call, so "x,y" yields two values that share the comparator.
		return isPriority ? priorityStr.split(","):value.split(",");
	}
	
	public int getComparator(){
		return comparator;
	}
	
	public String getColumnName(){
		return columnName;
	}
	
	public String getDisplayString(){
		return displayStr;
	}
	
}
