/*
 * TestElement with an added isEnding flag; the Element constructor parses the common attributes.
 */
package com.nokia.nts.nta;

import org.jdom2.Element;

public class TestCase extends TestElement
{	
	public Boolean isEnding = false;
	
	public TestCase(Element el)
	{
		super(el);
	}
	
	public TestCase()
	{
	}
}
