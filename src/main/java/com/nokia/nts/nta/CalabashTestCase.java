/*
 * Reads the script-file, target-apk and target-apk-location attributes of a test-case XML element,
 * on top of what the TestCase constructor reads. An attribute that is missing or only whitespace
 * leaves its field null; otherwise the untrimmed value is kept.
 */
package com.nokia.nts.nta;

import org.jdom2.Element;

public class CalabashTestCase extends TestCase
{
	public String ScriptFile = null;
	public String TargetApk = null;
	public String TargetApkLocation = null;
	
	public CalabashTestCase(Element el)
	{
		super(el);
		
		if(el != null)
		{
			if(el.getAttributeValue("script-file") != null && el.getAttributeValue("script-file").trim().length() > 0)
			{
				this.ScriptFile = el.getAttributeValue("script-file");
			}
			
			if(el.getAttributeValue("target-apk") != null && el.getAttributeValue("target-apk").trim().length() > 0)
			{
				this.TargetApk = el.getAttributeValue("target-apk");
			}
			
			if(el.getAttributeValue("target-apk-location") != null && el.getAttributeValue("target-apk-location").trim().length() > 0)
			{
				this.TargetApkLocation = el.getAttributeValue("target-apk-location");
			}
		}
	}
}
