package com.nokia.nts.nta;

import java.util.Date;

/**
 * Base for scheduled items linked through Head and Next; ValidTime starts at 0.
 */
public class ExElement
{
	public Date StartTime = null;
	
	public float ValidTime = 0;
	
	public Date FinishTime = null;
	
	public Boolean IsFinish = false;
	
    /*the head element the current element*/
	public ExElement Head = null;
	
    /*the next element the current element*/
	public ExElement Next = null;
}
