/*
 * Chooses the test plan from the command-line arguments and derives its name. With no argument it
 * uses testplan/default.testplan under the working directory. A given path must end in .testplan,
 * and in either case the file must exist, or the constructor throws.
 */
package com.nokia.nts.nta;

import java.io.File;

public class CommandParameters
{	
	public String TestPlanPath =  System.getProperty("user.dir") + File.separator + "testplan" + File.separator + "default.testplan";
	public String TestPlanName = "default";
	
	public CommandParameters(String []args) throws Exception
	{	
		if (args.length > 0) 
		{
			this.TestPlanPath = args[0];
			
			int fileExtensionName = this.TestPlanPath.lastIndexOf(".testplan");
			
			// lastIndexOf finds the last ".testplan", so "a.testplan.bak" is rejected, while
			// trailing spaces after the extension pass the trim.
			if(fileExtensionName == -1 || !this.TestPlanPath.substring(fileExtensionName).trim().equals(".testplan"))
			{
				throw new Exception("The filename extension is wrong.");
			}
		}
		
		if(!(new File(this.TestPlanPath)).exists())
		{
			throw new Exception("The testplan isn't existed.");
		}
		
		int s = this.TestPlanPath.lastIndexOf(File.separator) + 1;
		int e = this.TestPlanPath.lastIndexOf(".testplan");
		// The name is the lowercased text between the last separator and the extension, e.g.
		// "/plans/Smoke.testplan" gives "smoke".
		this.TestPlanName = this.TestPlanPath.substring(s, e).toLowerCase();
	}
}
