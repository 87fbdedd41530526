/*
 * Builds a test case from an XML element, setting Location only when its location attribute has
 * non-blank text.
 */
package com.nokia.nts.nta;

import org.jdom2.Element;

public class MonkeyRunnerTestCase extends TestCase {
	public String Location=null;
	
	public MonkeyRunnerTestCase(Element el) {
		super(el);
		if(el!=null && el.getAttributeValue("location")!=null && el.getAttributeValue("location").trim().length()>0)
			this.Location=el.getAttributeValue("location");
	}
}
