/*
 * Keeps one process-wide, lazily created map of named values so that screens can hand objects to
 * each other. Adding null removes the key, because a Hashtable cannot hold null values.
 */
package com.cynodex.utils;

import com.cynodex.logger.Logger;

import java.util.Hashtable;

public class Context
{
	private Hashtable contextValues = null;

	private static Context context = null;

	private Context()
	{
		contextValues = new Hashtable();
	}

	public static Context getInstance()
	{
		if (context == null) {
			context = new Context();			
		}
		
		return context;
	}

	public Object get(String key)
	{
		return contextValues.get(key);
	}

	public void add(String key, Object value)
	{
		if (value != null)
        {
			contextValues.put(key, value);
        }
		else
        {
			contextValues.remove(key);
        }
	}

	public void remove(String key)
	{
		contextValues.remove(key);
	}

	public void clear()
	{
		contextValues.clear();
	}
	
	/**
	 * Only the static reference is dropped, so the next getInstance call builds a fresh, empty
	 * map.
	 */
	public static void destroy() 
	{
		if (context != null)
		{
			context = null;
			Logger.i("Destroyed");
		}
	}
}
