/*
 * Adds the location and package attributes to the common TestElement parsing; a missing or blank
 * attribute leaves its field null.
 */
package com.nokia.nts.nta;

import org.jdom2.Element;

public class RobotiumTestCase extends TestCase
{	
	public String Location = null;
	public String PackageName = null;
	
	
	
	public RobotiumTestCase(Element el)
	{
		super(el);
		if(el != null)
    	{    		
    		
    		if(el.getAttributeValue("location") != null && el.getAttributeValue("location").trim().length() >0)
    			Location = el.getAttributeValue("location");
    		
    		if(el.getAttributeValue("package") != null && el.getAttributeValue("package").trim().length() >0)
    			PackageName= el.getAttributeValue("package");
    		
    	}
	}
	
}
