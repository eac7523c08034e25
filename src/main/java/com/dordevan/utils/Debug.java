package com.dordevan.utils;

import com.dordevan.utils.log.HPLog;

public class Debug
{
    /**
	 * Log the heap values that can be used to track memory usage
	 */
    public static void logHeap()
	{
		logHeap("");
	}
	
    /**
	 * Log the heap values that can be used to track memory usage
	 * 
	 * @param tag The string that will be added to the log string
	 */
	public static void logHeap(String tag)
	{
		// Bytes are divided by 1,000,000, so 5,000,000 bytes logs as 5.0Mb. Free heap is the Java
		// runtime's figure, not the native one.
		HPLog.logv("NATIVE HEAP: "+ tag + ": " + (android.os.Debug.getNativeHeapAllocatedSize() / 1000000f) + "Mb"
				+ " \t FREE HEAP: " + (Runtime.getRuntime().freeMemory() / 1000000f) + "Mb");
	}
}
