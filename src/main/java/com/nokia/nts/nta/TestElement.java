/*
 * A test tree node whose common settings come from XML element attributes. Parent, Head and Next
 * are links filled in elsewhere; ReportListener2 reads Parent.Name as the suite name.
 */
package com.nokia.nts.nta;

import org.jdom2.Element;

public class TestElement
{
	public String ID= null;
	public String No = null;	
	public String Name= null;
	public Boolean Enabled = true;
	public int Loops = 1;
	public String Parameters = null;
	public Boolean RefPhone = false;
	public TestElement Parent = null;
	public TestElement Head = null;	
	public TestElement Next = null;	
	public int Timeout = 0;
	public TestToolTypeEnum TestToolType = null;
	public Boolean SyncQRDLog = false;
	public Boolean UsePOX = false;
	
	
	/**
	 * Parses the element at construction, so any parsing exception from Init escapes the
	 * constructor.
	 */
	public TestElement(Element el)
	{		
		Init(el);
	}	
	
	public TestElement()
	{
		
	}
	
	/**
	 * Each attribute replaces its field default only when present and non-blank; with a null
	 * element every default stays.
	 */
	public void Init(Element el)
	{
	
		if(el != null)
    	{    		
    		if(el.getAttributeValue("id") != null && el.getAttributeValue("id").trim().length() > 0)
    			ID = el.getAttributeValue("id");
    		
    		if(el.getAttributeValue("no") != null && el.getAttributeValue("no").trim().length() > 0)
    			No = el.getAttributeValue("no");
    		
    		if(el.getAttributeValue("name") != null && el.getAttributeValue("name").trim().length() > 0)
    			Name = el.getAttributeValue("name");
    		
    		// Boolean.valueOf gives true only for "true" in any letter case; any other text gives
    		// false.
    		if(el.getAttributeValue("enabled") != null && el.getAttributeValue("enabled").trim().length() > 0)
    			Enabled = Boolean.valueOf(el.getAttributeValue("enabled"));
    		
    		// Non-numeric text throws NumberFormatException; the blank check trims but parseInt
    		// does not, so " 3" also throws.
    		if(el.getAttributeValue("loops") != null && el.getAttributeValue("loops").trim().length() > 0)
    			Loops = Integer.parseInt(el.getAttributeValue("loops"));
    		
    		if(el.getAttributeValue("parameters") != null && el.getAttributeValue("parameters").trim().length() > 0)
    			Parameters = el.getAttributeValue("parameters");
    		
    		if(el.getAttributeValue("refPhone") != null && el.getAttributeValue("refPhone").trim().length() > 0)
    			RefPhone = Boolean.valueOf(el.getAttributeValue("refPhone"));
    		
    		if(el.getAttributeValue("timeout") != null && el.getAttributeValue("timeout").trim().length() > 0)
    			Timeout = Integer.parseInt(el.getAttributeValue("timeout"));
    		
    		// The text must exactly match a TestToolTypeEnum constant name, or
    		// IllegalArgumentException is thrown.
    		if(el.getAttributeValue("type") != null && el.getAttributeValue("type").trim().length() > 0)
    			TestToolType = Enum.valueOf(TestToolTypeEnum.class, el.getAttributeValue("type"));
    		
    		if(el.getAttributeValue("syncQRDLog") != null && el.getAttributeValue("syncQRDLog").trim().length() > 0)
    			SyncQRDLog = Boolean.valueOf(el.getAttributeValue("syncQRDLog"));
    	
    		if(el.getAttributeValue("usePOX") != null && el.getAttributeValue("usePOX").trim().length() > 0)
    			UsePOX = Boolean.valueOf(el.getAttributeValue("usePOX"));
    	}
	}
}
